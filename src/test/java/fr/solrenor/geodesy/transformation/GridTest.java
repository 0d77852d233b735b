/*
 * Reads the same 2 by 3 correction grid from each tested format: blegg text, ign zipped text in
 * two layouts, and plain txt. For each, it checks the values and the bilinear interpolation, then
 * writes grids back and rereads them. The last test shows a datum change adding a geoid height.
 * assertGrid holds the shared expectations, and read() chooses the parser by format name.
 */
package fr.solrenor.geodesy.transformation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fr.solrenor.geodesy.Datum;
import fr.solrenor.geodesy.GeodeticDatum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GridTest {

    // 3 columns from 1 to 3 degrees, 2 lines from 44 down to 43 degrees
    static final float[][] VALUES = {{1.5f, 2.25f, 3f}, {4f, 5.5f, 6.125f}};

    /**
     * Width and height are full extents, not node spacings: three columns over 2 degrees give
     * steps of 1 degree.
     */
    static final String BLEGG = "Format  : ASCII\r\nLines   : 2\r\nColumns : 3\r\nx0      : 1.0\r\ny0      : 44.0\r\n"
        + "Grid width (positive = eastward)  : 2.0\r\nGrid height (positive = downward) : 1.0\r\n"
        + "1.500\t2.250\t3.000\r\n4.000\t5.500\t6.125\r\n";

    static GeographicGrid read(byte[] bytes, String format) throws Exception {
        return GeographicGrid.createFromStream(new ByteArrayInputStream(bytes), format);
    }

    /**
     * The ign reader is given its text inside a zip with a single entry.
     */
    static byte[] zip(String text) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        zos.putNextEntry(new ZipEntry("grid.txt"));
        zos.write(text.getBytes("US-ASCII"));
        zos.close();
        return bos.toByteArray();
    }

    static void assertGrid(GeographicGrid grid) throws Exception {
        assertEquals(2, grid.getNbl());
        assertEquals(3, grid.getNbc());
        for (int i = 0; i < 2; i++) assertArrayEquals(VALUES[i], grid.getValues()[i]);
        // At a node, interpolation returns that node's value. At (1.5, 43.5) the four nodes weigh
        // equally: (1.5 + 2.25 + 4 + 5.5) / 4 = 3.3125.
        assertEquals(1.5f, grid.bilinearInterpolation(1, 44), 1e-6);
        assertEquals(6.125f, grid.bilinearInterpolation(3, 43), 1e-6);
        // middle of the first mesh: mean of 1.5, 2.25, 4 and 5.5
        assertEquals(3.3125f, grid.bilinearInterpolation(1.5, 43.5), 1e-6);
    }

    @Test
    public void bleggWrittenAndReadBack() throws Exception {
        GeographicGrid grid = read(BLEGG.getBytes("US-ASCII"), "blegg");
        assertGrid(grid);
        assertEquals(1000, grid.getScale());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        grid.write(bos);
        assertGrid(read(bos.toByteArray(), "blegg"));
        // 0.5 lies west of the first column at 1.0, so the point is outside the grid.
        assertThrows(NotInGridException.class, () -> grid.bilinearInterpolation(0.5, 43.5));
    }

    @Test
    public void bleggOtherFormatRefused() {
        // A header format other than ASCII must make reading fail with an exception.
        assertThrows(Exception.class, () -> read(BLEGG.replace("ASCII", "BINARY").getBytes("US-ASCII"), "blegg"));
    }

    @Test
    public void ignByRowsFromNorth() throws Exception {
        // The values run across line breaks, three, then two, then one per line. Only their order
        // counts, row by row from the north.
        assertGrid(read(zip("1.0 3.0 43.0 44.0 1.0 1.0 2 0 1 0 0. test grid\n1.500 2.250 3.000\n4.000 5.500\n6.125\n"), "ign"));
    }

    @Test
    public void ignByColumnsFromSouthWithCoordinatesAndPrecision() throws Exception {
        // Each record is longitude, latitude, value and a precision (99) that does not end up
        // among the values. Columns run west to east and, inside each column, latitude goes from
        // 43 up to 44.
        assertGrid(read(zip("1.0 3.0 43.0 44.0 1.0 1.0 1 1 1 1 0. test grid\n"
            + "1 43 4.000 99 1 44 1.500 99\n2 43 5.500 99 2 44 2.250 99\n3 43 6.125 99 3 44 3.000 99\n"), "ign"));
    }

    @Test
    public void textReadToItsEndAndLargeValuesWrittenBack() throws Exception {
        String text = "#Lines=2\r\n#Columns=3\r\n#X0=1.0\r\n#Y0=44.0\r\n#Width=2.0\r\n#Height=1.0\r\n"
            + "1.500\t2.250\t3.000\r\n4.000\t5.500\t6.125\r\n";
        // a stream that has only its first part available at once
        byte[] bytes = text.getBytes("US-ASCII");
        // The first part ends after 50 bytes, inside the header, so the reader has to go on into
        // the second part to get every line.
        GeographicGrid grid = new TextGeographicGrid(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 50),
            new ByteArrayInputStream(bytes, 50, bytes.length - 50)), false);
        assertGrid(grid);
        // 1234.5 is wider than the other values, and both the txt writer and the blegg writer must
        // keep it intact.
        grid.getValues()[1][2] = 1234.5f;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        TextGeographicGrid.write(grid, bos);
        assertEquals(1234.5f, read(bos.toByteArray(), "txt").getValues()[1][2]);
        bos = new ByteArrayOutputStream();
        grid.write(bos);
        assertEquals(1234.5f, read(bos.toByteArray(), "blegg").getValues()[1][2]);
    }

    @Test
    public void geoidOfDatum2CorrectsTheTransformedHeight(@TempDir File dir) throws Exception {
        // Registers the two datums so the change can find them by their ids, 6326 and 6258.
        Datum.addDatum(GeodeticDatum.WGS84);
        Datum.addDatum(GeodeticDatum.ETRS89);
        // a geoid of 50 m over France
        Files.write(new File(dir, "geoid-test.txt").toPath(),
            "#Lines=2\n#Columns=2\n#X0=-5.0\n#Y0=52.0\n#Width=15.0\n#Height=12.0\n50.0 50.0\n50.0 50.0\n".getBytes("US-ASCII"));
        // Reference: the same 100 m Tz translation, without any vertical datum or geoid.
        DatumChange translation = new DatumChange();
        translation.setGeodeticDatum1(6326);
        translation.setGeodeticDatum2(6258);
        translation.setTz(100);
        // vertical datums 0: each is its geodetic datum, so they differ
        DatumChange geoid = new DatumChange();
        geoid.setGeodeticDatum1(6326);
        geoid.setGeodeticDatum2(6258);
        geoid.setVerticalDatum1(0);
        geoid.setVerticalDatum2(0);
        geoid.setTz(100);
        // Given with a trailing separator, ahead of the file name set below.
        geoid.setPath(dir.getPath() + File.separator);
        geoid.setGeoid2Format("txt");
        geoid.setGeoid2File("geoid-test.txt");
        // The grid spans -5 to 10 E and 40 to 52 N, so (2.35, 48.85) falls inside and gets the 50
        // m geoid height.
        double[] point = {Math.toRadians(2.35), Math.toRadians(48.85), 10};
        double[] expected = translation.transform(point);
        expected[2] += 50;
        assertArrayEquals(expected, geoid.transform(point), 1e-3);
    }
}
