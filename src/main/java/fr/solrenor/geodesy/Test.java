/*
 * Loads datums, coordinate reference systems and datum changes from XML files, then replays a
 * tab-separated test file, transforming each point and logging its gap to the reference
 * coordinates. main builds the properties, overlaying JTransfoCoord.properties on built-in
 * defaults, then runs the constructor, which sets up the log file and fills the static registries:
 * crsMap, keyed by CRS name, and the transformations list. Only after that does main read args[0]
 * line by line, because getCrs and getDatumChange look everything up in those registries. Lines
 * starting with // are logged as section titles, and every other line is one test point.
 */
package fr.solrenor.geodesy;

import com.vividsolutions.jump.util.java2xml.XML2Java;

import fr.solrenor.geodesy.crs.CoordinateReferenceSystem;
import fr.solrenor.geodesy.crs.Geodetic_CRS;
import fr.solrenor.geodesy.transformation.DatumChange;
import fr.solrenor.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import thinlet.FrameLauncher;

/**
 * Test class for Geodesy package <br>
 */

public class Test {

    //--------------------------------------------------------------------------
    //  Fields
    //--------------------------------------------------------------------------

    private static Properties properties = new Properties();
    private static FrameLauncher fl;

    /**
     * The constructor sets this logger to FINER, but its file handler keeps only INFO and above,
     * so fine and config messages never reach the log file.
     */
    public static Logger log = Logger.getLogger("geodesy");

    private DatumChange tf = null;
    /**
     * Set by the constructor to the canonical path of the datum change directory.
     */
    String resourceDirectory = null;

    /**
     * A TreeMap keeps names sorted, and a second CRS with the same name replaces the first.
     */
    private static Map crsMap = new TreeMap(); // map of crs name to crs

    // for each crs available to compute transformed coordinates, list all
    // available output crs
    private static Map crsTargetMap = new TreeMap();

