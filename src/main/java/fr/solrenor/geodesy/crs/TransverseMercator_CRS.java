/*
 * Implements a Transverse Mercator projection of the datum's ellipsoid as a Projected_CRS whose
 * family, property and aspect are fixed. The five projection parameters start as NaN. Every setter
 * stores its value and then calls setProjectionParameters, which derives the scale n, the origin
 * shift xs, ys and two five-term coefficient series once lat0, k0, x0 and y0 are all known. The
 * forward and inverse conversions both pass through isometric latitude and a series in sines of 2,
 * 4, 6 and 8 times an intermediate pair, then add or remove the origin shift and the axis unit
 * scaling.
 */
package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Algo;
import fr.solrenor.geodesy.Ellipsoid;

/**
 * <P>TransverseMercator_CRS</P>
 * <P>Ce système de coordonnée correspond à la représentation Mercator transverse :
 * une représentation conforme de l'ellipsoide sur le cylindre tangent à la terre
 * le long d'un méridien.</P>
 */
public class TransverseMercator_CRS extends Projected_CRS {
  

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
    setProjectionParameters();
  }
  /**
   * Degree and grad accessors convert through π/180 and π/200, so setLon0_deg(3) stores about
   * 0.05236 rad.
   */
  public double getLon0_deg() { return lon0*180/Math.PI; }
  public void setLon0_deg(double lon0) { 
    this.lon0 = lon0*Math.PI/180;
    setProjectionParameters();
  }
  public double getLon0_gra() { return lon0*200/Math.PI; }
  public void setLon0_gra(double lon0) { 
    this.lon0 = lon0*Math.PI/200;
    setProjectionParameters();
  }
  
  // origine de la projection sur le meridien central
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

  // coeff d'echelle sur le meridien central
  private double k0 = Double.NaN;
  public double getK0() { return k0; }
  public void setK0(double k0) { 
    this.k0 = k0;
    setProjectionParameters();
  }
  
  // coordonnées d'origine en X
  private double x0 = Double.NaN;
  public double getX0() { return x0; }
  public void setX0(double x0) { 
    this.x0 = x0;
    setProjectionParameters();
  }

  private double y0 = Double.NaN;
  private double n;
  private double xs;
  private double ys;
  double[] directCoefficient;
  double[] inverseCoefficient;


  public double getY0() { return y0; }
  public void setY0(double y0) { 
    this.y0 = y0;
    setProjectionParameters();
  }

  private void setProjectionParameters() {
    // lon0 is not checked because only the conversions use it; until the four checked values are
    // set, n, xs and ys stay at 0 and both coefficient arrays stay null.
    if ( Double.isNaN(lat0) || Double.isNaN(k0) || Double.isNaN(x0) || Double.isNaN(y0) ) return;
    Ellipsoid ell = getGeodeticDatum().getEllipsoid();
    double e2 = ell.getSquareExcentricity();
    double e4 = e2*e2;
    double e6 = e4*e2;
    double e8 = e4*e4;
    this.n = k0*ell.getSemiMajorAxis();
    this.xs = x0;
    // On the central meridian the easting term of the forward series is 0, so easting there is
    // exactly x0; the northing origin is y0 shifted by n times abscisseCurv at lat0.
    this.ys = y0 - n * Ellipsoid.abscisseCurv(lat0, Ellipsoid.coeffArcMeridien(ell.getExcentricity()));
    // Each array holds five coefficients in powers of e² up to e⁸. Index 0 scales the linear term,
    // and indices 1 to 4 weight the terms in sin(2z), sin(4z), sin(6z) and sin(8z). The index-0
    // values of both arrays are the same expression, so n times that value is the same scale in
    // both directions.
    this.directCoefficient = new double[] {
      1 -  1 * e2/4 -  3 * e4/64 -   5 * e6/256 -  175 * e8/16384,
                      1 * e2/8 -   1 * e4/96 -  9 * e6/1024 -  901 * e8/184320,
                                 13 * e4/768 +  17 * e6/5120 -  311 * e8/737280,
                                              + 61 * e6/15360 +  899 * e8/430080,
                                                                49561 * e8/41287680
    };
    this.inverseCoefficient = new  double[] {
      1 -   1 * e2/4 - 3 * e4/64 - 5 * e6/256 - 175 * e8/16384,
                    1 * e2/8 + 1 * e4/48 + 7 * e6/2048 +  1 * e8/61440,
                              1 * e4/768 + 3 * e6/1280 + 559 * e8/368640,
                                         + 17 * e6/30720 + 283 * e8/430080,
                                                           4397 * e8/41287680
    };
  }
  
  /**
   * Coordonnees projetees vers coordonnees geographiques
   */
  public double[] toStandardGeographicCoordinates(double[] coordinates) {
    double[] coord = new double[coordinates.length];
    for (int i=0; i<coordinates.length; i++) {
      // Scaling by each axis unit's SI value comes first, so the series always works in SI units
      // whatever the axis units are.
      coord[i] = coordinates[i] * getAxis(i).getUnit().getSIvalue();
    }
    // z[0] comes from the northing and z[1] from the easting, each with its origin removed and
    // divided by n times the first coefficient; every correction term uses this first z, not the
    // running sum Z.
    double[] z = new double[] { (coord[1]-ys)/(n*inverseCoefficient[0]), (coord[0]-xs)/(n*inverseCoefficient[0]) };
    double[] Z = z;
    for (int i=1; i<5; i++) {
      Z = Algo.add(Z, Algo.multiply(-inverseCoefficient[i], Algo.sin(Algo.multiply(2*i, z))));
    }

    // atan is used rather than atan2, so the returned longitude always lies within π/2 of lon0.
    double lon = lon0 + Math.atan(Algo.sinh(Z[1])/Math.cos(Z[0]));
    double PHI = Math.asin(Math.sin(Z[0])/Algo.cosh(Z[1]));
    // latitudeIso with eccentricity 0, followed by the ellipsoid's latitude method, turns PHI back
    // into geodetic latitude; only two values are returned, so no height comes out.
    double latIso = Ellipsoid.latitudeIso(PHI, 0);
    double lat = getGeodeticDatum().getEllipsoid().latitude(latIso);
    return new double[] {lon, lat};
  }
  

  /**
   * Coordonnees geographiques vers coordonnees projetees
   */
  public double[] fromStandardGeographicCoordinates(double[] coordinates) {
    Ellipsoid ell = getGeodeticDatum().getEllipsoid();
    // calcul du fuseau UTM, quand le meridien central ou l'ordonnee d'origine n'est pas donne

    int fuseau = (int)((coordinates[0]*180/Math.PI+180)/6)+1;

    // These defaults are stored through the setters, so the zone and hemisphere chosen by the
    // first converted point stay in force for every later point.
    if (Double.isNaN(lon0)) setLon0((6*fuseau-183)*Math.PI/180);
    if (Double.isNaN(y0)) setY0((coordinates[1] >= 0) ? 0 : 10000000);
    // lat0, k0 and x0 must already be set; otherwise directCoefficient is still null when it is
    // read below.
    setProjectionParameters();
    double e = ell.getExcentricity();
    double latIsoPhi = Ellipsoid.latitudeIso(coordinates[1], e);
    double PHI = Math.asin(Math.sin(coordinates[0]-lon0)/Algo.cosh(latIsoPhi));
    double latIsoPHI = Ellipsoid.latitudeIso(PHI, 0);
    double lambda = Math.atan(Algo.sinh(latIsoPhi)/Math.cos(coordinates[0]-lon0));
    // z[0] feeds the northing and z[1] the easting, and the series mirrors the inverse one but
    // uses directCoefficient and adds its terms.
    double[] z = new double[] {lambda, latIsoPHI};
    double[] Z = Algo.multiply(n*directCoefficient[0], z);
    for (int i=1; i<5; i++) {
      Z = Algo.add(Z, Algo.multiply(n*directCoefficient[i], Algo.sin(Algo.multiply(2*i, z))));
    }
    double[] coord = new double[] {xs+Z[1],ys+Z[0]};
    // Passage en unite de la Projection
    for (int i=0; i<2; i++) {
      // Dividing by the axis SI value reverses the scaling done in
      // toStandardGeographicCoordinates, giving results in the axis units.
      coord[i] /= getAxis(i).getUnit().getSIvalue();
    }
    return coord;
  }


  public String toWKT() {
    // Parameter angles are written in degrees, and the trailing ]] closes both UNIT and the PROJCS
    // bracket that the superclass left open.
    return  new StringBuffer().append(super.toWKT())
    .append("PROJECTION[\"Transverse_Mercator\"],")
    .append("PARAMETER[\"latitude_of_origin\",").append(getLat0_deg()).append("],")
    .append("PARAMETER[\"central_meridian\",").append(getLon0_deg()).append("],")
    .append("PARAMETER[\"scale_factor\",").append(getK0()).append("],")
    .append("PARAMETER[\"false_easting\",").append(getX0()).append("],")
    .append("PARAMETER[\"false_northing\",").append(getY0()).append("],")
    .append("UNIT[\"").append(getFirstAxis().getUnit().getName().toUpperCase()).append("\",").append(getFirstAxis().getUnit().getSIvalue()).append("]]").toString();
  } 

}
