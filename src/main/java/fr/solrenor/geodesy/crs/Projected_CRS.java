/*
 * Holds the projection-family codes shared by projected reference systems and converts between
 * projected and geocentric coordinates by going through geographic coordinates. Going to
 * geocentric, a subclass's toStandardGeographicCoordinates turns easting and northing into
 * longitude and latitude, and ellipsoid formulas then give X, Y, Z. Coming back, longitude,
 * latitude and height are recovered from X, Y, Z and passed to the subclass's
 * fromStandardGeographicCoordinates. The subclass always works with longitudes relative to the
 * datum's prime meridian, while X and Y use Greenwich-based longitude. toWKT writes only the
 * opening of a PROJCS block and leaves it for subclasses to finish.
 */
package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Axis;
import fr.solrenor.geodesy.GeodeticDatum;
import fr.solrenor.geodesy.PrimeMeridian;

/**
 * <P>Projected_CRS
 */
public abstract class Projected_CRS extends Geographic_CRS {


  public static final int AZIMUTHAL = 0;
  public static final int CONIC = 1;
  public static final int CYLINDRICAL = 2;
  public static final int MISCELLANEOUS = 3;
  public static final int PSEUDOCONIC = 11;
  public static final int PSEUDOCYLINDRICAL = 21;
  public int getCanevas() { return canevas; }
  public void setCanevas(int canevas) { this.canevas = canevas; }
  protected int canevas;
  
  public static final int CONFORMAL = 0;
  public static final int EQUIVALENT = 1;
  public static final int APHYLACTIC = 2;
  public int getProjectionProperty() { return projectionProperty; }
  public void setProjectionProperty(int projectionProperty) { this.projectionProperty = projectionProperty; }
  protected int projectionProperty;

  public static final int DIRECT = 0;
  public static final int TRANSVERSE = 1;
  public static final int OBLIQUE = 2;
  public int getAspect() { return aspect; }
  public void setAspect(int aspect) { this.aspect = aspect; }
  protected int aspect;

  
  // *********************** //
  // *** Contructeurs *** //
  // *********************** //

  public Projected_CRS() {
    // Gives no datum and an EASTING, NORTHING axis pair; every conversion below reads
    // getGeodeticDatum(), so a datum must be in place before converting.
    super(0, null, null, null, new Axis[] {Axis.EASTING, Axis.NORTHING});
  }
  public Projected_CRS(int idEPSG, String name, String remarks, GeodeticDatum datum, Axis[] axis) {
    super(idEPSG, name, remarks, datum, axis);
  }


  public String getType() { return "Projected"; }
    
  public int getDimension() { return 2; }

  
  // ***********************
  // *** Other methods ***
  // ***********************


  /**
   * projected to geocentric coordinates
   */
  public double[] toStandardGeocentricCoordinates(double[] coordinates) {
    // Only easting and northing are projected; a third value is the height in metres.
    double[] sGeogCoord = toStandardGeographicCoordinates(new double[] {coordinates[0], coordinates[1]});
    // The subclass returns longitude from the datum's prime meridian, and adding its Greenwich
    // longitude gives what the X, Y formulas need; for example, a meridian 0.04 rad east of
    // Greenwich turns a subclass longitude of 0.01 into 0.05.
    double lon = sGeogCoord[0] + getGeodeticDatum().getPrimeMeridian().getGreenwichLongitudeInRadian();
    double lat = sGeogCoord[1];
    // A two-value input is placed on the ellipsoid (height 0); a third value is used as given,
    // without the axis-unit scaling the subclass applies to easting and northing.
    double height = (coordinates.length == 3) ? coordinates[2] : 0;
    double N = getGeodeticDatum().getEllipsoid().grandeNormale(lat);
    double X = (N + height)*Math.cos(lat)*Math.cos(lon);
    double Y = (N + height)*Math.cos(lat)*Math.sin(lon);
    double Z = (N*(1-getGeodeticDatum().getEllipsoid().getSquareExcentricity())+height)*Math.sin(lat);
    return new double[] { X, Y, Z };
  }