    /**
     * Reads args[0] as the test file, so it must be the first argument, with any directory options
     * after it.
     */
    public static void main(final String[] args) {

        // Default properties used if not present in properties file
        Properties defaultProperties = new Properties();
        // These values act as the parent of the loaded properties, so any key missing from the
        // file falls back to them.
        defaultProperties.setProperty("Ihm", "ihm.xml");
        defaultProperties.setProperty("Datum", "Datum");
        defaultProperties.setProperty("CRS", "CoordinateReferenceSystem");
        defaultProperties.setProperty("DatumChange", "DatumChange");
        defaultProperties.setProperty("LogFile", "jTransfoCoord.log");
        defaultProperties.setProperty("SourceDirectory","");
        defaultProperties.setProperty("DestinationDirectory", "");
        defaultProperties.setProperty("OutputDecimalNumber", "3");

        // Prints results and gaps with one decimal and a '.' separator whatever the locale, e.g.
        // 12.345 is printed as 12.3 (DecimalFormat rounds half-even by default).
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(dfs);
        df.applyPattern("#0.0");

        // if properties file has been found and read, properties lists is no longer the same
        properties = new Properties(defaultProperties);

        try {
            // try-with-resources closes the stream even if load fails, and the loaded keys overlay
            // the defaults.
            try (FileInputStream fis = new FileInputStream("JTransfoCoord.properties")) {properties.load(fis);}
            // Properties.toString lists only the entries read from the file, not the defaults
            // behind them.
            log.info("PROPRIETES UTILISEES : "+properties.toString()+"\n");
        }
        catch(FileNotFoundException fnfe) {
            // Execution goes on with the default properties alone.
            log.warning("\n   JTransfoCoord.properties has not been found\n");
        }
        catch(IOException ioe) {
            log.warning("\n   Error reading JTransfoCoord.properties\n");
        }

        // The instance itself is discarded: it is built only for its side effects on the logger
        // and the static registries.
        new Test(args);

        // A missing args[0], a malformed number or a missing token throws, and the single catch
        // below ends the whole run, not just the current line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])))) {
            String line = null;
            while(null != (line=reader.readLine())) {
                if(line.startsWith("//")) {
                    log.info("\n\n\n"+line.substring(2).trim());
                }
                else {
                    // A line holds the source CRS name, one value per source axis, the target CRS
                    // name and then optional reference values for the target axes.
                    String[] tokens = line.split("\t");
                    int i = 0;
                    // input CRS
                    Geodetic_CRS crs1 = getCrs(tokens[i++]);
                    // An unknown CRS name skips the line without reading its coordinates.
                    if(crs1 == null) {log.info("\nSystème de coordonnées initial : NULL"); continue;}
                    log.info("\nSystème de coordonnées initial : " + crs1.getName());
                    int dim = crs1.getDimension();
                    double x = 0, y = 0, z = 0;
                    double[] coord1 = new double[3];
                    // stays null when the line gives no reference values
                    double[] coord2 = null;
                    // Each axis consumes one token, e.g. for a 2D source the tokens
                    // "A\t652000\t6862000\tB" give x=652000, y=6862000, and i ends at 3, pointing
                    // at the target name.
                    if(dim > 0) {
                        x = Double.parseDouble(tokens[i++]);
                    }
                    if(dim > 1) {
                        y = Double.parseDouble(tokens[i++]);
                        coord1 = new double[] {x,y};
                    }
                    if(dim > 2) {
                        z = Double.parseDouble(tokens[i++]);
                        coord1 = new double[] {x,y,z};
                    }
                    // output (EXACT, REFERENCE) CRS
                    Geodetic_CRS crs2 = getCrs(tokens[i++]);
                    // An unknown target name skips the line as well.
                    if(crs2 == null) {log.info("\nSystème de coordonnées initial : NULL"); continue;}
                    log.info("\nSystème de coordonnées cible (REFERENCE) : " + crs2.getName());
                    // The lookup uses the registry filled from the datum change files; identity is
                    // returned when the datums already match.
                    DatumChange dc = getDatumChange(crs1, crs2, getTransformations());
                    // From here on, dim is the target dimension, which also decides whether a
                    // height is printed below.
                    dim = crs2.getDimension();
                    // Reference values are optional: when tokens run out, x, y and z keep the
                    // source values, and coord2 stays null, so no gap is logged.
                    if(dim > 0 && tokens.length > i) {
                        x = Double.parseDouble(tokens[i++]);
                        log.fine("\n      "+crs2.getAxis(0).getName() + " : " + Double.toString(x));
                    }
                    if(dim > 1 && tokens.length > i) {
                        y = Double.parseDouble(tokens[i++]);
                        log.fine("\n      "+crs2.getAxis(1).getName() + " : " + Double.toString(y));
                        coord2 = new double[] {x,y};
                    }
                    if(dim > 2 && tokens.length > i) {
                        z = Double.parseDouble(tokens[i++]);
                        log.fine("\n      "+crs2.getAxis(2).getName() + " : " + Double.toString(z));
                        coord2 = new double[] {x,y,z};
                    }
                    // The check comes after the reference values are read, so those tokens are
                    // consumed even when the line is then skipped.
                    if(dc == null) {
                        log.info("\nLa  transformation de " + crs1.getName() + " basée sur " +
                            crs1.getGeodeticDatum().getName() +"\n" +
                            "vers "+ crs2.getName() + " basée sur " +
                            crs2.getGeodeticDatum().getName()+"\n" +
                            "ne peut être effectuée");
                        continue;
                    }
                    double[] result;
                    // then, we use transformation
                    double[] geographic1 = crs1.toStandardGeographicCoordinates(coord1);
                    // bounding box verification
                    try {
                        // Leaving the validity domain only logs a warning; the point is still
                        // transformed.
                        if(!crs1.isInValidityDomain(geographic1[0], geographic1[1])) {
                            log.warning("Le point est situé en dehors du domaine de validité !!!");
                        }
                    }
                    catch(CoordinateDimensionException cde) {
                        log.warning(cde.getMessage());
                    }
                    catch(Exception e) {
                        log.warning("\n"+ e.getMessage());
                    }
                    double[] geographic2 = dc.transform(geographic1);
                    result = crs2.fromStandardGeographicCoordinates(geographic2);
                    log.fine("\nCoordonnées calculées par JTransfoCoord");
                    log.fine("\n      "+crs2.getAxis(0).getName()+" : "+df.format(result[0]));
                    log.fine("\n      "+crs2.getAxis(1).getName()+" : "+df.format(result[1]));
                    // Only a 3D target has a third axis and a third result value.
                    if(dim>2) {
                        log.fine("\n      "+crs2.getAxis(2).getName()+" : "+df.format(result[2]));
                    }
                    // Horizontal gap is the Euclidean distance times 1000, e.g. result (100.0021,
                    // 200.0) against reference (100.0, 200.0) gives 0.0021, printed as 2.1 mm for
                    // metre axes.
                    if(coord2 != null) log.info("\nEcarts planimétrique part rapport à la référence : " + df.format(1000* Math.sqrt((result[0]-x)*(result[0]-x) + (result[1]-y)*(result[1]-y))) + "mm");
                    if(dim>2 && coord2 != null && coord2.length > 2) {
                        // The square root of a square is the absolute height difference, so the
                        // sign of the gap is lost.
                        log.info("\nEcarts altimétrique part rapport à la référence : " + df.format(1000 * Math.sqrt((result[2]-z) * (result[2]-z))) + "mm");
                    }
                }
            }
        }
        catch (Exception e) {
            // Only the message is printed, with no stack trace.
            System.out.println(e.getMessage());
        }
    }

    private static Map getCrsMap() {
        return crsMap;
    }

    /**
     * Also registers an empty target set under the same name, and returns the CRS previously
     * stored under that name, or null.
     */
    private static Object putCrs(CoordinateReferenceSystem crs) {
        Test.crsTargetMap.put(crs.getName(), new TreeSet());
        return Test.crsMap.put(crs.getName(), crs);
    }

    /**
     * Returns null for an unknown name; createCrs stores only Geodetic_CRS instances, so the cast
     * holds for every stored value.
     */
    private static Geodetic_CRS getCrs(String name) {
        return (Geodetic_CRS)crsMap.get(name);
    }

    /**
     * Returns -1 when no CRS has that name.
     */
    private static int getDatumId(String name) {
        Geodetic_CRS crs = getCrs(name);
        if(crs!=null) {return crs.getGeodeticDatum().getIdEPSG();}
        else return -1;
    }

    /**
     * Like getDatumId, but for the vertical datum, with the same -1 for an unknown name.
     */
    private static int getVerticalDatumId(String name) {
        Geodetic_CRS crs = getCrs(name);
        if(crs!=null) {return crs.getVerticalDatum().getIdEPSG();}
        else return -1;
    }

    /**
     * List of available datum changes
     */
    private static List transformations = new ArrayList();

    /**
     * Return set of available datum changes
     */
    public static List getTransformations() {
        // Returns the live list itself, so callers see every later addTransformation.
        return transformations;
    }
    
    private static void addTransformation(DatumChange tf) {
        transformations.add(tf);
    }
    
    /**
     * A single reader is shared by the three recursive loaders below.
     */
    private final static XML2Java xml2Java = new XML2Java();
    

    /**
     * Options replace the directories from the properties, and the three loaders then run in a
     * fixed order: datums, then CRS, then datum changes.
     */
    public Test(final String[] args) {
        
        File datumDirectory = new File(properties.getProperty("Datum"));
        File crsDirectory = new File(properties.getProperty("CRS"));
        File transformationDirectory = new File(properties.getProperty("DatumChange"));
        
        try {
            // If the log file cannot be opened, the trace is printed and loading goes on without
            // file logging.
            FileHandler fh = new FileHandler(properties.getProperty("LogFile"));

            Formatter onlyMessage = new Formatter() {
                // Writes only the message, with no level, time or line break; that is why the
                // messages carry their own "\n".
                @Override public String format(LogRecord record) {return record.getMessage();}
            };
            log.setLevel(Level.FINER);
            fh.setFormatter(onlyMessage);
            fh.setLevel(Level.INFO);
            log.addHandler(fh);
            
        } catch (IOException ioe) {ioe.printStackTrace();}
        
        // The loop stops one short of the end so every option has a value after it, e.g.
        // "tests.txt -crs myCrs" reads CRS files from myCrs; "-ihm" is accepted but ignored.
        for (int i = 0 ; i < args.length-1 ; i++){
            if (args[i].equals("-ihm")){
            }
            else if (args[i].equals("-datum")) {
                datumDirectory = new File(args[i+1]);
            }
            else if (args[i].equals("-crs")) {
                crsDirectory = new File(args[i+1]);
            }
            else if (args[i].equals("-dc")) {
                transformationDirectory = new File(args[i+1]);
            }
        }

        log.info("DATE : "+ StringUtil.getCurrentDate(StringUtil.JMAHMS)+"\n");
        log.info("\n*****************************************************\n" +
                 "*********     PROGRAMME DE TEST DEMARRÉ     *********\n" +
                 "*****************************************************\n");

        log.info("\n\n\n*****************************************************\n" +
                 "****            Datums initialization             ***\n" +
                 "*****************************************************\n");
        // Datums go first; createCrs then also registers the geodetic datum of each CRS it reads.
        createDatums(datumDirectory);
        log.info("\n\n\n*****************************************************\n" +
                 "****  Coordinate Reference System initialization  ***\n" +
                 "*****************************************************\n");
        createCrs(crsDirectory);
        log.info("\n\n\n*****************************************************\n" +
                 "****     Datum transformation initialization     ****\n" +
                 "*****************************************************\n");
        // The same directory is passed twice: the first argument is walked recursively, while the
        // second stays the root that sets each datum change's path.
        createTransformations(transformationDirectory, transformationDirectory);
        // On failure the trace is printed and resourceDirectory stays null.
        try{resourceDirectory = transformationDirectory.getCanonicalPath();}
        catch(IOException ioe) {ioe.printStackTrace();}
        log.info("\nEND OF INITIALIZATION : " +
                StringUtil.JMAHMS.format(new Date(System.currentTimeMillis()))+"\n");
    }

    private void init() {
        
    }
    
    /**
     * Walks directories recursively and reads every file whose name ends in "xml"; a file that
     * fails is logged and skipped, and the others are still read.
     */
    public void createDatums(File file) {
        if ( file.isDirectory() ) {
            File[] files = file.listFiles();
            for ( int i=0 ; i<files.length ; i++) {
                createDatums(files[i]);
            }
        }
        else {
            if(file.getName().endsWith("xml")) {
                log.config("\n   File \"" + file.getName() + "\" --> ");
                try {
                    // The cast assumes the XML describes a Datum; any failure, including a failed
                    // cast, falls to the generic catch.
                    Datum datum = (Datum) xml2Java.read(new FileReader(file), Datum.class);
                    Datum.addDatum(datum);
                    log.config(datum.getName() + " " + datum.getClass() + " : OK");
                }
                catch(FileNotFoundException fnfe) {
                    log.warning("\n" + fnfe.getMessage() + "\n\n");
                    fnfe.printStackTrace();
                }
                catch (Exception e) {
                    log.warning("\n" + e.getMessage() + "\n\n");
                    e.printStackTrace();
                }
            }
            else {/* il ne s'agit pas d'un fichier xml, donc on se fout de savoir si
                 il existe ... */}
        }
    }

    /**
     * Any CRS that is not a Geodetic_CRS is still parsed and logged as OK, but it is not
     * registered, so test lines naming it are skipped.
     */
    public void createCrs(File file) {
        if ( file.isDirectory() ) {
            File[] files = file.listFiles();
            for ( int i=0 ; i<files.length ; i++) {
                createCrs(files[i]);
            }
        }
        else {
            if(file.getName().endsWith("xml")) {
                log.config("\n   File \"" + file.getName() + "\" --> ");
                try {
                    CoordinateReferenceSystem crs = (CoordinateReferenceSystem)xml2Java.read(new FileReader(file),CoordinateReferenceSystem.class);
                    if(crs instanceof Geodetic_CRS) {
                        this.putCrs((Geodetic_CRS)crs);
                        // Makes the CRS's geodetic datum known even when no datum file declared
                        // it.
                        Datum.addDatum(((Geodetic_CRS)crs).getGeodeticDatum());
                    }
                    log.config(crs.getName() + " : OK");
                }
                catch(FileNotFoundException fnfe) {
                    log.warning("\n" + fnfe.getMessage() + "\n\n");
                    fnfe.printStackTrace();
                }
                catch (Exception e) {
                    log.warning("\n" + e.getMessage() + "\n\n");
                    e.printStackTrace();
                }
            }
            else {/* il ne s'agit pas d'un fichier xml, donc on se fout de savoir si
                 il existe ... */}
        }
    }

    /**
     * file is the current node of the recursive walk; path stays the root across calls.
     */
    public void createTransformations(File file, File path) {
        if ( file.isDirectory() ) {
            File[] files = file.listFiles();
            for ( int i=0 ; i<files.length ; i++) {
                createTransformations(files[i], path);
            }
        }
        else {
            if(file.getName().endsWith("xml")) {
                log.config("\n   File \"" + file.getName() + "\" --> ");
                try {
                    DatumChange dc = (DatumChange)xml2Java.read(new FileReader(file),DatumChange.class);
                    // Every datum change gets the root directory plus "/", e.g.
                    // "/data/DatumChange/", however deep its own XML file sits.
                    dc.setPath(path.getCanonicalPath()+"/");
                    log.config("\n        "+dc.toString());
                    // List order follows the directory listing, and getDatumChange returns the
                    // first match, so with duplicate datum pairs the file read first wins.
                    Test.addTransformation(dc);
                }
                catch(FileNotFoundException fnfe) {
                    log.warning("\n" + fnfe.getMessage() + "\n\n");
                    fnfe.printStackTrace();
                }
                catch (Exception e) {
                    log.warning("\n" + e.getMessage() + "\n\n");
                    e.printStackTrace();
                }
            }
            else {/* il ne s'agit pas d'un fichier xml, donc on se fout de savoir si
                 il existe ... */}
        }
    }
    
    /**
     * check that systems are compatible, i.e. :<ul>
     *  <li>output crs has a smaller or equal dimension,</li>
     *  <li>same geodetic and vertical datums in case of equal dimension, or</li>
     *  <li>the datum transformation goes from the geodetic (and vertical, for
     *      3D output crs) datum of crs1 to the one of crs2.</li></ul><br>
     * This method does not return the transformation between compatible crs. It is to use
     * {@link #getDatumChange(CoordinateReferenceSystem, CoordinateReferenceSystem,
     * List) getDatumChange} to do this job.
     *
     * @param crs1 the input CoordinateReferenceSystem
     * @param crs2 the output CoordinateReferenceSystem
     * @param dc the datum transformation to check
     * @return true if crs 2 is available to compute coordintes in crs 2
     */
    private static boolean isTransformable(Geodetic_CRS crs1,Geodetic_CRS crs2,
            DatumChange dc) {
        // A target may not have more axes than the source; after that, a 2D target compares only
        // geodetic datums, a 3D target compares both datums, and any other dimension is refused.
        if(crs2.getDimension() > crs1.getDimension() ) {return false;}
        int crs1GDatum = crs1.getGeodeticDatum().getIdEPSG();
        int crs2GDatum = crs2.getGeodeticDatum().getIdEPSG();
        if(crs2.getDimension() == 2) {
            if(crs1GDatum == crs2GDatum) { // same geodetic datum
                return true;
            }
            else {
                if(dc==null) {
                    return false;
                }
                else {
                    int dcGDatum1 = dc.getGeodeticDatum1();
                    int dcGDatum2 = dc.getGeodeticDatum2();
                    if((crs1GDatum == dcGDatum1) && (crs2GDatum == dcGDatum2)) {
                        return true;
                    }
                    else return false;
                }
            }
        }
        else if(crs2.getDimension() == 3) {
            // crs1 has at least three dimensions here, because the first check rejects a source
            // smaller than the target.
            int crs1VDatum = crs1.getVerticalDatum().getIdEPSG();
            int crs2VDatum = crs2.getVerticalDatum().getIdEPSG();
            if((crs1GDatum == crs2GDatum) && (crs1VDatum == crs2VDatum)) {
                return true;
            }
            else {
                if(dc==null) {return false;}
                else{
                    int dcGDatum1 = dc.getGeodeticDatum1();
                    int dcGDatum2 = dc.getGeodeticDatum2();
                    int dcVDatum1 = dc.getVerticalDatum1();
                    int dcVDatum2 = dc.getVerticalDatum2();
                    if((crs1GDatum == dcGDatum1) && (crs1VDatum == dcVDatum1) &&
                        (crs2GDatum == dcGDatum2) && (crs2VDatum == dcVDatum2)) {
                        return true;
                    }
                    else return false;
                }
            }
        }
        else return false;
    }

    /**
     * Return the first relevant datum change in supplied list between
     * crs1 and crs2 coordinate reference system, or the identity datum change
     * if both share the same datums. If none DatumChange is relevant, return null.
     *
     * @param crs1 the input CoordinateReferenceSystem
     * @param crs2 the output CoordinateReferenceSystem
     * @param datumChangeList a List describing the available datum transformations
     *  (if null is supplied, null is returned unless datums are the same)
     * @return the found DatumChange, or null if none is available
     */
    private static DatumChange getDatumChange(CoordinateReferenceSystem crs1,
            CoordinateReferenceSystem crs2, List datumChangeList) {
        // Same dimension rule as isTransformable, but it returns the datum change itself rather
        // than a yes or no.
        if(crs2.getDimension() > crs1.getDimension() ) {return null;}
        int crs1GDatum = ((Geodetic_CRS)crs1).getGeodeticDatum().getIdEPSG();
        int crs2GDatum = ((Geodetic_CRS)crs2).getGeodeticDatum().getIdEPSG();
        // -9999 stands for "no vertical datum" on 2D systems, so two 2D systems with the same
        // geodetic datum compare equal.
        int crs1VDatum = -9999;
        if(crs1.getDimension() >= 3) {crs1VDatum = ((Geodetic_CRS)crs1).getVerticalDatum().getIdEPSG();}
        int crs2VDatum = -9999;
        if(crs2.getDimension() >= 3) {crs2VDatum = ((Geodetic_CRS)crs2).getVerticalDatum().getIdEPSG();}
        // general cases: same geodetic and vertical datums
        if((crs1GDatum == crs2GDatum) && (crs1VDatum == crs2VDatum || crs2.getDimension() == 2)) {
            return DatumChange.IDENTITY_DATUMCHANGE;
        }
        // A null list still allows the identity case above, and only then returns null.
        if(datumChangeList == null) {
            return null;
        }
        // The list is scanned in order, and the first matching datum change is returned.
        for(int i = 0 ; i < datumChangeList.size() ; i++) {
            DatumChange dc = (DatumChange)datumChangeList.get(i);
            int dcGDatum1 = dc.getGeodeticDatum1();
            int dcVDatum1 = dc.getVerticalDatum1();
            int dcGDatum2 = dc.getGeodeticDatum2();
            int dcVDatum2 = dc.getVerticalDatum2();
            if((crs1GDatum == dcGDatum1) && (crs2GDatum == dcGDatum2)) {
                // && binds tighter than ||, so a 2D target accepts a datum change whatever its
                // vertical datums, while a 3D target needs both vertical datums to match.
                if((crs1VDatum == dcVDatum1) && (crs2VDatum == dcVDatum2) || crs2.getDimension() == 2) {
                    return dc;
                }
            }
        }
        // No datum change in the list links the two systems' datums.
        return null;
    }

}
