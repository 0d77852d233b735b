/*
 * Converts MIF/MID files from RGF93 degrees to Lambert-93 with MMTransform and compares the whole
 * written file. The input holds one object of each kind the test lists, so each kind of coordinate
 * line is read. The second test checks that Latin-1 text in the header and the data comes out as
 * it went in. The filter comes from ShapefileTest.filter, built from two system description files.
 */
package fr.solrenor.geodesy.formats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solrenor.formats.shapefile.ShapefileTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MMTransformTest {

    @TempDir
    File dir;

    /**
     * A is the Lambert-93 origin and maps to the false easting and northing. B and C are points
     * also used in ProjectionTest and JTransfoCoordTest.
     */
    static final String A = "3 46.5", B = "6.6668420584 42.8367748656", C = "2.3521999630 48.8566000050";
    /**
     * Expected projected pairs, written with three decimals.
     */
    static final String A93 = "700000.000 6600000.000", B93 = "1000000.000 6200000.000", C93 = "652469.020 6862035.260";

    static String lines(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) sb.append(lines[i]).append("\n");
        return sb.toString();
    }

    @Test
    public void everyObjectConvertedToLambert93() throws Exception {
        File mif = new File(dir, "objects.mif");
        // The blank line after Data and the indented counts test how loosely the reader parses.
        // Roundrect's 0.5 and Arc's two angles are not coordinates.
        Files.write(mif.toPath(), lines(new String[] {
            "Version 300", "Charset \"WindowsLatin1\"", "Delimiter \",\"", "CoordSys Earth Projection 1, 104",
            "Columns 1", "  Name Char(10)", "Data", "",
            "Point " + A, "Line " + A + " " + B,
            "Pline 3", A, B, C,
            "Pline Multiple 2", "  2", A, B, "  1", C,
            "Region 1", "  3", A, B, C, "    Center " + B,
            "Arc " + A + " " + B + " 0 90",
            "Text", "  \"Paris\"", "  " + A + " " + B,
            "Rect " + A + " " + B, "Roundrect " + A + " " + B, "  0.5", "Ellipse " + A + " " + B,
            "Multipoint 3", A + " " + B + " " + C}).getBytes("UTF-8"));
        Files.write(new File(dir, "objects.mid").toPath(), "\"a\"\n".getBytes("UTF-8"));
        File dest = new File(dir, "out/objects.mif");
        int[] result = new MMTransform().transform(mif, ShapefileTest.filter("RGF93_deg.xml", "RGF93_Lambert-93.xml"), dest, 3);
        assertArrayEquals(new int[] {26, 0}, result);
        List out = Files.readAllLines(dest.toPath());
        // In the expected output, CoordSys is rewritten for Lambert-93 and the blank line after
        // Data is gone. Single-line keywords come out in capitals, "Pline 3" is split over two
        // lines, and Text's pair loses its indent.
        assertEquals(lines(new String[] {
            "Version 300", "Charset \"WindowsLatin1\"", "Delimiter \",\"",
            "CoordSys Earth Projection 3, 104, \"m\", 3.000000000000, 46.500000000000, 44.000000000000, 49.000000000000, "
                + "700000.000000000000, 6600000.000000000000 Bounds (-10000000.000000, -10000000.000000)(10000000.000000, 10000000.000000)",
            "Columns 1", "  Name Char(10)", "Data",
            "POINT " + A93, "LINE " + A93 + " " + B93,
            "Pline", "3", A93, B93, C93,
            "Pline Multiple 2", "  2", A93, B93, "  1", C93,
            "Region 1", "  3", A93, B93, C93, "    CENTER " + B93,
            "ARC " + A93 + " " + B93 + " 0 90",
            "Text", "  \"Paris\"", A93 + " " + B93,
            "RECT " + A93 + " " + B93, "ROUNDRECT " + A93 + " " + B93, "  0.5", "ELLIPSE " + A93 + " " + B93,
            "Multipoint 3", A93 + " " + B93 + " " + C93}), lines((String[])out.toArray(new String[0])));
        // The .mid is copied to the destination directory unchanged.
        assertEquals("\"a\"\n", new String(Files.readAllBytes(new File(dir, "out/objects.mid").toPath()), "UTF-8"));
    }

    @Test
    public void latin1TextWrittenAsRead() throws Exception {
        File mif = new File(dir, "latin1.mif");
        // Written as ISO-8859-1, where é and É are single bytes that the writer must not alter.
        Files.write(mif.toPath(), lines(new String[] {"Version 300", "Charset \"WindowsLatin1\"", "Columns 1", "  Libellé Char(10)", "Data",
            "Text", "  \"Évry\"", "  " + A + " " + B}).getBytes("ISO-8859-1"));
        File dest = new File(dir, "out/latin1.mif");
        new MMTransform().transform(mif, ShapefileTest.filter("RGF93_deg.xml", "RGF93_Lambert-93.xml"), dest, 3);
        String out = new String(Files.readAllBytes(dest.toPath()), "ISO-8859-1");
        assertTrue(out.contains("  Libellé Char(10)") && out.contains("  \"Évry\""), out);
    }
}
