/*
 * Checks .shp, .shx and .dbf files by reading their headers and walking their contents, and
 * reports each finding through one shared logger instead of throwing. A handler installed at class
 * load counts every record at WARNING or above. That includes the SEVERE ones logged when an
 * exception ends a check. Each check compares the count before and after it runs to decide its
 * boolean result. main lets a user pick one file and runs the check that matches its extension;
 * valid3Files runs all three checks for one base name.
 */
package fr.solrenor.formats.shapefile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import fr.solrenor.util.FileUtil;

/** Check validity of files shp, shx, and dbf but limited to only
 *  some fields (respectively the file code which are 9994 for shp
 *  and shx and 0x03, 0x04 or others and five unused fields set to 0
 *  for shp)
 */
public final class ValidShapefile {
       
        /**
         * Shared by all checks and by main; it carries the counting handler and, once main has set
         * it up, a log file.
         */
        static Logger log = Logger.getLogger("DecoupeBati");

        /**
         * Number of warnings and errors logged so far: a check passes when it logs none.
         */
        static int problems = 0;
        static {
                log.addHandler(new Handler() {
                        public void publish(LogRecord record) {
                                // Levels are compared as ints, so SEVERE (above WARNING) also
                                // counts, while INFO and FINE findings do not.
                                if(record.getLevel().intValue() >= Level.WARNING.intValue()) problems++;
                        }
                        public void flush() {}
                        public void close() {}
                });
        }
       
        public static void main(String[] args) {
                try {
                        // A failure here is logged as a warning, which the counting handler
                        // already adds to problems.
                        FileHandler fh = new FileHandler("ValidShapefile.log");
                        fh.setFormatter(new SimpleFormatter());
                        log.addHandler(fh);
                        // FINE lets the per-record details through to the handlers.
                        log.setLevel(Level.FINE);
                }
                catch(IOException ioe) { log.warning("Erreur lors de l'initialisation du fichier de log"); }
                JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
                if(jfc.showOpenDialog(new JFrame()) == JFileChooser.APPROVE_OPTION){
                        File f = jfc.getSelectedFile();
                        // Upper-casing makes the extension match case-insensitive; a file with
                        // none of the three endings is ignored.
                        if(f.toString().toUpperCase().endsWith("SHP"))
                                isShapefileValid(f);
                        else if(f.toString().toUpperCase().endsWith("SHX"))
                                isShxValid(f);
                        else if(f.toString().toUpperCase().endsWith("DBF"))
                                isDbfValid(f);
                }
                // Ends the JVM, which Swing threads started by the dialog would otherwise keep
                // running.
                System.exit(0);
        }
       
