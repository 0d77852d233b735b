/*
 * Contract for transforms that map a coordinate array and report a precision.
 */
package fr.solrenor.geodesy.transformation;

public interface Transformation {

  public static final double DIRECT = 1;
  public static final double INVERSE = -1;

  public double[] transform(double[] point) throws Exception;
  
  public double getPrecision();

}
