package fr.solrenor.geodesy.formats;

import fr.solrenor.geodesy.transformation.GeodeticCoordinateFilter;

import java.io.File;

/**
 * Converts every coordinate of a file through a GeodeticCoordinateFilter into a new file,
 * reporting its progress in percent (0 to 100).
 */
public interface FileTransform {

  /**
   * @return {number of points converted, number of points that could not be converted}
   */
  public int[] transform(File source, GeodeticCoordinateFilter filter, File dest, int precision) throws Exception;

  public int getPercent();

  /**
   * Lets the transform update the value that getPercent reports. Keep it within 0 to 100.
   */
  public void setPercent(int newPercent);

}