        /**
         * Logs checks on a .shp file's header and records; returns true when it logged no warning
         * and no error.
         */
        public static boolean isShapefileValid(File shp){
                // Snapshot of the counter; the result is true only if this call added nothing to
                // it.
                int problemsBefore = problems;
                // try-with-resources closes the channel even when a read throws.
                try (FileChannel ch = new FileInputStream(shp).getChannel()) {
                        // Tout d'abord, lire le fichier d'en-tête et faire les vérifications
                        ByteBuffer bb = ByteBuffer.allocate(100);
                        // A single read of up to 100 bytes; on a shorter file the rest of the
                        // buffer stays zero and fails the checks below.
                        ch.read(bb);
                        bb.rewind();
                        bb.order(ByteOrder.BIG_ENDIAN);
                        if(bb.getInt()==9994) log.info("File Code = 9994");
                        else log.warning("File Code != 9994 !");
                        for(int i=0; i<5; i++) {
                                if(bb.getInt()!=0)
                                        log.warning((i)+"ème unused != 0");
                        }
                        // The header length is in 16-bit words, so it is doubled before being
                        // compared with the file size in bytes; 64 words must match a 128-byte
                        // file.
                        int fileLength = bb.getInt()*2;
                        if(fileLength == shp.length()) log.info("File length OK");
                        else log.warning("File length is "+shp.length()+" and not 2 x "+(fileLength/2));
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        int version = bb.getInt();
                        if(version == 1000) log.info("Shapefile version OK");
                        else log.warning("Shapefile version is "+version+" , must be 1000 !");
                        int shapetype = bb.getInt();
                        // known shapefile shape types
                        if(shapetype == ShapeType.NULL_SHAPE ||
                        shapetype == ShapeType.POINT ||
                        shapetype == ShapeType.POLY_LINE ||
                        shapetype == ShapeType.POLYGON ||
                        shapetype == ShapeType.MULTI_POINT ||
                        shapetype == ShapeType.POINT_Z ||
                        shapetype == ShapeType.POLY_LINE_Z ||
                        shapetype == ShapeType.POLYGON_Z ||
                        shapetype == ShapeType.MULTI_POINT_Z ||
                        shapetype == ShapeType.POINT_M ||
                        shapetype == ShapeType.POLY_LINE_M ||
                        shapetype == ShapeType.POLYGON_M ||
                        shapetype == ShapeType.MULTI_POINT_M ||
                        shapetype == ShapeType.MULTI_PATCH)       
                                log.info("Shape type is valid ("+shapetype+")");
                        else log.warning(shapetype+" is not a valid shape type !");
                        // The eight doubles are only logged, never checked.
                        log.info("xMin = "+bb.getDouble());
                        log.info("yMin = "+bb.getDouble());
                        log.info("xMax = "+bb.getDouble());
                        log.info("yMax = "+bb.getDouble());
                        log.info("zMin = "+bb.getDouble());
                        log.info("zMax = "+bb.getDouble());
                        log.info("mMin = "+bb.getDouble());
                        log.info("mMax = "+bb.getDouble());
                        // parcourir les géométries
                        int index = 100;
                        int no = 0;
                        StringBuffer sb = new StringBuffer();
                        while(index < fileLength) {
                                // Reads the 8-byte header at the channel position, where the
                                // previous Shape_R.read stopped after consuming exactly one
                                // record.
                                RecordHeader recHeader = RecordHeader.read(ch);
                                log.fine("Record number = "+recHeader.getRecordNumber());
                                log.fine("Record size = "+recHeader.getRecordLength()*2);
                                // An unknown shape type throws an IOException, logged below.
                                Shape_R shape = Shape_R.read(ch, recHeader.getRecordLength()*2);
                                log.fine(shape.toString());
                                // Every record must carry the header's shape type; a mismatch logs
                                // a warning, which makes the result false.
                                if(shape.getShapeType() == shapetype) sb.append(".");
                                else {
                                        log.warning("Shape "+no+" non valide !");
                                        sb = new StringBuffer();
                                }
                                index += recHeader.getRecordLength() * 2;
                                index += 8; // size of a record header : 2*4 = 8
                                no++;
                        }
                }
                catch(IOException ioe) { log.severe(ioe.getMessage()); }
               
                return problems == problemsBefore;
        }
       
       
        /**
         * Same header checks as for .shp, then walks the 8-byte index entries; returns true when
         * it logged no warning and no error.
         */
        public static boolean isShxValid(File shx){
                int problemsBefore = problems;
                try (FileChannel ch = new FileInputStream(shx).getChannel()) {
                        // Tout d'abord, lire le fichier d'en-tête et faire les vérifications
                        ByteBuffer bb = ByteBuffer.allocate(100);
                        ch.read(bb);
                        bb.rewind();
                        // Same 100-byte layout and header checks as in isShapefileValid.
                        bb.order(ByteOrder.BIG_ENDIAN);
                        if(bb.getInt()==9994) log.info("File Code = 9994");
                        else log.warning("File Code != 9994 !");
                        for(int i=0; i<5; i++) {
                                if(bb.getInt()!=0)
                                        log.warning((i)+"ème unused != 0");
                        }
                        int fileLength = bb.getInt()*2;
                        if(fileLength == shx.length()) log.info("File length OK");
                        else log.warning("File length is "+shx.length()+" and not 2 x "+(fileLength/2));
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        int version = bb.getInt();
                        if(version == 1000) log.info("Shapefile version OK");
                        else log.warning("Shapefile version is "+version+" , must be 1000 !");
                        int shapetype = bb.getInt();
                        // known shapefile shape types
                        if(shapetype == ShapeType.NULL_SHAPE ||
                        shapetype == ShapeType.POINT ||
                        shapetype == ShapeType.POLY_LINE ||
                        shapetype == ShapeType.POLYGON ||
                        shapetype == ShapeType.MULTI_POINT ||
                        shapetype == ShapeType.POINT_Z ||
                        shapetype == ShapeType.POLY_LINE_Z ||
                        shapetype == ShapeType.POLYGON_Z ||
                        shapetype == ShapeType.MULTI_POINT_Z ||
                        shapetype == ShapeType.POINT_M ||
                        shapetype == ShapeType.POLY_LINE_M ||
                        shapetype == ShapeType.POLYGON_M ||
                        shapetype == ShapeType.MULTI_POINT_M ||
                        shapetype == ShapeType.MULTI_PATCH)       
                                log.info("Shape type is valid ("+shapetype+")");
                        else log.warning(shapetype+" is not a valid shape type !");
                        log.info("xMin = "+bb.getDouble());
                        log.info("yMin = "+bb.getDouble());
                        log.info("xMax = "+bb.getDouble());
                        log.info("yMax = "+bb.getDouble());
                        log.info("zMin = "+bb.getDouble());
                        log.info("zMax = "+bb.getDouble());
                        log.info("mMin = "+bb.getDouble());
                        log.info("mMax = "+bb.getDouble());
                        // parcourir les enregistrements de l'index
                        int index = 100;
                        int no = 0;
                        StringBuffer sb = new StringBuffer();
                        // Each index entry is 8 bytes read through RecordHeader, whose number slot
                        // holds the offset here; a 124-byte file holds (124 - 100) / 8 = 3
                        // entries.
                        while(index < fileLength) {
                                RecordHeader recHeader = RecordHeader.read(ch);
                                log.fine("Offset = "+recHeader.getRecordNumber());
                                // Logged in words, whereas the .shp check doubles the length.
                                log.fine("Record size = "+recHeader.getRecordLength());
                                index += 8; // size of a shx record header : 2*4 = 8
                                no++;
                        }
                }
                catch(IOException ioe) { log.severe(ioe.getMessage()); }
               
                return problems == problemsBefore;
        }
       
