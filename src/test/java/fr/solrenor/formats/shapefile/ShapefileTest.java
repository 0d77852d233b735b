/*
 * Exercises the shapefile and dBase classes end to end. Helpers write .shp and .dbf files from
 * records built in memory, SHPTransform converts them from Lambert-93 to RGF93 degrees through a
 * filter read from the XML definitions, and the tests read the results back. They compare the
 * results with the reference points, the expected file sizes, the .prj text and the ValidShapefile
 * checks. Other tests send boxes and records through channels, one of which returns only a few
 * bytes per read. They also read back dBase binary fields, deleted-record flags, the header date
 * and the messages the validator logs.
 */
package fr.solrenor.formats.shapefile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vividsolutions.jump.util.java2xml.XML2Java;

import fr.solrenor.geodesy.Datum;
import fr.solrenor.geodesy.crs.CoordinateReferenceSystem;
import fr.solrenor.geodesy.crs.Geodetic_CRS;
import fr.solrenor.geodesy.formats.SHPTransform;
import fr.solrenor.geodesy.transformation.DatumChange;
import fr.solrenor.geodesy.transformation.GeodeticCoordinateFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ShapefileTest {

    /** Lambert-93 points and their RGF93 longitude and latitude (reference points). */
    public static final double[][] L93 = {{700000, 6600000}, {1000000, 6200000}, {652469.02, 6862035.26}};
    /**
     * Index by index with L93, each entry is the longitude then latitude in degrees. The first
     * point maps to 3° east and 46.5° north.
     */
    public static final double[][] DEG = {{3, 46.5}, {6.6668420584, 42.8367748656}, {2.3521999630, 48.8566000050}};

    /**
     * JUnit gives each test a fresh temporary directory, so files written by one test never reach
     * another.
     */
    @TempDir
    File dir;

    /** A filter between two shipped CRS of the RGF93 datum, as JTransfoCoord builds it. */
    public static GeodeticCoordinateFilter filter(String crs1File, String crs2File) throws Exception {
        // The datum is registered before the CRS files are read because setGeodeticDatumId looks
        // the datum up in Datum.datums. Paths are relative to the working directory. An identity
        // datum change fits because both systems share RGF93.
        XML2Java xml2Java = new XML2Java();
        Datum.addDatum((Datum)xml2Java.read(new FileReader("Datum/RGF93.xml"), Datum.class));
        return new GeodeticCoordinateFilter(
            (Geodetic_CRS)xml2Java.read(new FileReader("CoordinateReferenceSystem/" + crs1File), CoordinateReferenceSystem.class),
            (Geodetic_CRS)xml2Java.read(new FileReader("CoordinateReferenceSystem/" + crs2File), CoordinateReferenceSystem.class),
            DatumChange.IDENTITY_DATUMCHANGE);
    }

    /** Writes the .shp of these records, with the package's classes. */
    public static void writeShapefile(File shp, int shapeType, Shape_R[] shapes) throws Exception {
        Shapefile shapefile = new Shapefile();
        ShapefileHeader header = new ShapefileHeader();
        header.setShapeType(shapeType);
        // Shapefile lengths count 16-bit words: 50 for the 100-byte file header, then 4 for each
        // 8-byte record header plus half of the record's content length.
        int length = 50;
        for (int i = 0; i < shapes.length; i++) {
            shapefile.getRecords().add(shapes[i]);
            shapes[i].setComputedBox();
            length += 4 + shapes[i].computeLength() / 2;
        }
        header.setFileLength(length);
        shapefile.setShapefileHeader(header);
        FileChannel channel = new FileOutputStream(shp).getChannel();
        shapefile.write(channel);
        channel.close();
    }

    /** The Lambert-93 points as point records. */
    public static Shape_R[] points() {
        Shape_R[] points = new Shape_R[L93.length];
        for (int i = 0; i < L93.length; i++) points[i] = new Point_R(L93[i][0], L93[i][1]);
        return points;
    }

    /** Writes a .dbf with one 10-character field, a record a value; a null flag marks a deleted record. */
    public static void writeDbf(File file, String[] values, boolean[] deleted) throws Exception {
        // Header length 32 + 32 + 1 is the 32-byte file header, one 32-byte field descriptor and a
        // terminator byte. The record length 1 + 10 is the deletion flag plus the field. Calendar
        // months start at 0, so month 4 is read back as 5.
        DbfHeader header = new DbfHeader(0x03, new GregorianCalendar(2030, 4, 17).getTime(), values.length, 32 + 32 + 1, 1 + 10, 0);
        header.setFieldDescriptors(new FieldDescriptor[] {new FieldDescriptor("NAME", 'C', 0, 10, 0, 0)});
        DbfFile dbf = new DbfFile();
        dbf.setHeader(header);
        dbf.records = new FieldsRecord[values.length];
        for (int i = 0; i < values.length; i++) {
            dbf.records[i] = new FieldsRecord(1);
            // Pads with spaces and cuts to exactly 10 characters: "Origine" becomes "Origine"
            // followed by three spaces, and longer values lose everything past the tenth
            // character.
            dbf.records[i].setValeur(0, (values[i] + "          ").substring(0, 10));
            // The other records keep the flag FieldsRecord starts with, which
            // dbfDeletedRecordAndDateReadBack expects to read as a space.
            if (deleted[i]) dbf.records[i].valid = '*';
        }
        FileChannel channel = new FileOutputStream(file).getChannel();
        dbf.write(channel);
        channel.close();
    }

    static Shapefile read(File shp) throws Exception {
        Shapefile shapefile = new Shapefile();
        FileChannel channel = new FileInputStream(shp).getChannel();
        shapefile.read(channel);
        channel.close();
        return shapefile;
    }

    static File convert(File shp) throws Exception {
        File dest = new File(dir(shp), "out.shp");
        // The output goes to out/out.shp next to the source, with precision 10. The result must
        // report all three points converted and none failed.
        int[] result = new SHPTransform().transform(shp, filter("RGF93_Lambert-93.xml", "RGF93_deg.xml"), dest, 10);
        assertArrayEquals(new int[] {L93.length, 0}, result);
        return dest;
    }

    static File dir(File shp) {
        File out = new File(shp.getParentFile(), "out");
        // mkdir returns false when the directory already exists, and that is ignored, so repeated
        // conversions in one test reuse the same directory.
        out.mkdir();
        return out;
    }

    @Test
    public void shpTransformOfPoints() throws Exception {
        File shp = new File(dir, "points.shp");
        writeShapefile(shp, ShapeType.POINT, points());
        writeDbf(new File(dir, "points.dbf"), new String[] {"Origine", "Sud-Est", "Paris"}, new boolean[3]);
        File out = convert(shp);
        List records = read(out).getRecords();
        for (int i = 0; i < DEG.length; i++) {
            Point p = ((Shape_R)records.get(i)).getPoint(0);
            // The tolerance of 1e-8 is in degrees, as the output CRS is.
            assertArrayEquals(DEG[i], new double[] {p.getX(), p.getY()}, 1e-8);
        }
        // The 100-byte index header plus one 8-byte entry for each of the three records gives 124
        // bytes.
        assertEquals(100 + 3 * 8, new File(dir, "out/out.shx").length());
        assertTrue(new String(Files.readAllBytes(new File(dir, "out/out.prj").toPath()), "UTF-8")
            .startsWith("GEOGCS[\"RGF93 (deg)\",DATUM[\"RGF93\",SPHEROID[\"GRS 1980\",6378137.0,298.257222101]]"));
        // The attribute file must be copied byte for byte, since only the geometry changes.
        assertArrayEquals(Files.readAllBytes(new File(dir, "points.dbf").toPath()), Files.readAllBytes(new File(dir, "out/out.dbf").toPath()));
        assertTrue(ValidShapefile.valid3Files(new File(dir, "out/out").getPath()));
    }

    @Test
    public void shpTransformOfPolyLineZ() throws Exception {
        PolyLineZ_R line = new PolyLineZ_R(3, 2, false);
        for (int i = 0; i < 3; i++) line.setPoint(new Point(L93[i][0], L93[i][1]), i);
        line.setZvalues(new double[] {10, 20, 30});
        // Two parts: the first holds points 0 and 1, the second starts at point 2. The indexes
        // must survive the conversion unchanged.
        line.setPartIndexes(new int[] {0, 2});
        File shp = new File(dir, "line.shp");
        writeShapefile(shp, ShapeType.POLY_LINE_Z, new Shape_R[] {line});
        PolyLineZ_R converted = (PolyLineZ_R)read(convert(shp)).getRecords().get(0);
        for (int i = 0; i < DEG.length; i++) {
            assertArrayEquals(DEG[i], new double[] {converted.getPoint(i).getX(), converted.getPoint(i).getY()}, 1e-8);
        }
        assertArrayEquals(new int[] {0, 2}, converted.getPartIndexes());
        // The box is recomputed in degrees, and its east edge is the second point, because 6.67 is
        // the largest of the three longitudes.
        assertEquals(DEG[1][0], converted.getBox().getXmax(), 1e-8);
    }

    @Test
    public void shpTransformOfPolyLineMKeepsItsShapeType() throws Exception {
        PolyLineM_R line = new PolyLineM_R(3, 1, true);
        for (int i = 0; i < 3; i++) line.setPoint(new Point(L93[i][0], L93[i][1]), i);
        line.setMvalues(new double[] {1, 2, 3});
        File shp = new File(dir, "line.shp");
        writeShapefile(shp, ShapeType.POLY_LINE_M, new Shape_R[] {line});
        File out = convert(shp);
        // 23 is the shapefile code for PolyLineM, so the M type survives the conversion.
        assertEquals(23, ((Shape_R)read(out).getRecords().get(0)).getShapeType());
        assertTrue(ValidShapefile.isShapefileValid(out));
    }

    @Test
    public void shpTransformOfMultiPatchAndPointMWithoutM() throws Exception {
        MultiPatch_R patch = new MultiPatch_R(3, 2, false);
        for (int i = 0; i < 3; i++) patch.setPoint(new Point(L93[i][0], L93[i][1]), i);
        patch.setZvalues(new double[] {10, 20, 30});
        patch.setPartIndexes(new int[] {0, 1});
        File shp = new File(dir, "patch.shp");
        writeShapefile(shp, ShapeType.MULTI_PATCH, new Shape_R[] {patch});
        MultiPatch_R converted = (MultiPatch_R)read(convert(shp)).getRecords().get(0);
        assertFalse(converted.getHasM());
        // Only x and y go through the filter, so the Z values come back as written.
        assertArrayEquals(new double[] {10, 20, 30}, converted.getZvalues());
        // The third point has the largest latitude, 48.86, so it sets the north edge of the box.
        assertEquals(DEG[2][1], converted.getBox().getYmax(), 1e-8);

        Shape_R[] points = new Shape_R[L93.length];
        for (int i = 0; i < L93.length; i++) points[i] = new PointM_R(L93[i][0], L93[i][1]);
        shp = new File(dir, "pointm.shp");
        writeShapefile(shp, ShapeType.POINT_M, points);
        PointM_R point = (PointM_R)read(convert(shp)).getRecords().get(1);
        assertArrayEquals(DEG[1], new double[] {point.getPoint(0).getX(), point.getPoint(0).getY()}, 1e-8);
        // Points built without an M value must read back with the no-data marker as M.
        assertEquals(ShapeType.NO_DATA, point.getM());
    }

    /** A channel that hands over at most 7 bytes a read, as a pipe or a socket may. */
    static ByteChannel trickle(final FileChannel channel) {
        return new ByteChannel() {
            public int read(ByteBuffer dst) throws IOException {
                // At most 7 bytes are copied per call, so the 4- and 8-byte fields straddle reads
                // and the reader must loop until each buffer is full. The underlying count is
                // returned as is, including -1 at end of stream, in which case nothing is copied.
                ByteBuffer part = ByteBuffer.allocate(Math.min(7, dst.remaining()));
                int n = channel.read(part);
                part.flip();
                dst.put(part);
                return n;
            }
            public int write(ByteBuffer src) throws IOException {return channel.write(src);}
            public boolean isOpen() {return channel.isOpen();}
            public void close() throws IOException {channel.close();}
        };
    }

    @Test
    public void boxesAndRecordsThroughChannels() throws Exception {
        File file = new File(dir, "box.bin");
        FileChannel channel = new FileOutputStream(file).getChannel();
        new Box(1, 2, 3, 4).write(channel);
        channel.close();
        channel = new FileInputStream(file).getChannel();
        // A box holds four doubles; writing and reading them must keep the order xmin, ymin, xmax,
        // ymax.
        Box box = Box.read(channel);
        channel.close();
        assertArrayEquals(new double[] {1, 2, 3, 4}, new double[] {box.getXmin(), box.getYmin(), box.getXmax(), box.getYmax()});

        File shp = new File(dir, "points.shp");
        writeShapefile(shp, ShapeType.POINT, points());
        Shapefile shapefile = new Shapefile();
        ByteChannel slow = trickle(new FileInputStream(shp).getChannel());
        shapefile.read(slow);
        slow.close();
        assertEquals(L93.length, shapefile.getRecords().size());
        Point p = ((Shape_R)shapefile.getRecords().get(2)).getPoint(0);
        assertArrayEquals(L93[2], new double[] {p.getX(), p.getY()});
    }

    @Test
    public void dbfBinaryFieldsReadAsNumbers() throws Exception {
        // Two field descriptors give a header length of 32 + 64 + 1, and the record length 1 + 4 +
        // 8 is the flag plus a 4-byte and an 8-byte field.
        DbfHeader header = new DbfHeader(0x03, new Date(), 2, 32 + 64 + 1, 1 + 4 + 8, 0);
        header.setFieldDescriptors(new FieldDescriptor[] {new FieldDescriptor("COUNT", '4', 0, 4, 0, 0), new FieldDescriptor("LENGTH", '8', 0, 8, 0, 0)});
        DbfFile dbf = new DbfFile();
        dbf.setHeader(header);
        dbf.records = new FieldsRecord[2];
        for (int i = 0; i < 2; i++) {
            // toBytes keeps the low byte of each character, so ISO-8859-1 carries the binary values
            byte[] value = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(7 + i).putDouble(2.5 + i).array();
            dbf.records[i] = new FieldsRecord(1);
            // The whole 12-byte body goes in as value 0; it is read back as two values, an Integer
            // and a Double.
            dbf.records[i].setValeur(0, new String(value, "ISO-8859-1"));
        }
        File file = new File(dir, "binary.dbf");
        FileChannel channel = new FileOutputStream(file).getChannel();
        dbf.write(channel);
        channel.close();
        channel = new FileInputStream(file).getChannel();
        dbf = DbfFile.read(channel);
        channel.close();
        assertEquals(Integer.valueOf(8), dbf.records[1].getValeur(0));
        assertEquals(Double.valueOf(3.5), dbf.records[1].getValeur(1));
    }

    @Test
    public void validShapefileRefusesDamagedFiles() throws Exception {
        File shp = new File(dir, "points.shp");
        writeShapefile(shp, ShapeType.POINT, points());
        writeDbf(new File(dir, "points.dbf"), new String[] {"a", "b", "c"}, new boolean[3]);
        convert(shp);
        File out = new File(dir, "out/out.shp");
        assertTrue(ValidShapefile.isShapefileValid(out));
        RandomAccessFile damaged = new RandomAccessFile(out, "rw");
        // RandomAccessFile writes a big-endian int at offset 0, replacing the shapefile file code
        // 9994 with 9995, so only the .shp check fails.
        damaged.writeInt(9995);
        damaged.close();
        assertFalse(ValidShapefile.isShapefileValid(out));
        assertTrue(ValidShapefile.isShxValid(new File(dir, "out/out.shx")));
        assertFalse(ValidShapefile.valid3Files(out.getPath()));
        // a record longer than the file says
        damaged = new RandomAccessFile(new File(dir, "out/out.shx"), "rw");
        // 110 bytes keep the 100-byte header, one 8-byte entry and 2 bytes of the second entry,
        // while the header still declares three records.
        damaged.setLength(110);
        damaged.close();
        assertFalse(ValidShapefile.isShxValid(new File(dir, "out/out.shx")));
    }

    @Test
    public void dbfDeletedRecordAndDateReadBack() throws Exception {
        File file = new File(dir, "t.dbf");
        writeDbf(file, new String[] {"un", "deux", "trois"}, new boolean[] {false, true, false});
        FileChannel channel = new FileInputStream(file).getChannel();
        DbfFile dbf = DbfFile.read(channel);
        channel.close();
        // The date is read back as day/month/year without zero padding.
        assertEquals("17/5/2030", dbf.getHeader().getDate());
        String[] values = {"un", "deux", "trois"};
        byte[] flags = {' ', '*', ' '};
        for (int i = 0; i < 3; i++) {
            assertEquals(values[i], dbf.records[i].getValueAsString(0).trim());
            assertEquals(flags[i], dbf.records[i].valid);
        }
        channel = new FileInputStream(file).getChannel();
        // A second pass on a fresh channel reads the header and then the records one at a time,
        // and must match the whole-file read, deleted flag included.
        DbfHeader header = DbfFile.readHeader(channel);
        for (int i = 0; i < 3; i++) {
            FieldsRecord record = DbfFile.readNext(channel, header);
            assertEquals(values[i], record.getValueAsString(0).trim());
            assertEquals(flags[i], record.valid);
        }
        channel.close();
        final List messages = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {messages.add(record.getMessage());}
            public void flush() {}
            public void close() {}
        };
        // A handler is attached to the validator's logger to capture its messages. It is removed
        // in finally, so later tests are not affected even if the assertion fails.
        ValidShapefile.log.addHandler(handler);
        try {
            assertTrue(ValidShapefile.isDbfValid(file));
        } finally {
            ValidShapefile.log.removeHandler(handler);
        }
        // The year, month and day logged while validating must match the ones written by writeDbf.
        assertTrue(messages.contains("Annee 2030") && messages.contains("Mois 5") && messages.contains("Jour 17"), messages.toString());
    }
}
