/*
 * Converts coordinates between coordinate reference systems, either one point typed into a Thinlet
 * form or whole files in a batch. Startup loads properties over built-in defaults, applies
 * command-line overrides, then walks directories of XML definitions to fill the datum registry,
 * crsMap and the transformations list before the form is built from its XML description. Choosing
 * a source system in changeCrs1 fills the target list with reachable systems and calls changeCrs2,
 * which picks the datum change tf and builds the coordinateFilter that convertir and
 * transformFiles rely on. Batch conversion runs on one worker thread while a second worker reads
 * the shared volatile percent field to move the progress bar.
 */
package fr.solrenor.geodesy;

import com.vividsolutions.jump.util.java2xml.XML2Java;

import fr.solrenor.geodesy.crs.CoordinateReferenceSystem;
import fr.solrenor.geodesy.crs.Geodetic_CRS;
import fr.solrenor.geodesy.formats.FileTransform;
import fr.solrenor.geodesy.transformation.DatumChange;
import fr.solrenor.geodesy.transformation.GeodeticCoordinateFilter;
import fr.solrenor.util.FileUtil;
import fr.solrenor.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import swing_util.SwingWorker;

import thinlet.FrameLauncher;
import thinlet.Thinlet;

/**
 * Acts as both the form and its controller: init binds the widgets named in the GUI file to fields
 * through find, and the public methods read and update those widgets using the loaded systems and
 * datum changes.
 */
public class JTransfoCoord extends Thinlet {
        
    /**
     * A single shared reader that builds a Datum, CoordinateReferenceSystem or DatumChange object
     * from each XML definition file, according to the class passed to read.
     */
    private static final XML2Java xml2Java = new XML2Java();
    /**
     * main replaces this with a Properties backed by the defaults, so getProperty falls back to a
     * default for any key the file lacks; chooseFileIni and chooseFileFin write it back to
     * JTransfoCoord.properties.
     */
    static Properties properties = new Properties();
    /**
     * Assigned only at the end of the constructor; changeCrs1 and changeCrs2 already run during
     * construction, so they test it for null before relaying out.
     */
    private static FrameLauncher fl;
    /**
     * Written by the per-file progress thread and read by the progress bar worker. The bar worker
     * loops until this is -1, which the file worker sets when it ends.
     */
    static volatile int percent = 0;
    /**
     * The constructor attaches a file handler whose formatter returns the bare message, with no
     * level, timestamp or newline, so each message carries its own line breaks.
     */
    public static Logger log = Logger.getLogger("geodesy");
    
    /**
     * Name of the GUI description file, taken from the Ihm property and replaceable by the -ihm
     * argument.
     */
    private String   ihmDescription      = null;
    private Object   tf_filter           = null;
    private Object   b_info              = null;
    private Object   b_help              = null;
    private Object   jcb_crs1            = null;
    private Object   jcb_crs2            = null;
    /**
     * One slot per axis for the source (Ini) and target (Fin) systems; slots 0 and 1 are filled
     * for every system, and slot 2 is shown only when the system has more than two axes.
     */
    private Object[] labelIni            = new Object[3];
    private Object[] coordIni            = new Object[3];
    private Object[] unitIni             = new Object[3];
    private Object[] labelFin            = new Object[3];
    private Object[] coordFin            = new Object[3];
    private Object[] unitFin             = new Object[3];
    /**
     * A panel whose visibility fileMenuVisibility switches on and off.
     */
    private Object fileDialog            = null;
    private Object tfSource              = null;
    private Object tfDestination         = null;
    /**
     * The progress bar and its label are updated from the worker threads started in
     * transformFiles.
     */
    Object currentFileProgress           = null;
    Object fileNumberLabel               = null;
    
    /**
     * Set by changeCrs2 for the selected pair: IDENTITY_DATUMCHANGE when the datums already agree,
     * the first matching loaded change otherwise, or null when none fits; convertir applies it
     * directly.
     */
    private DatumChange tf               = null;
    /**
     * Canonical path of the transformation directory; it stays null if resolving that path throws.
     */
    String  resourceDirectory            = null;
    /**
     * Every entry in sourceFiles is a path relative to this directory, and the same relative path
     * under targetDir names the output file.
     */
    File sourceDir                       = null;
    FileFilter fileFilter;
    List sourceFiles                     = new ArrayList();
    File targetDir                       = null;
    /**
     * Rebuilt by changeCrs2 on each target change and passed to every FileTransform run in
     * transformFiles.
     */
    GeodeticCoordinateFilter coordinateFilter;
    
    /**
     * Keyed by system name; being a TreeMap, it gives the system lists in name order.
     */
    private Map        crsMap            = new TreeMap();
    /**
     * putCrs puts a fresh empty TreeSet here under each system name.
     */
    private Map        crsTargetMap      = new TreeMap();
    /**
     * Holds every DatumChange loaded at startup, in directory-listing order; getDatumChange
     * returns the first entry that matches, so this order decides between competing changes.
     */
    private List       transformations   = new ArrayList();
    
    
    
    /**
     * Sets up the configuration and then builds the window. A missing or unreadable
     * JTransfoCoord.properties in the working directory is only logged, and the built-in defaults
     * apply. These messages come before the constructor adds the log file handler, so they never
     * reach the log file.
     */
    public static void main(String[] args) {
        Properties defaultProperties = new Properties();
        defaultProperties.setProperty("Ihm",                   "ihm.xml");
        defaultProperties.setProperty("Datum",                 "Datum");
        defaultProperties.setProperty("CRS",                   "CoordinateReferenceSystem");
        defaultProperties.setProperty("DatumChange",           "DatumChange");
        defaultProperties.setProperty("LogFile",               "jTransfoCoord.log");
        defaultProperties.setProperty("SourceDirectory",       "");
        defaultProperties.setProperty("DestinationDirectory",  "");
        // Number of digits after the decimal point passed to each FileTransform as its precision.
        defaultProperties.setProperty("OutputDecimalNumber",   "3");
        defaultProperties.setProperty("LogLevel",              "INFO");
        // Création de l'objet properties
        properties = new Properties(defaultProperties);
        // Chargement des propriétés de l'application dans l'objet properties
        try {
            // try-with-resources closes the stream even if load throws.
            try (FileInputStream fis = new FileInputStream("JTransfoCoord.properties")) {properties.load(fis);}
            log.info("PROPRIETES UTILISEES : "+properties.toString()+"\n"); 
        } catch(FileNotFoundException fnfe) {
            log.warning("\n   JTransfoCoord.properties has not been found\n");
        } catch(IOException ioe) {
            log.warning("\n   Error reading JTransfoCoord.properties\n");
        }
        new JTransfoCoord(args);
    }

 
    
    private Map getCrsMap() {
        return crsMap;
    }
    
    
    
