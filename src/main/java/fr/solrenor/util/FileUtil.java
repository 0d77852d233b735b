package fr.solrenor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * copyFile and fileWritingAuthorization open Swing dialogs, so they need a display.
 */
public final class FileUtil {

    /**
     * Cette methode permet de retourner un chemin de fichier identique mais en
     * changeant le chemin d'ancrage.<br>
     * Exemple : le fichier "A:/racine/dossier/fichier.txt", de racine "A:/racine/",
     * avec la nouvelle racine "B:/autre/", donne "B:/autre/dossier/fichier.txt".
     * 
     * @param rootFileIn :
     *            racine actuelle du fichier fileIn
     * @param fileIn :
     *            fichier a deplacer
     * @param rootFileOut :
     *            nouvelle racine
     * @return le fichier sous la nouvelle racine, ou null si fileIn n'est pas sous rootFileIn
     */
    public static File changeDir(File rootFileIn, File fileIn, File rootFileOut) throws java.io.IOException
    {
        try
        {
            // Canonical paths resolve relative segments and links, so different spellings of the
            // same file compare alike.
            String rootFileInS = rootFileIn.getCanonicalPath();
            String fileInS = fileIn.getCanonicalPath();
            // fileIn is accepted when its path starts with the root's path, name by name. The text
            // after the root's length is then appended to rootFileOut.
            if(!new File(fileInS).toPath().startsWith(rootFileInS)) {return null;}
            else
            {
                // Path.startsWith compares whole names, so a root "/data/a" does not accept
                // "/data/ab/x". The rest keeps its leading separator, for example
                // "/dossier/fichier.txt", and is resolved under rootFileOut.
                String restFileIn = fileInS.substring(rootFileInS.length());
                return new File(rootFileOut, restFileIn);
            }
        }
        catch(java.io.IOException ioe) {throw ioe;}
    }
    
    /**
     * permet de copier un fichier source input sur la cible output
     * 
     * @param input
     * @param output
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void copyFile(File input, File output) throws java.io.FileNotFoundException, java.io.IOException
    {
        // Without overwrite, an existing target is only replaced after the confirmation dialog.
        copyFile(input, output, false);
    }

    /**
     * permet de copier un fichier source input sur la cible output
     * 
     * @param input
     * @param output
     * @param overwrite : true copies over an existing target without asking
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void copyFile(File input, File output, boolean overwrite) throws java.io.FileNotFoundException, java.io.IOException
    {
        /*throw un objet de classe IOException dans le cas de l'absence du fichier source, pour pouvoir en informer précisément l'utilisateur*/
        if(!input.exists()) {throw new java.io.FileNotFoundException(input.toString());}

        FileChannel in = null, out = null;
        // An existing target is overwritten only with overwrite, or after the user answers Yes.
        if(overwrite || fileWritingAuthorization(output))
        {
            // Failures during the copy are shown in a dialog, not thrown.
            try {
                    in = new FileInputStream(input).getChannel();
                    // Opening the FileOutputStream empties an existing target before anything is
                    // copied.
                    out = new FileOutputStream(output).getChannel();
                    out.transferFrom(in, 0, in.size());
            }
            catch(Exception e) {javax.swing.JOptionPane.showMessageDialog(null, "Copie de " + input.getName() + "\n" + e.getMessage());}
            finally {
                // Both channels are closed whether or not the copy worked. A failure to close is
                // also reported by dialog.
                try {if (in != null) {in.close();} if (out != null) {out.close();}}
                catch(java.io.IOException ioe) {javax.swing.JOptionPane.showMessageDialog(null, "Copie de " + input.getName() + "\n" + ioe.getMessage());}
            }
        }
    }

    /**
     * @return true when the file does not exist, or when the user agrees to overwrite it
     */
    public static boolean fileWritingAuthorization(File file)
    {
        // No dialog is shown for a file that does not exist yet.
        if(!file.exists()) {return true;}
        /*boite de dialogue de vérification d'écrasement*/
        int answer = javax.swing.JOptionPane.showConfirmDialog(null,
            "Le fichier " + file.getAbsolutePath() + " existe déjà\n" + "Voulez-vous vraiment l'écraser ?",
            "Dialogue de confiramtion", javax.swing.JOptionPane.YES_NO_OPTION);
        // Closing the dialog without choosing counts as No.
        return answer == javax.swing.JOptionPane.YES_OPTION;
    }

    /**
     * @return the text after the last dot of the file name, "" if there is none
     */
    public static String getExtension(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", ".profile" gives "profile" and "name."
        // gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return the same file with the extension ext in place of its own
     */
    public static File changeExtension(File file, String ext)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "carte.shp" with "dbf" gives "carte.dbf", and a name without a dot gets ".dbf" appended.
        // For a bare name, getParentFile() is null and the new name stands alone.
        return new File(file.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "." + ext);
    }

    /**
     * Adds to list the path, relative to root, of file or of every file under the directory file
     * that filter accepts, so that new File(root, path) finds it again.
     */
    public static void addRelativePathsRecursively(File root, File file, List list, FileFilter filter)
    {
        if(file.isDirectory())
        {
            File[] files = file.listFiles();
            // Directories are always descended, never filtered and never added themselves.
            for(int i = 0; i < files.length; i++) {addRelativePathsRecursively(root, files[i], list, filter);}
        }
        else if(filter == null || filter.accept(file))
        {
            // The result uses '/' on every platform, with escapes such as %20 decoded. A file
            // outside root keeps its absolute path.
            list.add(root.toURI().relativize(file.toURI()).getPath());
        }
    }
}
