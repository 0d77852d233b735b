package fr.solrenor.formats.shapefile;

/**
 * Point of a shape, two doubles x and y.
 */
public class Point {

    double x;
    double y;

    /**
     * Coordinates are kept exactly as given; no unit or range is checked here.
     */
    public Point (double x, double y) {
      this.x = x;
      this.y = y;
    }

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    /**
     * Writes x, a single space, then y, as in "652469.02 6862035.26".
     */
    public String toString() {
      return new StringBuffer().append(x).append(" ").append(y).toString();
    }
}