    /**
     * Registers a system under its name. A later file with the same name replaces the earlier
     * system and resets its target set. Returns the system previously stored under that name, or
     * null.
     */
    private Object putCrs(CoordinateReferenceSystem crs) {
        crsTargetMap.put(crs.getName(), new TreeSet());
        return crsMap.put(crs.getName(), crs);
    }
    
    
    
    /**
     * Returns null for an unknown name; createCrs stores only Geodetic_CRS instances in crsMap.
     */
    private Geodetic_CRS getCrs(String name) {
        return (Geodetic_CRS) crsMap.get(name);
    }
    
    /**
     * EPSG id of the named system's geodetic datum, or -1 when no system has that name.
     */
    private int getDatumId(String name) {
        Geodetic_CRS crs = getCrs(name);
        if(crs != null)  return crs.getGeodeticDatum().getIdEPSG();
        else             return -1;
    }
    
    /**
     * EPSG id of the named system's vertical datum, or -1 when no system has that name.
     */
    private int getVerticalDatumId(String name) {
        Geodetic_CRS crs = getCrs(name);
        if(crs != null)  return crs.getVerticalDatum().getIdEPSG();
        else             return -1;
    }
    
    public List getTransformations() {
        return transformations;
    }
    
    private void addTransformation(DatumChange tf) {
        transformations.add(tf);
    }
    
    
    
    
    /**
     * The setup order matters. Directories come from properties and may be overridden by
     * arguments. Datums, systems and datum changes are loaded before init fills the source list
     * from crsMap. The first selections then go through changeCrs1 and changeCrs2, so that tf and
     * coordinateFilter exist before any conversion.
     */
    public JTransfoCoord(String[] args) {

        this.ihmDescription = properties.getProperty("Ihm");
        fileFilter = getFileFilter(properties);
        File datumDirectory           = new File(properties.getProperty("Datum"));
        File crsDirectory             = new File(properties.getProperty("CRS"));
        File transformationDirectory  = new File(properties.getProperty("DatumChange"));
        
        // create Log File
        try {
            // Created with a pattern only, FileHandler does not append, so each run starts a fresh
            // log file.
            FileHandler fh = new FileHandler(properties.getProperty("LogFile"));
            Formatter onlyMessage = new Formatter() { public String format(LogRecord record){return record.getMessage();}};
            // Level.parse accepts a level name such as INFO or FINE, or an integer value; any
            // other text throws IllegalArgumentException.
            Level logLevel = Level.parse(properties.getProperty("LogLevel"));
            // The level goes on both the logger and the handler, because the logger filters
            // records before any handler sees them.
            log.setLevel(logLevel);
            fh.setLevel(logLevel); 
            fh.setFormatter(onlyMessage);
            log.addHandler(fh);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        
        // Traitement des arguments du programme
        for(int i=0; i<args.length-1; i++) {
            // Arguments are read as flag and value pairs, for example -crs defs gives crsDirectory
            // = defs. The loop stops one short of the end so that args[i+1] exists, which means a
            // flag given last with no value is ignored. Unknown flags are skipped.
            if(args[i].equals("-ihm"))            this.ihmDescription    = args[i+1];
            else if(args[i].equals("-datum"))     datumDirectory         = new File(args[i+1]);
            else if(args[i].equals("-crs"))       crsDirectory           = new File(args[i+1]);
            else if(args[i].equals("-dc"))        transformationDirectory= new File(args[i+1]);
        }
        
        // Affichage de la date
        log.info("DATE : "+StringUtil.getCurrentDate(StringUtil.JMAHMS)+"\n");
        log.info("\n*****************************************************"+
                  "\n*********  PROGRAMME JTRANSFOCOORD DEMARRÉ  *********"+
                  "\n*****************************************************\n");
        
        log.info("\n\n\n*****************************************************"+
                  "\n****            Datums initialization             ***"+
                  "\n*****************************************************\n");
        // Each loading step walks its directory recursively; a file that fails to parse is logged
        // and skipped, and the walk continues.
        createDatums(datumDirectory);
        
        log.info("\n\n\n*****************************************************"+
                  "\n****  Coordinate Reference System initialization  ***"+
                  "\n*****************************************************\n");
        createCrs(crsDirectory);
      
        log.info("\n\n\n*****************************************************"+
                  "\n****     Datum transformation initialization     ****"+
                  "\n*****************************************************\n");
        // The same directory is passed twice: the first argument is recursed into, while the
        // second stays fixed as the base path given to every DatumChange, including those found in
        // subdirectories.
        createTransformations(transformationDirectory, transformationDirectory);
                
        try {
            resourceDirectory = transformationDirectory.getCanonicalPath();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        
        log.info("\n\n\n*****************************************************"+
                  "\n****          Interface initialization           ****"+
                  "\n*****************************************************\n");
        // init needs crsMap to be filled already, because it builds the source list from its keys.
        init();
        // Selects the first source and the first target and runs the same handlers a user change
        // would run. changeCrs1 already calls changeCrs2, and the second call repeats it for the
        // reset target.
        setInteger(jcb_crs1, "selected", 0);
        changeCrs1();
        setInteger(jcb_crs2, "selected", 0);
        changeCrs2();

        // fl is assigned only here, after the handlers above have run while it was still null.
        fl = new FrameLauncher("Transformation de coordonnées", this, 800, 600); 
        fl.pack();
        
        log.info("\nEND OF INITIALIZATION : "+StringUtil.JMAHMS.format(new Date(System.currentTimeMillis()))+"\n");
    }
        

    
    /**
     * Parses the GUI description, binds each named widget to its field, fills the source and
     * destination fields and the initial sourceFiles from properties, and lists every loaded
     * system as a source choice. Any exception is logged and ends the method, which leaves the
     * widgets after the failing step unbound.
     */
    private void init() {
        try {
            
            // The GUI file is resolved against user.dir with the platform separator.
            add(parse("file:"+System.getProperty("user.dir")+File.separator+ihmDescription));
            
            tf_filter = find("filter");
            b_info    = find("info");
            b_help    = find("help");

            jcb_crs1  = find("crs1");
            jcb_crs2  = find("crs2");

            labelIni[0] = find("label_axe_ini_1");
            labelIni[1] = find("label_axe_ini_2");
            labelIni[2] = find("label_axe_ini_3");
            labelFin[0] = find("label_axe_fin_1");
            labelFin[1] = find("label_axe_fin_2");
            labelFin[2] = find("label_axe_fin_3");
            
            coordIni[0]   = find("value_axe_ini_1");
            coordIni[1]   = find("value_axe_ini_2");
            coordIni[2]   = find("value_axe_ini_3");
            coordFin[0]   = find("value_axe_fin_1");
            coordFin[1]   = find("value_axe_fin_2");
            coordFin[2]   = find("value_axe_fin_3");
           
            unitIni[0]  = find("unit_axe_ini_1");
            unitIni[1]  = find("unit_axe_ini_2");
            unitIni[2]  = find("unit_axe_ini_3");
            unitFin[0]  = find("unit_axe_fin_1");
            unitFin[1]  = find("unit_axe_fin_2");
            unitFin[2]  = find("unit_axe_fin_3");

            fileDialog     = find("fileDialog");
            tfSource       = find("tfSource");
            setString(tfSource, "text", properties.getProperty("SourceDirectory"));
            tfDestination  = find("tfDestination");
            setString(tfDestination, "text", properties.getProperty("DestinationDirectory"));
            sourceDir = new File(properties.getProperty("SourceDirectory"));
            targetDir = new File(properties.getProperty("DestinationDirectory"));
        
            // A directory is scanned recursively for files that the filter accepts. A single file
            // is stored by its name, and its parent becomes sourceDir, so both cases resolve later
            // as new File(sourceDir, entry).
            if(sourceDir.isDirectory()) {
              FileUtil.addRelativePathsRecursively(sourceDir, sourceDir, sourceFiles, fileFilter);
            } else {
              sourceFiles.add(sourceDir.getName());
              sourceDir = sourceDir.getParentFile();
            }
            
            currentFileProgress = find("currentFileProgress");
            fileNumberLabel     = find("fileNumberLabel");
        
            // Builds the full, unfiltered list in name order; filter rebuilds it later using a
            // substring match.
            Iterator crsIt = crsMap.keySet().iterator();
            while(crsIt.hasNext()) {
                String crsName = (String)crsIt.next();
                Object obj = create("choice");
                setString(obj, "text", crsName);
                add(jcb_crs1, obj);
            }
            
        } catch(Exception exc) {
                log.warning("\n"+exc.getMessage()+"\n\n");
                exc.printStackTrace();
        } 
    }
    
    
    
    /**
     * Recurses into directories and reads each file whose name ends in xml as a Datum, then passes
     * it to Datum.addDatum. A path that doesn't exist is neither a directory nor an xml file, so
     * it loads nothing and logs nothing.
     */
    public void createDatums(File file) {
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) createDatums(files[i]);
        } else {
            // The test is case-sensitive and requires no dot, so a name ending in .XML is skipped.
            if(file.getName().endsWith("xml")) {
                log.config("\n   File \""+file.getName()+"\" --> ");
                try {                    
                    // FileReader decodes the file with the platform default charset.
                    Datum datum = (Datum)xml2Java.read(new FileReader(file), Datum.class);
                    Datum.addDatum(datum);
                    log.config(datum.getName()+" "+datum.getClass()+" : OK");
                } catch(FileNotFoundException fnfe) {
                    log.warning("\n"+fnfe.getMessage()+"\n\n");
                    fnfe.printStackTrace();
                } catch(Exception e) {
                    log.warning("\n"+e.getMessage()+"\n\n");
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    
    /**
     * Walks the directory the same way as createDatums, but for reference systems. Only
     * Geodetic_CRS results enter crsMap, together with their geodetic datum; a system of any other
     * kind is parsed, logged as OK and then dropped.
     */
    public void createCrs(File file) {
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) createCrs(files[i]);
        } else {
            if(file.getName().endsWith("xml")) {
                log.config("\n   File \""+file.getName()+"\" --> ");
                try {                  
                    CoordinateReferenceSystem crs = (CoordinateReferenceSystem)xml2Java.read(new FileReader(file), CoordinateReferenceSystem.class);
                    
                    if(crs instanceof Geodetic_CRS) {
                        putCrs((Geodetic_CRS)crs);
                        // Passes the system's geodetic datum to Datum.addDatum, as createDatums
                        // does for datum files.
                        Datum.addDatum(((Geodetic_CRS)crs).getGeodeticDatum());
                    }
                    log.config(crs.getName()+" : OK");
         
                } catch(FileNotFoundException fnfe) {
                    log.warning("\n"+fnfe.getMessage()+"\n\n");
                    fnfe.printStackTrace();
                } catch(Exception e) {
                    log.warning("\n"+e.getMessage()+"\n\n");
                    e.printStackTrace();
                }
            }
        }
    }    
    
    
    
    /**
     * Parses each xml file under file as a DatumChange, stamps it with the canonical form of path
     * followed by a slash, and appends it to transformations. path stays the same through the
     * whole recursion.
     */
    public void createTransformations(File file, File path) {
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) createTransformations(files[i], path);
        } else {
            if(file.getName().endsWith("xml")) {
                log.config("\n   File \""+file.getName()+"\" --> ");
                try {                  
                    DatumChange dc = (DatumChange)xml2Java.read(new FileReader(file), DatumChange.class);
                    // A forward slash is appended on every platform. getCanonicalPath may throw
                    // IOException, which the generic catch below logs.
                    dc.setPath(path.getCanonicalPath()+"/");
                    log.config("\n        "+dc.toString());
                    addTransformation(dc);
         
                } catch(FileNotFoundException fnfe) {
                    log.warning("\n"+fnfe.getMessage()+"\n\n");
                    fnfe.printStackTrace();
                } catch(Exception e) {
                    log.warning("\n"+e.getMessage()+"\n\n");
                    e.printStackTrace();
                }
            }
        }
    }    
    
    
    
