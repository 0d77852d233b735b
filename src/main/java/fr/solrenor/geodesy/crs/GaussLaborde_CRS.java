/*
 * Converts between Gauss-Laborde projected coordinates and geographic longitude and latitude in
 * radians. Each of the five parameter setters stores its value and calls setProjectionParameters,
 * which derives n1, c, n2 and ys from the parameters and the datum's ellipsoid once none is NaN.
 * Both conversions rely on those derived values and on the axis units, so the datum, the axes and
 * all five parameters must be set before converting.
 */
package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Algo;
import fr.solrenor.geodesy.Ellipsoid;

/**
 * <P>GaussLaborde_CRS</P>
 * <P>Ce système de coordonnée correspond à la représentation Gauss-Laborde :
 * l'ellipsoide est d'abord représenté de façon conforme sur la sphère bitangente
 * au parallèle d'origine, puis cette sphère en Mercator transverse (Gauss-Schreiber).</P>
 */
public class GaussLaborde_CRS extends Projected_CRS {
  

  public int getCanevas() { return CYLINDRICAL; }

  public int getProjectionProperty() { return CONFORMAL; }

  public int getAspect() { return TRANSVERSE; }


  // ********************************* //
  // *** Parametres de projection *** //
  // ********************************* //
  
  // meridien central de la projection
  private double lon0 = Double.NaN;
  public double getLon0() { return lon0; }
  public void setLon0(double lon0) { 
    this.lon0 = lon0;
    // Every setter recomputes the derived constants, so the datum must already be set when the
    // last of the five parameters arrives. Changing the datum afterwards leaves n1, c, n2 and ys
    // as they were until another setter runs.
    setProjectionParameters();
  }
  public double getLon0_deg() { return lon0*180/Math.PI; }
  public void setLon0_deg(double lon0) { 
    this.lon0 = lon0*Math.PI/180;
    setProjectionParameters();
  }
  public double getLon0_gra() { return lon0*200/Math.PI; }
  public void setLon0_gra(double lon0) { 
    // 200 grades is π radians, so 100 becomes π/2.
    this.lon0 = lon0*Math.PI/200;
    setProjectionParameters();
  }
  
  // parallele d'origine, ou la sphere est bitangente a l'ellipsoide
  private double lat0 = Double.NaN;
  public double getLat0() { return lat0; }
  public void setLat0(double lat0) { 
    this.lat0 = lat0;
    setProjectionParameters();
  }
  public double getLat0_deg() { return lat0*180/Math.PI; }
  public void setLat0_deg(double lat0) { 
    this.lat0 = lat0*Math.PI/180;
    setProjectionParameters();
  }
  public double getLat0_gra() { return lat0*200/Math.PI; }
  public void setLat0_gra(double lat0) { 
    this.lat0 = lat0*Math.PI/200;
    setProjectionParameters();
  }

  // coeff d'echelle a l'origine
  private double k0 = Double.NaN;
  public double getK0() { return k0; }
  public void setK0(double k0) { 
    this.k0 = k0;
    setProjectionParameters();
  }
  
  // coordonnées d'origine
  private double x0 = Double.NaN;
  public double getX0() { return x0; }
  public void setX0(double x0) { 
    this.x0 = x0;
    setProjectionParameters();
  }

  private double y0 = Double.NaN;
  public double getY0() { return y0; }
  public void setY0(double y0) { 
    this.y0 = y0;
    setProjectionParameters();
  }

  private double n1;   // rapport des longitudes sphere / ellipsoide
  private double c;    // constante des latitudes isometriques
  private double n2;   // rayon de la sphere, a l'echelle k0
  private double ys;   // ordonnee de l'equateur de la sphere


