/*
 * Converts a JTS Coordinate in place from crs1 to crs2. The point goes into crs1's standard
 * geographic form, is checked against crs1's validity domain, goes through datumChange, and is
 * then expressed in crs2. filter turns a failure inside its try into the default x/y with a NaN z,
 * and isDefault lets a caller spot that result. filterThrowingException lets the same failures
 * propagate instead.
 */
package fr.solrenor.geodesy.transformation;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;

import fr.solrenor.geodesy.OutOfValidityDomainException;
import fr.solrenor.geodesy.crs.Geodetic_CRS;

public class GeodeticCoordinateFilter implements CoordinateFilter {

  private Geodetic_CRS crs1 = null;
  private Geodetic_CRS crs2 = null;
  private DatumChange datumChange = null;
  private double defaultX = 0d;
  private double defaultY = 0d;
  
  public GeodeticCoordinateFilter(Geodetic_CRS crs1, Geodetic_CRS crs2, DatumChange datumChange) {
    this.crs1 = crs1;
    this.crs2 = crs2;
    this.datumChange = datumChange;
  }
  
  public GeodeticCoordinateFilter(Geodetic_CRS crs1, Geodetic_CRS crs2, DatumChange datumChange, double defaultX, double defaultY) {
    this.crs1 = crs1;
    this.crs2 = crs2;
    this.datumChange = datumChange;
    this.defaultX = defaultX;
    this.defaultY = defaultY;
  }
  
  /**
   * Uses exact equality on both axes, so a real transformed point that lands exactly on (defaultX,
   * defaultY) also counts as default; with the two-argument defaults that is the point (0, 0).
   */
  public boolean isDefault(Coordinate c) {
    return (c.x == this.defaultX && c.y == this.defaultY);
  }
  
  /**
   * Transforms coordinates from the source Coordinate Reference System to the target one.
   */
  @Override
  public void filter(Coordinate coord) {
    // The array is sized by crs1's axis count, and indexes 0 and 1 are always written, so crs1
    // needs at least two axes; z is copied only when there are three or more.
    double[] ini = new double[crs1.getAxis().size()];
    ini[0] = coord.x;
    ini[1] = coord.y;
    if(ini.length > 2) {
      ini[2] = coord.z;
    }
    double[] result;
    double[] geographic1 = crs1.toStandardGeographicCoordinates(ini);
    try {
      // The domain check uses only the first two geographic values, not the source coordinates.
      if(!crs1.isInValidityDomain(geographic1[0], geographic1[1])) {
        coord.x = defaultX;
        coord.y = defaultY;
        coord.z = Double.NaN;
      } else {
        double[] geographic2 = datumChange.transform(geographic1);
        result = crs2.fromStandardGeographicCoordinates(geographic2);
        coord.x = result[0];
        coord.y = result[1];
        // A target that returns only two components leaves z as NaN rather than keeping the source
        // z.
        coord.z = result.length > 2 ? result[2] : Double.NaN;
      }
    } catch(Exception e) {
      coord.x = defaultX;
      coord.y = defaultY;
      coord.z = Double.NaN;
    }
  }


  /**
   * Transforms coordinates from the source Coordinate Reference System to the target one.
   * Exception related to errors transforming coordinates are tracable (OutOfValidityDomain, NotInGrid...).
   */
  public void filterThrowingException(Coordinate coord) throws OutOfValidityDomainException, NotInGridException, Exception {
    double[] ini = new double[crs1.getAxis().size()];
    ini[0] = coord.x;
    ini[1] = coord.y;
    if(ini.length > 2) {
      ini[2] = coord.z;
    }
    double[] result;
    double[] geographic1 = crs1.toStandardGeographicCoordinates(ini);
    // Unlike filter, an out-of-domain point throws with its geographic coordinates and crs1's
    // datum name, and coord is left unchanged.
    if(!crs1.isInValidityDomain(geographic1[0], geographic1[1])) {
      throw new OutOfValidityDomainException("Point " + geographic1[0] + " / " + geographic1[1] + "\n" +
          "is not in \"" + crs1.getGeodeticDatum().getName() + "\" Datum Validity Domain");
    } else {
      try {
        // coord is assigned only after both calls succeed, so any exception rethrown below leaves
        // coord as it was.
        double[] geographic2 = datumChange.transform(geographic1);
        result = crs2.fromStandardGeographicCoordinates(geographic2);
        coord.x = result[0];
        coord.y = result[1];
        coord.z = result.length > 2 ? result[2] : Double.NaN;
      } catch(OutOfValidityDomainException e) {
        throw e;
      } catch(NotInGridException e) {
        throw e;
      } catch(Exception e) {
        throw e;
      }
    }
  }


  /**
   * @return the source Coordinate Reference System
   */
  public Geodetic_CRS getCrs1() {
    return crs1;
  }
  
  
  /**
   * @return the target Coordinate Reference System
   */
  public Geodetic_CRS getCrs2() {
    return crs2;
  }
  
  
  /**
   * @return the datum change associated to the coordinate transform
   */
  public DatumChange getDatumChange() {
    return datumChange;
  }

}