    /**
     * Rebuilds the source list from the systems whose name contains the filter text, ignoring
     * case, and selects the first one. For example, the text lam keeps a system named NTF Lambert
     * II, because NTF LAMBERT II contains LAM. The target list is cleared here and refilled by
     * changeCrs1.
     */
    public void filter() {
            
        String filter = getString(tf_filter, "text");
        
        removeAll(jcb_crs1);
        removeAll(jcb_crs2);
           
        Iterator crsIt = crsMap.keySet().iterator();
        while(crsIt.hasNext()) {
            String crsName = (String)crsIt.next();
            if(crsName.toUpperCase().indexOf(filter.toUpperCase()) >= 0) {
                Object obj = create("choice");
                setString(obj, "text", crsName);
                add(jcb_crs1, obj);
            }
        }
        
        // Moves both lists back to their first entry before the handler recomputes the targets.
        setInteger(jcb_crs1, "selected", 0);
        setInteger(jcb_crs2, "selected", 0);
        // A filter that matches no system leaves nothing to select.
        if(getCount(jcb_crs1) > 0) changeCrs1();
        // Relays out the window so it fits the new list contents.
        fl.doLayout();
        fl.invalidate();
        fl.pack();
    }
    
    
    
    /**
     * Decides whether crs1 can be taken to crs2, either with no datum change because the datums
     * already agree, or through exactly the change dc when one is given. The target may lose
     * dimensions but never gain them. A 2D target compares only geodetic datums, while a 3D target
     * also needs the vertical datums to match; any other target dimension gives false. Example: a
     * 3D source and a 2D target on the same geodetic datum give true even when the source's
     * vertical datum has no counterpart.
     */
    private static boolean isTransformable(Geodetic_CRS crs1, Geodetic_CRS crs2, DatumChange dc) {
        
        int crs1GDatum, crs2GDatum, dcGDatum1, dcGDatum2;
        int crs1VDatum, crs2VDatum, dcVDatum1, dcVDatum2;
        
        // Dimension doit être croissante 2D --> 3D
        if(crs2.getDimension() > crs1.getDimension()) return false;
        
        // Les datums géodésiques doivent être identiques
        crs1GDatum = crs1.getGeodeticDatum().getIdEPSG();
        // getGeodeticDatum is read on both systems, so each one must have a geodetic datum.
        crs2GDatum = crs2.getGeodeticDatum().getIdEPSG();
        
        // Si la 2ème crs est bidimensionnelle, seul le référentiel horizontal
        // est important pour un composé 3D --> 2D
        if(crs2.getDimension() == 2) {
            // A change counts only in the direction it is defined, from crs1's datum to crs2's
            // datum; a change defined the other way does not match.
            if(crs1GDatum == crs2GDatum) return true;
            if(dc == null)               return false;
            dcGDatum1 = dc.getGeodeticDatum1();
            dcGDatum2 = dc.getGeodeticDatum2();
             
            if(crs1GDatum == dcGDatum1 && crs2GDatum == dcGDatum2) return true;
            else                                                   return false;
        } else 
        if(crs2.getDimension() == 3) {
            // Les datums verticaux doivent être identiques
            crs1VDatum = crs1.getVerticalDatum().getIdEPSG();
            // crs1 has at least three dimensions here, since a higher target dimension was
            // rejected earlier, so both systems have a vertical datum to read.
            crs2VDatum = crs2.getVerticalDatum().getIdEPSG();
            
            if(crs1GDatum == crs2GDatum && crs1VDatum == crs2VDatum) {
                return true;
            } else {
                if(dc == null) return false;
                else {                  
                    dcGDatum1 = dc.getGeodeticDatum1();
                    dcGDatum2 = dc.getGeodeticDatum2();
                    dcVDatum1 = dc.getVerticalDatum1();
                    dcVDatum2 = dc.getVerticalDatum2();
                    // All four ids must line up; a change with the right geodetic datums but other
                    // vertical datums is rejected for a 3D target.
                    if( crs1GDatum == dcGDatum1 && 
                        crs1VDatum == dcVDatum1 && 
                        crs2GDatum == dcGDatum2 && 
                        crs2VDatum == dcVDatum2)   return true;
                    else                           return false;
                }
            }
         
        } else {
          // La dimension des systèmes est supposée égale à 2 ou 3... 
          return false;
        }
    }
    
    
    /**
     * Chooses the change to apply between crs1 and crs2. It returns IDENTITY_DATUMCHANGE when the
     * geodetic datums match and either the vertical datums match or the target is 2D. Otherwise it
     * returns the first list entry whose geodetic datums match in that direction, with vertical
     * datums also matching unless the target is 2D. It returns null when no entry fits or when the
     * target has more dimensions than the source. A system with fewer than three dimensions uses
     * -9999 as its vertical id.
     */
    private static DatumChange getDatumChange(CoordinateReferenceSystem crs1, CoordinateReferenceSystem crs2, List datumChangeList) {
        
        if(crs2.getDimension() > crs1.getDimension()) return null;
        int crs1GDatum, crs2GDatum, dcGDatum1, dcGDatum2;
        int crs1VDatum, crs2VDatum, dcVDatum1, dcVDatum2;   
        crs1GDatum = ((Geodetic_CRS)crs1).getGeodeticDatum().getIdEPSG();
        crs2GDatum = ((Geodetic_CRS)crs2).getGeodeticDatum().getIdEPSG();
        // -9999 : pas de datum vertical (système 2D)
        crs1VDatum = -9999; 
        // Only systems with three or more dimensions have a vertical datum read; others keep the
        // -9999 marker.
        if(crs1.getDimension() >= 3) {
            crs1VDatum = ((Geodetic_CRS)crs1).getVerticalDatum().getIdEPSG(); 
        }
        crs2VDatum = -9999;
        if(crs2.getDimension() >= 3) {
            crs2VDatum = ((Geodetic_CRS)crs2).getVerticalDatum().getIdEPSG();
        }
        // Example: two 2D systems on one datum both have -9999 and get identity. A 3D to 2D pair
        // on one datum also gets identity, through the dimension test, even though -9999 differs
        // from the source's vertical id.
        if(crs1GDatum == crs2GDatum && (crs1VDatum == crs2VDatum || crs2.getDimension() == 2)) {
            return DatumChange.IDENTITY_DATUMCHANGE;
        }
        if(datumChangeList == null) return null;
        for(int i=0; i<datumChangeList.size(); i++) {
            DatumChange dc = (DatumChange)datumChangeList.get(i);
            dcGDatum1 = dc.getGeodeticDatum1();
            dcVDatum1 = dc.getVerticalDatum1();
            dcGDatum2 = dc.getGeodeticDatum2();
            dcVDatum2 = dc.getVerticalDatum2();
            // Entries are skipped unless their geodetic datums run from crs1's datum to crs2's.
            if(crs1GDatum != dcGDatum1 || crs2GDatum != dcGDatum2) continue;
            // A vertical mismatch is accepted only when the target is 2D; a 3D target needs both
            // vertical ids to match.
            if(crs1VDatum != dcVDatum1 || crs2VDatum != dcVDatum2) {
                if(crs2.getDimension() != 2) continue;
            }
            return dc;
        }
        return null;
    }
    
    
  
