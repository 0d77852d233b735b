package fr.solrenor.geodesy.crs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.solrenor.geodesy.Ellipsoid;
import fr.solrenor.geodesy.GeodeticDatum;
import fr.solrenor.geodesy.PrimeMeridian;

import org.junit.jupiter.api.Test;

public class ProjectionTest {

    static final double MM = 1e-3;
    // 1e-10 degree is about 0.01 mm on the ground
    static final double DEG = 1e-9;

    static double[] degrees(double[] radians) {
        return new double[] {Math.toDegrees(radians[0]), Math.toDegrees(radians[1])};
    }

    @Test
    public void lambert93() {
        LambertConformalConicSecant_CRS crs = new LambertConformalConicSecant_CRS();
        crs.setGeodeticDatum(new GeodeticDatum(6171, "RGF93", "RGF93", Ellipsoid.GRS80, PrimeMeridian.GREENWICH));
        crs.setLat0_deg(46.5);
        crs.setLon0_deg(3);
        crs.setLat1_deg(44);
        crs.setLat2_deg(49);
        crs.setX0(700000);
        crs.setY0(6600000);
        assertEquals(2, crs.getDimension());
        assertArrayEquals(new double[] {6.6668420584, 42.8367748656}, degrees(crs.toStandardGeographicCoordinates(new double[] {1000000, 6200000})), DEG);
        assertArrayEquals(new double[] {1000000, 6200000}, crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(6.6668420584), Math.toRadians(42.8367748656)}), MM);
    }

    @Test
    public void utm() {
        TransverseMercator_CRS crs = new TransverseMercator_CRS();
        crs.setGeodeticDatum(GeodeticDatum.WGS84);
        crs.setLat0(0);
        crs.setK0(0.9996);
        crs.setX0(500000);
        crs.setY0(0);
        double[] xy = crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(2.35), Math.toRadians(48.85)});
        assertArrayEquals(new double[] {452314.8912, 5410984.8876}, xy, MM);
        assertArrayEquals(new double[] {2.35, 48.85}, degrees(crs.toStandardGeographicCoordinates(xy)), DEG);
    }

    @Test
    public void gaussLaborde() {
        GaussLaborde_CRS crs = new GaussLaborde_CRS();
        crs.setGeodeticDatum(new GeodeticDatum(6626, "Piton des Neiges", "Piton des Neiges",
            new Ellipsoid(7022, "International 1924", "6378388.0", Ellipsoid.INVERSE_FLATTENING, "297.0"), PrimeMeridian.GREENWICH));
        crs.setLat0_deg(-21.116666667);
        crs.setLon0_deg(55.533333333);
        crs.setK0(1);
        crs.setX0(160000);
        crs.setY0(50000);
        assertArrayEquals(new double[] {55.7256056423, -20.9359211876}, degrees(crs.toStandardGeographicCoordinates(new double[] {180000, 70000})), DEG);
        assertArrayEquals(new double[] {55.4370227254, -21.2069563489}, degrees(crs.toStandardGeographicCoordinates(new double[] {150000, 40000})), DEG);
        assertArrayEquals(new double[] {180000, 70000}, crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(55.7256056423), Math.toRadians(-20.9359211876)}), MM);
        assertArrayEquals(new double[] {150000, 40000}, crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(55.4370227254), Math.toRadians(-21.2069563489)}), MM);
    }
}