  private void setProjectionParameters() {
    // Until all five parameters are set, the derived fields keep their default of 0.
    if ( Double.isNaN(lon0) || Double.isNaN(lat0) || Double.isNaN(k0) || Double.isNaN(x0) || Double.isNaN(y0) ) return;
    Ellipsoid ell = getGeodeticDatum().getEllipsoid();
    double e2 = ell.getSquareExcentricity();
    double cos2 = Math.cos(lat0)*Math.cos(lat0);
    double sin = Math.sin(lat0);
    // On a sphere (e2 = 0), n1 is 1 and phic equals lat0. At lat0 = 0 on an ellipsoid, cos⁴ is 1,
    // so n1 = 1/√(1 − e2) and phic = 0.
    this.n1 = Math.sqrt(1 + e2*cos2*cos2/(1 - e2));
    double phic = Math.asin(sin/n1);
    this.c = Ellipsoid.latitudeIso(phic, 0) - n1*Ellipsoid.latitudeIso(lat0, ell.getExcentricity());
    // With lat0 = 0 this gives k0·a·√(1 − e2), and ys then equals y0 because phic is 0.
    this.n2 = k0*ell.getSemiMajorAxis()*Math.sqrt(1 - e2)/(1 - e2*sin*sin);
    this.ys = y0 - n2*phic;
  }
  
  /**
   * Coordonnees projetees vers coordonnees geographiques
   */
  public double[] toStandardGeographicCoordinates(double[] coordinates) {
    double[] coord = new double[coordinates.length];
    for (int i=0; i<coordinates.length; i++) {
      // Each input value is scaled to SI by its own axis, so every index needs an axis. A third
      // value is scaled but not returned.
      coord[i] = coordinates[i] * getAxis(i).getUnit().getSIvalue();
    }
    // Undoes fromStandardGeographicCoordinates step by step: remove x0 and ys and the scale n2,
    // recover lambda and the isometric latitude, then divide by n1 and subtract c to return to the
    // ellipsoid. Math.atan keeps lambda within ±π/2.
    double u = (coord[0] - x0)/n2;
    double v = (coord[1] - ys)/n2;
    double lambda = Math.atan(Algo.sinh(u)/Math.cos(v));
    double latIso = Ellipsoid.latitudeIso(Math.asin(Math.sin(v)/Algo.cosh(u)), 0);
    double lon = lon0 + lambda/n1;
    double lat = getGeodeticDatum().getEllipsoid().latitude((latIso - c)/n1);
    return new double[] {lon, lat};
  }
  

  /**
   * Coordonnees geographiques vers coordonnees projetees
   */
  public double[] fromStandardGeographicCoordinates(double[] coordinates) {
    // At lon = lon0, lambda and t are 0 and log(1) is 0, so x comes out as exactly x0 whatever the
    // latitude. Any height in the input is ignored.
    double lambda = n1*(coordinates[0] - lon0);
    double latIso = c + n1*getGeodeticDatum().getEllipsoid().latitudeIsometrique(coordinates[1]);
    double t = Math.sin(lambda)/Algo.cosh(latIso);
    // atanh(t) = ln((1+t)/(1-t))/2
    double[] coord = new double[] {
      x0 + n2*Math.log((1 + t)/(1 - t))/2,
      ys + n2*Math.atan(Algo.sinh(latIso)/Math.cos(lambda))
    };
    // Passage en unite de la Projection
    for (int i=0; i<2; i++) {
      // Only two values come back, each divided by its axis's SI value; an axis whose SI value is
      // 1000 turns 5000 m into 5.
      coord[i] /= getAxis(i).getUnit().getSIvalue();
    }
    return coord;
  }


  public String toWKT() {
    // Appends the projection and its parameters to the parent's text, with angles in degrees. The
    // unit is the first axis's, with its name upper-cased: METER with SI value 1.0 gives
    // UNIT["METER",1.0]].
    return  new StringBuffer().append(super.toWKT())
    .append("PROJECTION[\"Gauss_Schreiber_Transverse_Mercator\"],")
    .append("PARAMETER[\"latitude_of_origin\",").append(getLat0_deg()).append("],")
    .append("PARAMETER[\"central_meridian\",").append(getLon0_deg()).append("],")
    .append("PARAMETER[\"scale_factor\",").append(getK0()).append("],")
    .append("PARAMETER[\"false_easting\",").append(getX0()).append("],")
    .append("PARAMETER[\"false_northing\",").append(getY0()).append("],")
    .append("UNIT[\"").append(getFirstAxis().getUnit().getName().toUpperCase()).append("\",").append(getFirstAxis().getUnit().getSIvalue()).append("]]").toString();
  } 

}