  /**
   * Runs when the source selection changes. It lists as targets every system reachable from the
   * source, either directly or through some loaded change, then selects the first target through
   * changeCrs2 and shows the source axis names and units. The HashSet stops a system from being
   * listed twice when several changes reach it.
   */
  public void changeCrs1() {
      
        Object obj = getSelectedItem(jcb_crs1);
        removeAll(jcb_crs2);
        HashSet hs = new HashSet();
        
        String selectedCrs = getString(obj, "text");
        Geodetic_CRS crs1 = (Geodetic_CRS)crsMap.get(selectedCrs);
        log.config("\n\nSelect a new initial Coordinate Reference System : "+crs1.getName());
                  
        Geodetic_CRS crs2 = null;
        Iterator crsIterator = crsMap.keySet().iterator();
        log.fine("\n   Search possible target Coordinate Reference System :");
        while(crsIterator.hasNext()) {
            // Each candidate is first tested without a datum change, then against every loaded
            // change.
            crs2 = (Geodetic_CRS)crsMap.get(crsIterator.next());
            // Compatibilité de base ?
            if(isTransformable(crs1, crs2, null)) {
                obj = create("choice");
                setString(obj, "text", crs2.getName());
                if(hs.add(crs2.getName())) add(jcb_crs2, obj);
                log.fine("\n      "+getString(obj, "text"));
            } else {
                // Existe-t-il une compatibilité via un Datum Change ?
                for(int i=0; i<transformations.size(); ++i) {
                    DatumChange dc = (DatumChange)transformations.get(i);
                    if(isTransformable(crs1, crs2, dc)) {
                        obj = create("choice");
                        setString(obj, "text", crs2.getName());
                        if(hs.add(crs2.getName())) add(jcb_crs2, obj);
                        log.fine("\n      "+getString(obj, "text"));
                    }
                }
            }
        } 
        // A 2D or 3D source passes the direct test against itself, so its target list holds at
        // least that system before index 0 is selected.
        setInteger(jcb_crs2, "selected", 0);
        changeCrs2();
        
        // Axes 0 and 1 are read without any check, so each system needs at least two axes; the
        // third row is hidden for 2D systems.
        setString(labelIni[0], "text", crs1.getAxis(0).getName());
        setString(unitIni[0], "text", crs1.getAxis(0).getUnit().getSymbol());
        setString(labelIni[1], "text", crs1.getAxis(1).getName());
        setString(unitIni[1], "text", crs1.getAxis(1).getUnit().getSymbol());
        if(crs1.getAxis().size() > 2) {
          setString(labelIni[2], "text", crs1.getAxis(2).getName());
          setBoolean(coordIni[2], "visible", true);
          setString(unitIni[2], "text", crs1.getAxis(2).getUnit().getSymbol());
        } else {
          setString(labelIni[2], "text", "");
          setString(unitIni[2], "text", "");
          setBoolean(coordIni[2], "visible", false);
        }

        // fl is still null during construction, and relayout is skipped until it exists.
        if(fl != null) {
          fl.doLayout();
          fl.invalidate();
          fl.pack();
        }
      }
      
   
  /**
   * Runs when the target selection changes. It shows the target axis labels, recomputes tf for the
   * current pair and builds a new coordinateFilter from it. When no change fits, it only logs a
   * warning, and tf and the filter's change are null.
   */
  public void changeCrs2() {
      
        Object obj = getSelectedItem(jcb_crs2);
        String selectedCrs2 = getString(obj, "text");
        Geodetic_CRS crs2 = (Geodetic_CRS)crsMap.get(selectedCrs2);
        log.config("\nSelect a new target Coordinate Reference System : "+crs2.getName());
        
        setString(labelFin[0], "text", crs2.getAxis(0).getName());
        setString(unitFin[0], "text", crs2.getAxis(0).getUnit().getSymbol());
        setString(labelFin[1], "text", crs2.getAxis(1).getName());
        setString(unitFin[1], "text", crs2.getAxis(1).getUnit().getSymbol());
        if(crs2.getAxis().size() > 2) {
            setString(labelFin[2], "text", crs2.getAxis(2).getName());
            setBoolean(coordFin[2], "visible", true);
            setString(unitFin[2], "text", crs2.getAxis(2).getUnit().getSymbol());
        } else {
            setString(labelFin[2], "text", "");
            setString(unitFin[2], "text", "");
            setBoolean(coordFin[2], "visible", false);
        }
    
        obj = getSelectedItem(jcb_crs1);
        String selectedCrs1 = getString(obj, "text");
        Geodetic_CRS crs1 = (Geodetic_CRS)crsMap.get(selectedCrs1);
        
        // The source is read again from the list, because this method is also called on its own
        // when only the target changes.
        tf = getDatumChange(crs1, crs2, transformations);
        coordinateFilter = new GeodeticCoordinateFilter(crs1, crs2, tf);
        
        if(tf != null) 
          log.info("\n   Active DatumChange : "+tf.toString());
        else
          log.warning("\n   NO DATUM_CHANGE AVAILABLE FOR THESE COORDINATE REFERENCE SYSTEMS !!");
     
        if(fl != null) {
          fl.invalidate();
          fl.pack();
        }

  }

      
  
