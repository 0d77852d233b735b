package fr.solrenor.geodesy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class FileTools {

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
            // fileIn is accepted when the root's path appears in its own path. The text after the
            // root's length is then appended to rootFileOut.
            if(fileInS.indexOf(rootFileInS) < 0) {return null;}
            else
            {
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
        /*throw un objet de classe IOException dans le cas de l'absence du fichier source, pour pouvoir en informer précisément l'utilisateur*/
        if(!input.exists()) {throw new java.io.FileNotFoundException(input.toString());}

        FileChannel in = null, out = null;
        // Copying happens only when the target already exists, and only after the user answers
        // Yes.
        if(output.exists())
        { /*boite de dialogue de vérification d'écrasement*/
            // This needs a Swing environment. Failures during the copy are shown in a dialog, not
            // thrown.
            try {
                int answer = javax.swing.JOptionPane.showConfirmDialog(null,
                    "Le fichier " + output.getCanonicalPath() + " existe déjà\n" + "Voulez-vous vraiment l'écraser ?",
                    "Dialogue de confiramtion", javax.swing.JOptionPane.YES_NO_OPTION);
                if (answer == javax.swing.JOptionPane.YES_OPTION)
                {
                    in = new FileInputStream(input).getChannel();
                    out = new FileOutputStream(output).getChannel();
                    out.transferFrom(in, 0, (int) in.size());
                }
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
}