  /**
   * geocentric to projected coordinates, the latitude being computed
   * iteratively until two successive values differ by less than epsilon
   */
  public double[] fromStandardGeocentricCoordinates(double[] geocentricCoordinates, double epsilon) {
      double X = geocentricCoordinates[0];
      double Y = geocentricCoordinates[1];
      double Z = geocentricCoordinates[2];
      double a = getGeodeticDatum().getEllipsoid().getSemiMajorAxis();
      double e2 = getGeodeticDatum().getEllipsoid().getSquareExcentricity();
      // Subtracting the Greenwich longitude undoes the shift made in
      // toStandardGeocentricCoordinates, so the subclass receives a longitude relative to the
      // datum's meridian.
      double lon = Math.atan2(Y, X) - getGeodeticDatum().getPrimeMeridian().getGreenwichLongitudeInRadian();

      // calcul latitude par recurrence (precision epsilon)
      double XY2 = Math.sqrt(X*X+Y*Y);
      double XYZ2 = Math.sqrt(X*X+Y*Y+Z*Z);
      double lati;
      // lat0 is used only in the loop's entry test: lati1 starts at 0, so the loop runs only if
      // lat0 differs from 0 by more than epsilon, and its first pass computes from lati = 0.
      double lat0 = Math.atan(Z/(XY2*(1-a*e2/XYZ2)));
      lati = lat0;
      double exp1, exp2, lati1 = 0d;
      // Each pass copies the latest estimate into lati and recomputes lati1 from it, ending once
      // two successive estimates differ by no more than epsilon radians.
      while(Math.abs(lati1 - lati) > epsilon) { // recurring
        lati = lati1;
        exp1 = a*e2*Math.cos(lati);
        exp2 = Math.sqrt(1-e2*Math.sin(lati)*Math.sin(lati));
        lati1 = Math.atan(Z/XY2/(1-exp1/(XY2*exp2)));
      }
      double lat = lati1;
      double height = XY2/Math.cos(lat) - a/Math.sqrt(1-e2*Math.sin(lat)*Math.sin(lat));
      return fromStandardGeographicCoordinates(new double[]{lon, lat, height});
  }

  /**
   * geocentric to projected coordinates
   * with a default precision of 1e-11
   */
  public double[] fromStandardGeocentricCoordinates(double[] geocentricCoordinates) {
    // epsilon is compared with latitude differences in radians; on an Earth-sized ellipsoid, 1e-11
    // rad is about 0.06 mm.
    return fromStandardGeocentricCoordinates(geocentricCoordinates, 1e-11);
  }

  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Datum = " + getGeodeticDatum().getName() + "\n");
    sb.append("   Ellipsoid = " + getGeodeticDatum().getEllipsoid().getName() + "\n");
    PrimeMeridian pm = getGeodeticDatum().getPrimeMeridian();
    if (pm.getGreenwichLongitude() != 0) {
      sb.append("   Meridian = " + pm.getName() + "\n");
    }
    sb.append("Projection");
    return sb.toString();    
  }

  /**
   * The PRIMEM value is converted from radians to degrees, and 0.0174532925199433 is π/180; the
   * PROJCS bracket is still open at the end, so callers must append the projection, its parameters
   * and the closing bracket.
   */
  public String toWKT() {
    return  new StringBuffer().append("PROJCS[\"").append(getName()).append("\",")
    .append("GEOGCS[\"").append(getGeodeticDatum().getShortName()).append(" (").append(getGeodeticDatum().getPrimeMeridian().getName()).append(")").append("\",")
    .append("DATUM[\"").append(getGeodeticDatum().getShortName()).append("\",")
    .append("SPHEROID[\"").append(getGeodeticDatum().getEllipsoid().getName()).append("\",").append(getGeodeticDatum().getEllipsoid().getSemiMajorAxisAsString()).append(",").append(getGeodeticDatum().getEllipsoid().getInverseAplatissement()).append("]],")
    .append("PRIMEM[\"").append(getGeodeticDatum().getPrimeMeridian().getName()).append("\",").append(getGeodeticDatum().getPrimeMeridian().getGreenwichLongitudeInRadian()*180/Math.PI).append("],")
    .append("UNIT[\"degree\",0.0174532925199433]],").toString()  ;
  }


}