  /**
   * Converts the typed point. It parses the input in the source units and converts it to standard
   * geographic coordinates. If the point lies outside the source datum's validity domain, a dialog
   * shows that domain's corners. It then applies tf, converts into the target system and formats
   * the result by target unit. The out-of-domain dialog does not stop the conversion, so the
   * cleared result fields are filled again right after.
   */
  public void convertir() {
      
      Object obj1    = getSelectedItem(jcb_crs1);
      String name1   = getString(obj1, "text");
      Geodetic_CRS crsIni = (Geodetic_CRS)crsMap.get(name1);
    
      Object obj2    = getSelectedItem(jcb_crs2);
      String name2   = getString(obj2, "text");
      Geodetic_CRS crsFin = (Geodetic_CRS)crsMap.get(name2);
      
      // A null result means the input was rejected and the user has already seen a message.
      double[] coord = validCoordinateBeforeTransform(crsIni);
      if(coord == null)  return;
      double[] result;
      
      double[] geographic1 = crsIni.toStandardGeographicCoordinates(coord);
      try {
        
        // Le point choisi est-il dans ou hors du domaine de validité ?
       if(! crsIni.isInValidityDomain(geographic1[0], geographic1[1])) {
          // Domain bounds are treated as degrees and multiplied by π/180 before
          // fromStandardGeographicCoordinates, so the standard geographic coordinates are radians;
          // a bound of 90 becomes about 1.5708. The first axis domain supplies the west and east
          // limits and the second the south and north limits, and the corners are shown in source
          // units.
          Domain2D domain = (Domain2D)crsIni.getGeodeticDatum().getValidityDomain();
          Domain1D dom1 = domain.getFirstAxisDomain();
          Domain1D dom2 = domain.getSecondAxisDomain();
          // Coin Nord Ouest
          double[] pnw = crsIni.fromStandardGeographicCoordinates(
              new double[]{dom1.getMinValue() * Math.PI / 180, dom2.getMaxValue() * Math.PI / 180}
          );
                  
          double[] pne = crsIni.fromStandardGeographicCoordinates(
              new double[]{dom1.getMaxValue() * Math.PI / 180, dom2.getMaxValue() * Math.PI / 180}
          );
          
          double[] pse = crsIni.fromStandardGeographicCoordinates(
              new double[]{dom1.getMaxValue() * Math.PI / 180, dom2.getMinValue() * Math.PI / 180}
          );
          
          double[] psw = crsIni.fromStandardGeographicCoordinates(
              new double[]{dom1.getMinValue() * Math.PI / 180, dom2.getMinValue() * Math.PI / 180}
          );
          JOptionPane.showMessageDialog(this, 
            "Le point :\n      "+crsIni.getAxis(0).getName()+" = "+coord[0]+crsIni.getAxis(0).getUnit().getSymbol()+"\n      "+
            crsIni.getAxis(1).getName()+" = "+coord[1]+crsIni.getAxis(1).getUnit().getSymbol()+"\n\n"+
            "est situé en dehors du domaine de validité de\n"+crsIni.getGeodeticDatum().getName()+" :\n\n"+
            StringUtil.format(pnw[0],3)+crsIni.getAxis(0).getUnit().getSymbol()+"                                "+StringUtil.format(pne[0],3)+crsIni.getAxis(0).getUnit().getSymbol()+"\n"+
            StringUtil.format(pnw[1],3)+crsIni.getAxis(1).getUnit().getSymbol()+"                                "+StringUtil.format(pne[1],3)+crsIni.getAxis(1).getUnit().getSymbol()+"\n\n\n"+
            StringUtil.format(psw[0],3)+crsIni.getAxis(0).getUnit().getSymbol()+"                                "+StringUtil.format(pse[0],3)+crsIni.getAxis(0).getUnit().getSymbol()+"\n"+
            StringUtil.format(psw[1],3)+crsIni.getAxis(1).getUnit().getSymbol()+"                                "+StringUtil.format(pse[1],3)+crsIni.getAxis(1).getUnit().getSymbol());
          
          setString(coordFin[0], "text", "");
          setString(coordFin[1], "text", "");
          setString(coordFin[2], "text", "");
        }
          
        // calcul de la transformation
        double[] geographic2 = tf.transform(geographic1);
        // Moves from standard geographic coordinates into the target system's own axes.
        result = crsFin.fromStandardGeographicCoordinates(geographic2);

        // Picks the number format from the lower-cased name of the target's second axis unit, by
        // its first letter. A name starting with m and containing no n gets three decimals, names
        // starting with d or g get eight, names starting with r get eleven, and any other name
        // gets whole numbers. Example: metre gives #0.000, so 1234.56789 shows as 1234.568.
        String unitFin = crsFin.getAxis(1).getUnit().getName().toLowerCase();
        // Locale.ENGLISH fixes the dot as decimal separator, whatever the platform locale.
        DecimalFormat df = new DecimalFormat("#0",new DecimalFormatSymbols(Locale.ENGLISH));
        if(unitFin.indexOf("m") == 0 && unitFin.indexOf("n") < 0) df.applyPattern("#0.000");
        if(unitFin.indexOf("d") == 0) df.applyPattern("#00.00000000");
        if(unitFin.indexOf("g") == 0) df.applyPattern("#00.00000000");
        if(unitFin.indexOf("r") == 0) df.applyPattern("#0.00000000000");
        setString(coordFin[0], "text", df.format(result[0]));
        setString(coordFin[1], "text", df.format(result[1]));
   
        // A unit name that contains d, m and s anywhere has both values replaced by
        // StringUtil.DD2DMSH text, with E or W on the first axis and N or S on the second.
        if(unitFin.indexOf("d") >= 0 && unitFin.indexOf("m") >= 0 && unitFin.indexOf("s") >= 0) {
          setString(coordFin[0], "text", StringUtil.DD2DMSH(result[0], 'E', 'W', 5));
          setString(coordFin[1], "text", StringUtil.DD2DMSH(result[1], 'N', 'S', 5));
        }
        
        // A third coordinate, when present, always gets three decimals, whatever the horizontal
        // unit.
        if(result.length > 2) {
          df.applyPattern("#0.000");
          setString(coordFin[2], "text", df.format(result[2]));
        }
      } catch(CoordinateDimensionException cde) {
        // A dimension mismatch is shown to the user; any other failure, including a null tf, is
        // only logged.
        JOptionPane.showMessageDialog(this, cde.getMessage());
      } catch(Exception e) {
        log.warning("\n"+e.getMessage());
      }
  }
  
  
  /**
   * Shows or hides the file panel and repacks the window around it.
   */
  public void fileMenuVisibility() {
      fl.doLayout();
      boolean visibility = getBoolean(fileDialog, "visible");
      setBoolean(fileDialog, "visible", !visibility);
      fl.invalidate();
      fl.pack();
  }
  
   
  /**
   * Lets the user pick one directory, or several files and directories. A single directory becomes
   * sourceDir and is scanned whole. Otherwise the first selection's parent becomes sourceDir, and
   * each selection is added with paths relative to it. The new sourceDir is saved as
   * SourceDirectory and shown in tfSource. Cancelling the dialog changes nothing.
   */
  public void chooseFileIni() {
      
      JFileChooser jfc = new JFileChooser();
      jfc.setFileFilter(fileFilter);
      jfc.setCurrentDirectory(new File(getString(tfSource,"text")));
      jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      jfc.setMultiSelectionEnabled(true);
      jfc.setDialogTitle("REPERTOIRE OU FICHIER A TRAITER");
      int r = jfc.showOpenDialog(new JFrame());
      if(r == JFileChooser.APPROVE_OPTION) {
        File[] selectedFiles = jfc.getSelectedFiles();
        // A fresh list, so an approved choice fully replaces the previous selection.
        sourceFiles = new ArrayList();
        try {
          if(selectedFiles.length == 1 && selectedFiles[0].isDirectory()) {
              sourceDir = selectedFiles[0];
              FileUtil.addRelativePathsRecursively(sourceDir, sourceDir, sourceFiles, fileFilter);  
          } else {
              sourceDir = selectedFiles[0].getParentFile();
              for(int i=0; i<selectedFiles.length; ++i) {
                FileUtil.addRelativePathsRecursively(sourceDir, selectedFiles[i], sourceFiles, fileFilter);  
              }
          }
          
          // Sauvegarde dans les propriétés de l'utilisateur...
          properties.setProperty("SourceDirectory", sourceDir.getCanonicalPath());
          // store writes only entries that were loaded or set on this object, so keys still at
          // their built-in defaults are not written.
          try (FileOutputStream fos = new FileOutputStream("JTransfoCoord.properties")) {properties.store(fos, "Properties File for JTransfoCoord Program");}

        } catch(IOException ioe) {
          // A failed save is only logged; sourceDir and sourceFiles keep their new values.
          log.warning("\n   Error trying to save the properties file");
        }

        try {
          setString(tfSource, "text", sourceDir.getCanonicalPath());
        } catch (IOException ioe) {
         ioe.printStackTrace();
        }
      }
  }
  
  
    /**
     * Accepts every directory and every file whose FileUtil extension equals, ignoring case, the
     * part after data. in some property key. For example, a key data.csv accepts files with
     * extension csv or CSV. The description lists those same extensions.
     */
    private FileFilter getFileFilter(final Properties prop){
            FileFilter ff = new FileFilter() {
                public boolean accept(File f) {
                    if(f.isDirectory()) return true;
                    // keys lists only the entries on this object, not the defaults; the built-in
                    // defaults have no data. keys anyway.
                    for(Enumeration enumeration=prop.keys(); enumeration.hasMoreElements();) {
                        // Keys are split on a literal dot, so a key with two dots, such as
                        // data.tar.gz, gives three parts and is ignored.
                        String[] key = ((String)enumeration.nextElement()).split("\\.");
                        if(key.length == 2 && key[0].equalsIgnoreCase("data") && 
                           (FileUtil.getExtension(f)).equalsIgnoreCase(key[1].toUpperCase())) {
                            return true;
                        }
                    }
                    return false;
                }
                public String getDescription() {
                    StringBuffer sb = new StringBuffer("Fichiers ");
                    for(Enumeration enumeration=prop.keys(); enumeration.hasMoreElements();) {
                        String[] key = ((String)enumeration.nextElement()).split("\\.");
                        if(key.length == 2 && key[0].equalsIgnoreCase("data")) {
                            // 9 is the length of the prefix Fichiers plus its space, so a comma
                            // goes before every extension but the first. Example: data.txt and
                            // data.csv give Fichiers txt ,csv or the same with the two swapped,
                            // because key order is not fixed.
                            if(sb.length() > 9) sb.append(",");
                            sb.append(key[1]+" ");
                        }
                    }                    
                    return sb.toString();
                }
            };
            return ff;
    }
  
  
  