        /**
         * Logs the dBASE header, field descriptors and raw records; returns true when it logged no
         * warning and no error.
         */
        public static boolean isDbfValid(File dbf){
                int problemsBefore = problems;

                try (FileChannel ch = new FileInputStream(dbf).getChannel()) {
                        // The 32-byte dBASE header is little-endian; the same buffer is later
                        // reused for each 32-byte field descriptor.
                        ByteBuffer bb = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
                        ch.read(bb);
                        bb.rewind();
                        // Masked to 0..255 so that codes such as 0x83 compare as positive ints.
                        int type = bb.get() & 0xFF;
                        if(type == 0x03 || type == 0x04 || type == 0x05 || type == 0x43 ||
                        type == 0xB3 || type == 0x83 || type == 0x8B || type == 0x8E || type == 0xF5)
                                log.info("File Code = "+Integer.toHexString(type));
                        else log.warning("File Code 0x"+Integer.toHexString(type)+" does not exist");

                        // Year is stored as an offset from 1900, the month as 1 to 12.
                        log.info("Annee "+((bb.get() & 0xFF)+1900));
                        log.info("Mois "+bb.get());
                        log.info("Jour "+bb.get());
                        int nbRecords = bb.getInt();
                        log.info("Nombre d'enregistrements : "+nbRecords);
                        // The header size is 32 bytes, plus 32 per field descriptor, plus a 1-byte
                        // terminator, and integer division drops that terminator: 3 fields give
                        // 129, 129 / 32 = 4, minus 1 = 3.
                        int nbFields = (bb.getShort()/32)-1;
                        log.info("Taille de l'en-tete : "+(nbFields+1)*32);
                        // Bytes per record, including the leading deletion flag.
                        int fieldSize = bb.getShort();
                        log.info("Taille d'un enregistrement : "+fieldSize);
                        log.info("Byte nul = "+bb.get());
                        log.info("Byte nul = "+bb.get());
                        // Bytes 14 and 15 are the transaction and encryption flags, each valid
                        // only as 0 or 1.
                        byte transaction = bb.get();
                        if(transaction == 0) log.info("End Transaction or ignored");
                        else if(transaction == 1) log.info("Begin Transaction");
                        else log.warning("Corrupted Transcation byte");
                        byte crypt = bb.get();
                        if(crypt == 0) log.info("Normal visible");
                        else if(crypt == 1) log.info("Encrypted");
                        else log.warning("Corrupted visibility byte");
                        // Bytes 16 to 27 are logged as text in the platform charset.
                        byte[] multiuser = new byte[12];
                        bb.get(multiuser);
                        log.info(new String(multiuser));
                        // Byte 28 is the production index flag, valid only as 0 or 1; byte 29, the
                        // language driver, is logged raw.
                        byte index = bb.get();
                        if(index == 0) log.info("Index upon demand");
                        else if(index == 1) log.info("Production Index exists");
                        else log.warning("Corrupted index byte");
                        log.info("language driver id = "+bb.get());
                        log.info("Byte nul = "+bb.get());
                        log.info("Byte nul = "+bb.get());
                       
                        // Each pass rewinds before reading so all 32 bytes are overwritten, then
                        // reads the 11-byte name and the type letter; the rest of the descriptor
                        // is not decoded.
                        for(int i=0; i<nbFields; i++) {
                               
                                bb.rewind();
                                ch.read(bb);
                                bb.rewind();
                                byte[] name = new byte[11];
                                bb.get(name);
                                log.info("Nom = "+new String(name));
                                log.info("Type = "+(char)bb.get());
                        }

                        // fin de l'en-tête
                        bb = ByteBuffer.allocate(1);
                        // Must be 13 (0x0D), the byte that closes the header right after the last
                        // descriptor.
                        ch.read(bb);
                        bb.rewind();
                        byte finEnTete = bb.get();
            if(finEnTete==13) log.info("Fin de l'en-tete");
            else log.warning("Mauvais caractère de fin d'en-tete : 0x"+Integer.toHexString(finEnTete));

                        // Lire les enregistrements...
                        bb = ByteBuffer.allocate(fieldSize);
                        // One byte less than the record size, because the deletion flag is read
                        // separately; a record size of 0 makes this negative and throws, which the
                        // catch below logs.
                        byte[] fields = new byte[fieldSize-1];
                        for(int i=0; i<nbRecords; i++) {
                               
                                // The rewind at the end of each pass makes the next read fill the
                                // buffer from its start again.
                                ch.read(bb);
                                bb.rewind();
                                log.fine("Deleted flag = 0x"+Integer.toHexString(bb.get()));
                                bb.get(fields);
                                log.fine(new String(fields));
                                bb.rewind();
                        }
                }
                catch(Exception e){
                        e.printStackTrace();
                        log.severe(e.getMessage());
                }
               
                return problems == problemsBefore;
        }

        /**
         * Checks the .shp, .shx and .dbf files of that name, given with or without its extension;
         * true when all three pass. Each check runs, so that all three are logged.
         */
        public static boolean valid3Files(String filename) {
                File file = new File(filename);
                return isShapefileValid(FileUtil.changeExtension(file, "shp")) & isShxValid(FileUtil.changeExtension(file, "shx")) & isDbfValid(FileUtil.changeExtension(file, "dbf"));
        }
}
