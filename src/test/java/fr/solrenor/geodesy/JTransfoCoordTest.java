/*
 * Drives the coordinate conversion window, built the way main() builds it, through its widget
 * methods. It checks the lists of systems, point conversions, the sizing of the file panel, the
 * info and help windows, batch file conversion and the gaps a sample run logs. One window is
 * opened before all tests and disposed after them, so combobox choices and the static progress
 * value carry from one test to the next. The helpers select() and convert() pick systems by their
 * shown names, type the input axes and read back the two result fields.
 */
package fr.solrenor.geodesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.solrenor.formats.shapefile.ShapeType;
import fr.solrenor.formats.shapefile.ShapefileTest;
import fr.solrenor.util.FileUtil;
import fr.solrenor.util.StringUtil;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thinlet.FrameLauncher;

/**
 * The window as main() builds it from the shipped files; needs a display (xvfb-run).
 */
public class JTransfoCoordTest {

    static JTransfoCoord window;

    /** Starts the program as its main() does and returns the window's content. */
    static JTransfoCoord start() {
        // main() returns nothing, so the window it builds is looked up among all frames
        // afterwards.
        JTransfoCoord.main(new String[0]);
        Frame[] frames = Frame.getFrames();
        // The last frame is taken to be the one main() has just made, and that frame's first
        // component is the window's content, hence the two casts.
        return (JTransfoCoord)((FrameLauncher)frames[frames.length - 1]).getComponent(0);
    }

    @BeforeAll
    static void open() {
        window = start();
    }

    @AfterAll
    static void close() {
        ((Frame)window.getParent()).dispose();
    }

    /**
     * Number of entries the named combobox holds at this moment, found through the window's own
     * find and getItems.
     */
    static int count(String combobox) {
        return window.getItems(window.find(combobox)).length;
    }

    /**
     * Selects by the shown text, so a renamed or missing system fails the test with its name
     * instead of leaving the old choice in place.
     */
    static void select(String combobox, String crsName) {
        Object combo = window.find(combobox);
        Object[] items = window.getItems(combo);
        for (int i = 0; i < items.length; i++) {
            if (crsName.equals(window.getString(items[i], "text"))) {
                // After the index is set, changeCrs1 or changeCrs2 is called by hand so the window
                // runs what depends on the choice, just as it would after a user's pick.
                window.setInteger(combo, "selected", i);
                if (combobox.equals("crs1")) window.changeCrs1(); else window.changeCrs2();
                return;
            }
        }
        fail(crsName + " is not offered in " + combobox);
    }

    /** Types the values of a point, converts it from crs1 to crs2 and returns the shown result. */
    static String[] convert(String crs1, String crs2, String[] values) {
        // crs1 is picked first, because picking it rebuilds the list that crs2 is chosen from.
        select("crs1", crs1);
        select("crs2", crs2);
        // Fills value_axe_ini_1, _2 and so on, one field per given value, so a 3D source takes
        // three values. Fields past the given count keep their previous text.
        for (int i = 0; i < values.length; i++) window.setString(window.find("value_axe_ini_" + (i + 1)), "text", values[i]);
        window.convertir();
        // Only the first two result fields are read, so a third axis of the target is never
        // checked here.
        return new String[] {window.getString(window.find("value_axe_fin_1"), "text"), window.getString(window.find("value_axe_fin_2"), "text")};
    }

    /**
     * The shown texts are parsed as plain doubles, so a DMS result has to be turned into degrees
     * before it can be checked this way.
     */
    static void assertPoint(double x, double y, String[] shown, double tolerance) {
        assertEquals(x, Double.parseDouble(shown[0]), tolerance, "first axis");
        assertEquals(y, Double.parseDouble(shown[1]), tolerance, "second axis");
    }

    @Test
    public void listsFillAndFilterNarrowsThem() {
        // every geodetic CRS of CoordinateReferenceSystem/, not the vertical one
        assertEquals(12, count("crs1"));
        // filter() reads the field's text and narrows crs1's list. Emptying the text and filtering
        // again must bring back all 12 entries.
        window.setString(window.find("filter"), "text", "utm");
        window.filter();
        assertEquals(2, count("crs1"));
        window.setString(window.find("filter"), "text", "");
        window.filter();
        assertEquals(12, count("crs1"));
    }