  /**
   * Picks or creates the output directory. When the chosen directory equals sourceDir, output goes
   * to a sibling named with _copie appended instead. The result is shown in tfDestination and
   * saved as DestinationDirectory.
   */
  public void chooseFileFin() {
      
      JFileChooser jfc = new JFileChooser();
      jfc.setCurrentDirectory(new File(getString(tfDestination,"text")));
      jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      jfc.setMultiSelectionEnabled(false);
      jfc.setDialogTitle("REPERTOIRE D'ACCUEIL");
      int r = jfc.showDialog(new JFrame(),"Sélectionner/Créer");
      try {
        if(r == JFileChooser.APPROVE_OPTION) {
          targetDir = jfc.getSelectedFile();
          if(targetDir.equals(sourceDir)) {
            targetDir = new File(targetDir.getCanonicalPath()+"_copie");
          }
          // mkdir creates only the last path element and has no effect when the directory already
          // exists; its result is not checked.
          targetDir.mkdir();
          setString(tfDestination, "text", targetDir.getCanonicalPath()); 
          // Sauvegarde dans les propriétés du programme...
          try {
            properties.setProperty("DestinationDirectory", targetDir.getCanonicalPath());
            try (FileOutputStream fos = new FileOutputStream("JTransfoCoord.properties")) {properties.store(fos, "Properties File for JTransfoCoord Program");}
          } catch(IOException ioe) {
            log.warning("\n   Error trying to save the properties file");
          }

        }
      } catch(IOException ioe) {
        ioe.printStackTrace();
      }

  }
  
  
  
