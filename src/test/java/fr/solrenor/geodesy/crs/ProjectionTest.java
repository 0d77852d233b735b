/*
 * Checks the projected systems against fixed coordinates in both directions, the passage through
 * geocentric coordinates, and how geodetic datums compare. Projections take and give standard
 * geographic coordinates in radians, so expected degrees go through Math.toRadians on the way in
 * and degrees() on the way out. MM bounds results in metres and DEG bounds results in degrees.
 * newLambert93() and newUtm() build systems that several tests reuse.
 */
package fr.solrenor.geodesy.crs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.solrenor.geodesy.Axis;
import fr.solrenor.geodesy.Ellipsoid;
import fr.solrenor.geodesy.GeodeticDatum;
import fr.solrenor.geodesy.PrimeMeridian;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class ProjectionTest {

    /**
     * Tolerance for projected coordinates, in metres: 1 mm.
     */
    static final double MM = 1e-3;
    // 1e-10 degree is about 0.01 mm on the ground
    static final double DEG = 1e-9;

    /**
     * Turns the first two values, longitude and latitude in radians, into degrees. Any third value
     * is dropped.
     */
    static double[] degrees(double[] radians) {
        return new double[] {Math.toDegrees(radians[0]), Math.toDegrees(radians[1])};
    }

    /** RGF93 / Lambert-93 */
    static LambertConformalConicSecant_CRS newLambert93() {
        // Lambert-93: origin at 3 E, 46.5 N, standard parallels 44 and 49, false easting 700000
        // and false northing 6600000, on an RGF93 datum with the GRS80 ellipsoid.
        LambertConformalConicSecant_CRS crs = new LambertConformalConicSecant_CRS();
        crs.setGeodeticDatum(new GeodeticDatum(6171, "RGF93", "RGF93", Ellipsoid.GRS80, PrimeMeridian.GREENWICH));
        crs.setLat0_deg(46.5);
        crs.setLon0_deg(3);
        crs.setLat1_deg(44);
        crs.setLat2_deg(49);
        crs.setX0(700000);
        crs.setY0(6600000);
        return crs;
    }

    /** A northern WGS 84 UTM zone, given its central meridian, as CoordinateReferenceSystem/ gives them */
    static TransverseMercator_CRS newUtm(double lon0_deg) {
        // Scale 0.9996 on the central meridian, false easting 500000 and no false northing, as for
        // northern zones.
        TransverseMercator_CRS crs = new TransverseMercator_CRS();
        crs.setGeodeticDatum(GeodeticDatum.WGS84);
        crs.setLon0_deg(lon0_deg);
        crs.setLat0(0);
        crs.setK0(0.9996);
        crs.setX0(500000);
        crs.setY0(0);
        return crs;
    }

    @Test
    public void lambert93() {
        LambertConformalConicSecant_CRS crs = newLambert93();
        assertEquals(2, crs.getDimension());
        // Inverse, then forward. (1000000, 6200000) lies 300 km east and 400 km south of the false
        // origin, and must come back to metres within 1 mm.
        assertArrayEquals(new double[] {6.6668420584, 42.8367748656}, degrees(crs.toStandardGeographicCoordinates(new double[] {1000000, 6200000})), DEG);
        assertArrayEquals(new double[] {1000000, 6200000}, crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(6.6668420584), Math.toRadians(42.8367748656)}), MM);
    }

    @Test
    public void utm() {
        // No central meridian is set. An easting below 500000 at 2.35 degrees east matches a
        // meridian at 3 degrees, and newUtm(3) yields the same pair in
        // transverseMercatorKeepsItsCentralMeridian.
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
        // International 1924 ellipsoid (semi-major axis 6378388 m, inverse flattening 297), scale
        // 1, false origin at (160000, 50000).
        GaussLaborde_CRS crs = new GaussLaborde_CRS();
        crs.setGeodeticDatum(new GeodeticDatum(6626, "Piton des Neiges", "Piton des Neiges",
            new Ellipsoid(7022, "International 1924", "6378388.0", Ellipsoid.INVERSE_FLATTENING, "297.0"), PrimeMeridian.GREENWICH));
        crs.setLat0_deg(-21.116666667);
        crs.setLon0_deg(55.533333333);
        crs.setK0(1);
        crs.setX0(160000);
        crs.setY0(50000);
        // Two points, one north-east and one south-west of the false origin, each checked in both
        // directions.
        assertArrayEquals(new double[] {55.7256056423, -20.9359211876}, degrees(crs.toStandardGeographicCoordinates(new double[] {180000, 70000})), DEG);
        assertArrayEquals(new double[] {55.4370227254, -21.2069563489}, degrees(crs.toStandardGeographicCoordinates(new double[] {150000, 40000})), DEG);
        assertArrayEquals(new double[] {180000, 70000}, crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(55.7256056423), Math.toRadians(-20.9359211876)}), MM);
        assertArrayEquals(new double[] {150000, 40000}, crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(55.4370227254), Math.toRadians(-21.2069563489)}), MM);
    }

    @Test
    public void projectedAndGeographicToAndFromGeocentric() {
        LambertConformalConicSecant_CRS lambert = newLambert93();
        // easting, northing and a height of 100 m: the point 100 m above the projected one
        Geographic_CRS geographic3D = new Geographic_CRS(0, "3D", null, lambert.getGeodeticDatum(), new Axis[] {Axis.LONGITUDE, Axis.LATITUDE, Axis.HEIGHT});
        // The projection's inverse gives the longitude and latitude that are paired with the 100 m
        // height for the 3D geographic system.
        double[] lonLat = lambert.toStandardGeographicCoordinates(new double[] {1000000, 6200000});
        assertArrayEquals(geographic3D.toStandardGeocentricCoordinates(new double[] {lonLat[0], lonLat[1], 100}),
            lambert.toStandardGeocentricCoordinates(new double[] {1000000, 6200000, 100}), MM);
        // a 2D geographic system gives back longitude and latitude only
        double[] xyz = Geographic_CRS.DEFAULT.toStandardGeocentricCoordinates(new double[] {117.5, 30});
        // DEFAULT takes and returns 117.5 and 30 with no radian conversion, and as a 2D system it
        // returns two values.
        assertArrayEquals(new double[] {117.5, 30}, Geographic_CRS.DEFAULT.fromStandardGeocentricCoordinates(xyz), DEG);
        // beyond 90 degrees of longitude X is negative
        TransverseMercator_CRS utm50 = newUtm(117);
        // At 117.5 degrees, X is negative and Y positive, so an arctangent of Y/X alone would give
        // -62.5 degrees. Matching the direct UTM result shows that the longitude keeps its
        // quadrant.
        assertArrayEquals(utm50.fromStandardGeographicCoordinates(new double[] {Math.toRadians(117.5), Math.toRadians(30)}),
            utm50.fromStandardGeocentricCoordinates(xyz), MM);
    }

    @Test
    public void transverseMercatorKeepsItsCentralMeridian() {
        TransverseMercator_CRS crs = newUtm(3);
        // 6.5 degrees east lies in zone 32, but stays in zone 31 east of its meridian
        double[] xy = crs.fromStandardGeographicCoordinates(new double[] {Math.toRadians(6.5), Math.toRadians(-45)});
        // At 45 degrees south the northing is negative, because newUtm sets no false northing.
        assertTrue(xy[0] > 500000 && xy[1] < 0, xy[0] + " " + xy[1]);
        assertArrayEquals(new double[] {2.35, 48.85}, degrees(crs.toStandardGeographicCoordinates(new double[] {452314.8912, 5410984.8876})), DEG);
    }

    @Test
    public void datumsEqualByIdOrNameHashAlike() {
        // contains() finds an element through its hash code first, so hashing has to agree with
        // both ways of being equal.
        HashSet datums = new HashSet();
        datums.add(new GeodeticDatum(6171, "RGF93", "RGF93", Ellipsoid.GRS80, PrimeMeridian.GREENWICH));
        // Same id 6171 but a different long name: the datums are equal.
        assertTrue(datums.contains(new GeodeticDatum(6171, "RGF93", "Réseau géodésique français 1993", Ellipsoid.GRS80, PrimeMeridian.GREENWICH)));
        // Id 0 with the same short name: the datums are equal by name.
        assertTrue(datums.contains(new GeodeticDatum(0, "RGF93", "RGF93", Ellipsoid.GRS80, PrimeMeridian.GREENWICH)));
        // Both the id and the name differ, so the datum is not found.
        assertFalse(datums.contains(new GeodeticDatum(6326, "WGS 84", "WGS 84", Ellipsoid.WGS84, PrimeMeridian.GREENWICH)));
    }
}