    @Test
    public void targetsAreThoseReachable() {
        // The choice of crs1 decides what crs2 offers: only the systems that a known conversion
        // reaches.
        select("crs1", "Piton des Neiges / Gauss-Laborde Reunion");
        // itself, its datum in degrees, and both RGR92 systems through the 7 parameters
        assertEquals(4, count("crs2"));
        select("crs1", "RGF93 (deg)");
        // RGF93 and WGS 84 (identity), NTF (grids); not the 3D one
        assertEquals(7, count("crs2"));
    }

    @Test
    public void windowFitsTheFilePanel() throws Exception {
        // The frame, not the window, is what gets resized when the file panel is shown or hidden.
        Frame frame = (Frame)window.getParent();
        // X applies a new size late: wait for it after each call
        Robot robot = new Robot();
        // The first toggle opens the file panel; after it, the window is expected to be at its
        // preferred height.
        window.fileMenuVisibility();
        robot.waitForIdle();
        int open = frame.getHeight();
        assertEquals(window.getPreferredSize().height, window.getHeight());
        // The second toggle closes the panel, and the frame must shrink below the height it had
        // while the panel was open.
        window.fileMenuVisibility();
        robot.waitForIdle();
        assertTrue(frame.getHeight() < open, open + " -> " + frame.getHeight());
    }

    @Test
    public void gridsNtfToRgf93() {
        // Converts each way between the two projected systems. The 0.1 m tolerance allows for the
        // grid step, and the return trip must land back on the first input.
        assertPoint(649398.8717, 6633524.1914, convert("NTF (Paris) / Lambert II etendu", "RGF93 / Lambert-93", new String[] {"600000", "2200000"}), 0.1);
        assertPoint(600000, 2200000, convert("RGF93 / Lambert-93", "NTF (Paris) / Lambert II etendu", new String[] {"649398.8717", "6633524.1914"}), 0.1);
    }

    @Test
    public void translationNtfToWgs84() {
        // 1e-8 degree is about 1.1 mm on the ground (1e-8 × 111 km), which matches the 1e-3 m
        // tolerance on the way back.
        assertPoint(2.3365336084, 46.7999487811, convert("NTF (Paris) / Lambert II etendu", "WGS 84 (deg)", new String[] {"600000", "2200000"}), 1e-8);
        assertPoint(600000, 2200000, convert("WGS 84 (deg)", "NTF (Paris) / Lambert II etendu", new String[] {"2.3365336084", "46.7999487811"}), 1e-3);
    }

    @Test
    public void sevenParametersGaussLabordeToRgr92() {
        // A tolerance of 2e-6 degree is about 0.2 m of latitude (2e-6 × 111 km).
        assertPoint(55.7197366454, -20.9483050195, convert("Piton des Neiges / Gauss-Laborde Reunion", "RGR92 (deg)", new String[] {"180000", "70000"}), 2e-6);
    }

    @Test
    public void sameDatumLambert93ToRgf93() {
        // Both systems share RGF93, so the expected degrees are the Lambert-93 inverse of the
        // input, held to 1e-8 degree.
        assertPoint(2.3521999630, 48.8566000050, convert("RGF93 / Lambert-93", "RGF93 (deg)", new String[] {"652469.02", "6862035.26"}), 1e-8);
    }

    @Test
    public void dmsShownAndRead() {
        String[] shown = convert("WGS 84 / UTM 31N", "WGS 84 (dms)", new String[] {"452314.8912", "5410984.8876"});
        assertTrue(shown[0].endsWith("E") && shown[1].endsWith("N"), shown[0] + " " + shown[1]);
        // StringUtil.DMSH2DD turns a shown DMS text back into decimal degrees. Passing at 1e-8
        // means the shown seconds keep about a millimetre of precision.
        assertEquals(2.35, StringUtil.DMSH2DD(shown[0]), 1e-8);
        assertEquals(48.85, StringUtil.DMSH2DD(shown[1]), 1e-8);
        // The shown DMS texts are fed back as input, so the window must be able to read what it
        // writes.
        assertPoint(452314.8912, 5410984.8876, convert("WGS 84 (dms)", "WGS 84 / UTM 31N", shown), 1e-3);
        // West and south give negative degrees: 48°51' S is -(48 + 51/60) = -48.85, and the
        // seconds may be left out.
        assertPoint(-2.35, -48.85, convert("WGS 84 (dms)", "WGS 84 (deg)", new String[] {"2°21'0\" W", "48°51' S"}), 1e-8);
        // Leading spaces before the degrees are accepted as well.
        assertPoint(2.35, 48.85, convert("WGS 84 (dms)", "WGS 84 (deg)", new String[] {" 2°21'0\" E", " 48°51' N"}), 1e-8);
    }