  /**
   * Converts every entry of sourceFiles from sourceDir to the same relative path under targetDir.
   * The lower-cased extension selects a data.<ext> property: the value copy copies the file, and
   * any other value is loaded as a FileTransform class and run with coordinateFilter and the
   * configured precision. Files with no such property, or refused by
   * FileUtil.fileWritingAuthorization, are skipped. One worker processes the files while a second
   * one copies percent into the progress bar every 500 ms until it reads -1.
   */
  public void transformFiles() {
      
      log.info("\n\nDATE : "+StringUtil.getCurrentDate(StringUtil.JMAHMS)+"\n");
      
      // Nothing is started when there are no files or no target directory.
      if(sourceFiles == null || sourceFiles.size() == 0 || targetDir == null) {
        JOptionPane.showMessageDialog(null, "Aucun fichier à traiter !");
        return;
      }

      // Parsed on the calling thread; a non-integer OutputDecimalNumber throws
      // NumberFormatException before any worker starts.
      final int precision = Integer.parseInt(properties.getProperty("OutputDecimalNumber")); 
 
      final Thinlet thinlet = this;
      
      /* The SwingWorker converts the files in a separate thread in order
      * not to freeze the gui, which handles the ProgressBar
      */
      SwingWorker worker = new SwingWorker() {
          public Object construct() {
            String nomFichier = "";
            try {

              // The catch blocks sit outside this loop, so one failing file ends the whole batch;
              // later files are not processed, and the dialog names the file that failed.
              for(int i=0; i<sourceFiles.size(); ++i) {

                File file = new File(sourceDir, (String)sourceFiles.get(i));
                nomFichier = (String)sourceFiles.get(i);
                log.info("\n\nConversion du fichier "+sourceFiles.get(i));

                // Mise à jour de l'information sur le travail en cours
                thinlet.setString(fileNumberLabel, "text", "Avancement du fichier "+file.getName()+" ("+(i+1)+" / "+sourceFiles.size()+")");
  
                File destFile = new File(targetDir, (String)sourceFiles.get(i));

                // Property lookup is case-sensitive, so data. keys must use lower-case extensions
                // to be found here, even though the file chooser filter ignores case.
                String ext = FileUtil.getExtension(file).toLowerCase();
                
                if(properties.getProperty("data."+ext) != null && FileUtil.fileWritingAuthorization(destFile)) {
                    if(properties.getProperty("data."+ext).equalsIgnoreCase("copy")) {
                        // Creates the relative subdirectories under targetDir before writing.
                        destFile.getParentFile().mkdirs();
                        
                        FileUtil.copyFile(file, destFile, true);
                    
                    } else {
                        
                        Class transformer = null;
                        
                        if(properties.getProperty("data."+ext) != null) {
                            
                            // Class.forName throws ClassNotFoundException for an unknown name, and
                            // newInstance needs an accessible no-argument constructor; both
                            // failures end the batch through the catch below.
                            transformer = Class.forName(properties.getProperty("data."+ext));
                            if(transformer != null) {
                                final FileTransform ft = (FileTransform)transformer.newInstance();
                                // On initialise une action qui permet de rendre compte de l'avancement
                                // de la transformation.
                                Thread compteur = new Thread() {
                                    // Copies the transform's own percentage into the shared field
                                    // every 500 ms until it reaches 100.
                                    public void run() {
                                        try {
                                            while ((percent = ft.getPercent()) < 100) {
                                                Thread.sleep(500);
                                            }
                                        } catch(InterruptedException ie) {
                                            ie.printStackTrace();
                                        }
                                    }
                                };
                                // Started before transform so that progress is reported while it
                                // runs.
                                compteur.start();
                                destFile.getParentFile().mkdirs();

                                int[] res;
                                try {
                                    // By the message below, res[0] counts converted points and
                                    // res[1] counts points that could not be converted.
                                    res = ft.transform(file, coordinateFilter, destFile, precision);
                                } finally {
                                    // Ends the progress thread, so that it no longer writes percent,
                                    // whether the transform worked or threw.
                                    ft.setPercent(100);
                                    // Waiting for the poller means percent stops changing before
                                    // the next file starts or the batch ends.
                                    compteur.join();
                                }
                                
                                // Example: res = {95, 5} reports 5/100 points placed at the
                                // origin.
                                if(res[1] > 0) {
                                    JOptionPane.showMessageDialog(thinlet, 
                                            res[1]+"/"+(res[0]+res[1])+" points n'ont pu être convertis\n"+
                                            "et ont été placés à l'origine (0,0)");
                                }
                                  
                                log.info( "\n   --> Fichier converti : "+destFile.getAbsolutePath() );
                            }      
                        }
                    }                
                }
              }
              
              log.info("\nDATE : "+StringUtil.getCurrentDate(StringUtil.JMAHMS)+"\n");
              
            } catch(IOException ioe){
                StackTraceElement[] ste = ioe.getStackTrace();
                StringBuffer sb = new StringBuffer("Fichier : "+nomFichier+"\n\n"+ioe.getMessage());
                for (int i = 0; i < ste.length; ++i) {
                  sb.append("\n\t" + ste[i].toString());
                }
                JOptionPane.showMessageDialog(null, sb.toString());
              
            } catch (Exception e) {   
                StackTraceElement[] ste = e.getStackTrace();
                StringBuffer sb = new StringBuffer("Fichier : "+nomFichier+"\n\n"+e.getMessage());
                for (int i = 0; i < ste.length; ++i) {
                  sb.append("\n\t" + ste[i].toString());
                }
                JOptionPane.showMessageDialog(null, sb.toString());
            }
            // -1 tells the progress worker to stop. Both catch blocks fall through to this line,
            // so it is set after success or failure.
            percent = -1;
            return null;
          }
      };

      // Reset before either worker starts, so that a -1 left by an earlier run does not stop the
      // new poller at once.
      percent = 0;
      worker.start();
      
        // Mise à jour de la barre de progression
        SwingWorker worker2 = new SwingWorker() {
            public Object construct() {
                String nomFichier = "";
                try {
                    while(percent != -1) {
                        // Copied files never change percent, so the bar keeps the last value a
                        // transform reported.
                        thinlet.setInteger(currentFileProgress, "value", percent);
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, "Fichier : "+nomFichier+"\n\n"+e.getMessage());
                }
                return null;
            }
        };

        worker2.start();
    }
    
    
    /**
     * Shows info/info.html from the classpath in a fixed 320 by 240 dialog centred on the form; a
     * loading failure is only printed.
     */
    public void info() {
        JDialog d = new JDialog();
        try {
            // The class loader finds info/info.html on the classpath.
            JEditorPane jep = new JEditorPane(JTransfoCoord.class.getClassLoader().getResource("info/info.html"));
            d.getContentPane().add(jep);
            d.setSize(320,240);
            d.setResizable(false);
            d.validate();
            d.setLocationRelativeTo(this);
            d.setVisible(true);
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Opens the JavaHelp set help/jhelpset.hs found through the class loader; any failure is only
     * printed.
     */
    public void help() {
        try {
        ClassLoader loader = JTransfoCoord.class.getClassLoader();
        HelpSet hs = new HelpSet(loader, HelpSet.findHelpSet(loader, "help/jhelpset.hs"));
        HelpBroker hb = hs.createHelpBroker();
        hb.setDisplayed(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
      
    
    /**
     * Reads the typed source coordinates in the source system's units. A first-axis unit name
     * containing /, DMS or dms sends the parsing to the DMS reader; otherwise every shown value
     * must parse as a double. Returns null after showing a message when parsing fails. In the DMS
     * case, an unreadable third value shows a message, and the point is still returned with NaN as
     * its third value.
     */
    private double[] validCoordinateBeforeTransform(Geodetic_CRS crs) {
          
      String firstAxisUnitName = crs.getAxis(0).getUnit().getName();
      String secondAxisUnitName = crs.getAxis(1).getUnit().getName();
      if(firstAxisUnitName.indexOf("/") >= 0 || firstAxisUnitName.indexOf("DMS") >= 0 || firstAxisUnitName.indexOf("dms") >= 0) {
        double[] coord = validDMSCoordinateBeforeTransform(crs, firstAxisUnitName, secondAxisUnitName);
        if(coord != null && crs.getAxis().size() > 2) {
          double z = Double.NaN;
          try {
            z = Double.parseDouble(getString(coordIni[2], "text"));
          } catch(Exception e) {
            JOptionPane.showMessageDialog(null,"La 3ème coordonnée\ndoit être un nombre !!");
          }
          coord = new double[]{coord[0], coord[1], z};
        } 
        return coord;
      }

      try {
         double x = Double.parseDouble(getString(coordIni[0], "text"));
         double y = Double.parseDouble(getString(coordIni[1], "text"));
         double[] coord = new double[]{x,y};
         // The third field is read only for systems with more than two axes, so a hidden field is
         // never parsed.
         if(crs.getAxis().size() > 2) coord = new double[]{x,y,Double.parseDouble(getString(coordIni[2], "text"))};
         return coord;
      } catch(Exception e) {
        JOptionPane.showMessageDialog(null,"Les coordonnées entrées\ndoivent être des nombres !!");
      }
      return null;
  }
    
      
      
  /**
   * Parses both fields with StringUtil.DMSH2DD, which reports unreadable text as NaN; if either
   * value is NaN, the expected format is shown and null is returned. The result is {first axis,
   * second axis}.
   */
  private double[] validDMSCoordinateBeforeTransform(Geodetic_CRS crs, String firstAxisUnitName, String secondAxisUnitName) {
  
      String  firstAxisValue = getString(coordIni[0], "text");
      String secondAxisValue = getString(coordIni[1], "text");
      double lon = StringUtil.DMSH2DD(firstAxisValue);
      double lat = StringUtil.DMSH2DD(secondAxisValue);
      
      if(Double.isNaN(lon) || Double.isNaN(lat)) {
        JOptionPane.showMessageDialog(null,"Les coordonnées entrées\n"+
                                      "doivent être de la forme :\n"+
                                      "     DD° MM' SS.SSS\" H\n"+
                                      "ou\n     DD MM SS.SSS H\n"+
                                      "( où H vaut N, S, E, W ou O)");
        return null;
      }
      return new double[]{lon, lat};
  }

}