    @Test
    public void threeDimensionsToTwo() {
        // The third value, a height of 100 m, goes into the third input field. It has no place in
        // the 2D target, whose longitude and latitude stay unchanged.
        assertPoint(2.35, 48.85, convert("RGF93 3D (deg, h)", "RGF93 (deg)", new String[] {"2.35", "48.85", "100"}), 1e-8);
    }

    @Test
    public void infoAndHelpOpen() throws Exception {
        window.info();
        window.help();
        // The two-second sleep gives both windows time to show before the window list is read.
        Thread.sleep(2000);
        List titles = new ArrayList();
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (!windows[i].isShowing()) continue;
            if (windows[i] instanceof JDialog) {
                // The info dialog's first content component is a JEditorPane, and the first word
                // of its text stands in for a title.
                JEditorPane info = (JEditorPane)((JDialog)windows[i]).getContentPane().getComponent(0);
                titles.add(info.getDocument().getText(0, info.getDocument().getLength()).trim().split("\\s+")[0]);
                windows[i].dispose();
            } else if (windows[i] instanceof JFrame) {
                // The help window is a JFrame and is known by its title. Each window found is
                // disposed so it does not linger into later tests.
                titles.add(((JFrame)windows[i]).getTitle());
                windows[i].dispose();
            }
        }
        assertTrue(titles.contains("JTransfoCoord"), titles.toString());
        assertTrue(titles.contains("JTransfoCoord - Aide / Help"), titles.toString());
    }

    /** Makes dir/source holding sub/points.shp, and an empty dir/target. */
    static File[] sourceWithPointsAndTarget(File dir) throws Exception {
        File source = new File(dir, "source"), target = new File(dir, "target");
        new File(source, "sub").mkdirs();
        target.mkdir();
        // The point shapefile is written with ShapefileTest's helpers, from the same data its own
        // tests use.
        ShapefileTest.writeShapefile(new File(source, "sub/points.shp"), ShapeType.POINT, ShapefileTest.points());
        return new File[] {source, target};
    }

    @Test
    public void transformFilesRebuildsTheSourceTree(@TempDir File dir) throws Exception {
        File[] dirs = sourceWithPointsAndTarget(dir);
        File source = dirs[0], target = dirs[1];
        // A .dbf with three records beside the .shp, a MIF/MID pair and an unrelated text file:
        // the target must receive each of them.
        ShapefileTest.writeDbf(new File(source, "sub/points.dbf"), new String[] {"a", "b", "c"}, new boolean[3]);
        // The MIF point sits at the Lambert-93 false origin (700000, 6600000), so in RGF93 degrees
        // it must come out at the projection's origin, 3 and 46.5.
        Files.write(new File(source, "plan.mif").toPath(), "Version 300\nData\nPoint 700000 6600000\n".getBytes("UTF-8"));
        Files.write(new File(source, "plan.mid").toPath(), "\"a\"\n".getBytes("UTF-8"));
        Files.write(new File(source, "notes.txt").toPath(), "notes".getBytes("UTF-8"));
        // changeDir maps a path under the source to the same relative path under the target.
        assertEquals(new File(target, "sub/points.shp"), FileUtil.changeDir(source, new File(source, "sub/points.shp"), target));
        // a sibling whose name starts with the source's name is not under it
        assertNull(FileUtil.changeDir(source, new File(dir, "source2/points.shp"), target));
        // the source and target directories are read back from the properties file at start
        File file = new File("JTransfoCoord.properties");
        // The shipped properties file in the working directory is kept as bytes so it can be
        // written back unchanged.
        byte[] shipped = Files.readAllBytes(file.toPath());
        JTransfoCoord previous = window;
        try {
            Properties properties = new Properties();
            properties.load(new FileInputStream(file));
            properties.setProperty("SourceDirectory", source.getPath());
            properties.setProperty("DestinationDirectory", target.getPath());
            // The edited file is stored before start() because the new window reads its
            // directories when it starts.
            properties.store(new FileOutputStream(file), null);
            // From here on, window points to the new window, and the remaining tests use it.
            window = start();
        } finally {
            // Restored even if start() fails, so later runs read the shipped settings. The old
            // window is disposed because it has been replaced.
            Files.write(file.toPath(), shipped);
            ((Frame)previous.getParent()).dispose();
        }
        select("crs1", "RGF93 / Lambert-93");
        select("crs2", "RGF93 (deg)");
        // transformFiles() returns before the work ends. JTransfoCoord.percent is polled every 200
        // ms for up to 20 s until it reads -1.
        window.transformFiles();
        for (int i = 0; i < 100 && JTransfoCoord.percent != -1; i++) Thread.sleep(200);
        assertEquals(-1, JTransfoCoord.percent);
        // The .shx, .prj, .dbf, .mid and the unrelated .txt are expected beside the converted
        // files, at the same relative paths.
        String[] made = {"sub/points.shp", "sub/points.shx", "sub/points.prj", "sub/points.dbf", "plan.mif", "plan.mid", "notes.txt"};
        for (int i = 0; i < made.length; i++) assertTrue(new File(target, made[i]).isFile(), made[i]);
        // The converted point is written with three decimals and with its keyword in capitals.
        assertTrue(Files.readAllLines(new File(target, "plan.mif").toPath()).contains("POINT 3.000 46.500"));
        assertTrue(window.getString(window.find("fileNumberLabel"), "text").endsWith("(3 / 3)"));
    }

    @Test
    public void failedFileConversionShownAndProgressEnded(@TempDir File dir) throws Exception {
        File[] dirs = sourceWithPointsAndTarget(dir);
        File source = dirs[0], target = dirs[1];
        // a file stands where the target's sub-directory should be made, so the .shp cannot be written
        Files.write(new File(target, "sub").toPath(), new byte[0]);
        // The fields are set directly rather than through the properties file. sourceFiles holds
        // paths relative to sourceDir.
        window.sourceDir = source;
        window.sourceFiles = new ArrayList(Arrays.asList(new String[] {"sub/points.shp"}));
        window.targetDir = target;
        select("crs1", "RGF93 / Lambert-93");
        select("crs2", "RGF93 (deg)");
        window.transformFiles();
        JDialog error = null;
        // Polls every 200 ms, for up to 10 s, for a shown JDialog whose content is a JOptionPane,
        // which is how the error message appears.
        for (int i = 0; i < 50 && error == null; i++) {
            Thread.sleep(200);
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j].isShowing() && windows[j] instanceof JDialog
                    && ((JDialog)windows[j]).getContentPane().getComponent(0) instanceof JOptionPane) error = (JDialog)windows[j];
            }
        }
        assertNotNull(error, "the failure is shown");
        error.dispose();
        // Waits for percent to reach -1, then 1.5 s more, so that a progress thread still running
        // after the failure would have time to overwrite it.
        for (int i = 0; i < 50 && JTransfoCoord.percent != -1; i++) Thread.sleep(200);
        // the file's progress thread has ended and no longer writes percent
        Thread.sleep(1500);
        assertEquals(-1, JTransfoCoord.percent);
    }

    @Test
    public void testProgramLogsTheGaps() {
        // Collects the millimetre values from each message of the "geodesy" logger that matches
        // the pattern.
        final List gaps = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                Matcher m = Pattern.compile("référence : ([0-9.]+)mm").matcher(record.getMessage());
                if (m.find()) gaps.add(Double.valueOf(m.group(1)));
            }
            public void flush() {}
            public void close() {}
        };
        // The handler is removed in finally so it does not stay attached to the shared logger
        // after the test.
        Logger.getLogger("geodesy").addHandler(handler);
        try {
            fr.solrenor.geodesy.Test.main(new String[] {"sample/test-points.txt"});
        } finally {
            Logger.getLogger("geodesy").removeHandler(handler);
        }
        // one gap a point of the sample, none past the 0.4 m of the grids
        assertEquals(9, gaps.size());
        // 400 is the 0.4 m of the grids expressed in millimetres, the unit the messages use.
        for (int i = 0; i < gaps.size(); i++) assertTrue(((Double)gaps.get(i)).doubleValue() < 400, gaps.toString());
    }
}
