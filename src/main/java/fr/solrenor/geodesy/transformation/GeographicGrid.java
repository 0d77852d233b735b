package fr.solrenor.geodesy.transformation;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A regular grid of float values. Row 0 lies at latitude y0 and rows go south by gridHeight;
 * columns go from x0 across gridWidth.
 */
public class GeographicGrid {

  private static DecimalFormat formatter = new DecimalFormat();

  /**
   * Both edge rows are counted, so one mesh is gridHeight / (nbl - 1).
   */
  protected int nbl;  // numbers of lines (dy grid)

  public int getNbl() {
    return nbl;
  }

  public void setNbl(int nbl) {
    this.nbl = nbl;
  }

  protected int nbc;  // numbers of columns (dx grid)

  public int getNbc() {
    return nbc;
  }

  public void setNbc(int nbc) {
    this.nbc = nbc;
  }
  
  /**
   * A power of ten giving the decimals written; 1000 gives 3 decimals.
   */
  protected int scale = 1;  // scale factor of the grid values

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  protected double x0 = 0d;  // longitude of the origin of the grid

  public double getX0() {
    return x0;
  }

  public void setX0(double x0) {
    this.x0 = x0;
  }

  protected double y0 = 0d;  // latitude of the origin of the grid

  public double getY0() {
    return y0;
  }

  public void setY0(double y0) {
    this.y0 = y0;
  }

  protected double gridWidth = 0d;  // width of grid, positive to the east

  public double getGridWidth() {
    return gridWidth;
  }

  public void setGridWidth(double gridWidth) {
    this.gridWidth = gridWidth;
  }

  protected double gridHeight = 0d;  // height of grid, positive downward

  public double getGridHeight() {
    return gridHeight;
  }

  public void setGridHeight(double gridHeight) {
    this.gridHeight = gridHeight;
  }

  protected float[][] values;  // numeric values of the grid

  public float[][] getValues() {
    return values;
  }

  /**
   * Main method
   */
  public static void main(String[] args) {
  }


  /**
   * Factory method
   */
  public static GeographicGrid createFromStream(InputStream is, String format) throws Exception {
    // Here "ign" is always read as zipped and "txt" never is; an unknown format returns null.
    if(format.equalsIgnoreCase("blegg")) {
      return new BleggGeographicGrid(is);
    } else if(format.equalsIgnoreCase("ign")) {
      return new IGNGeographicGrid(is, true);
    } else if(format.equalsIgnoreCase("txt")) {
      return new TextGeographicGrid(is, false);
    }
    return null;
  }


  /**
   * This variant lets the caller choose the zip flag; blegg rejects zipped input.
   */
  public GeographicGrid createFromStream(InputStream is, String format, boolean zip) throws Exception {
    if(format.equalsIgnoreCase("blegg")) {
      if(zip) throw new Exception("blegg format must not been zipped");
      return new BleggGeographicGrid(is);
    } else if(format.equalsIgnoreCase("ign")) {
      return new IGNGeographicGrid(is, zip);
    } else if(format.equalsIgnoreCase("txt")) {
      return new TextGeographicGrid(is, zip);
    }
    return null;
  }


  /**
   * Dump the current grid to an OutputStream
   */
  public void write(OutputStream os) throws Exception {

    // The dimensions are taken from the values array, not from the nbl and nbc fields.
    int nbl = values.length;
    int nbc = values[0].length;

    PrintStream ps = new PrintStream(os);
    DecimalFormat df = new DecimalFormat();
    // No grouping separator, which Float.parseFloat would refuse when reading back.
    df.setGroupingUsed(false);
    // log10 of scale, rounded: scale 1000 gives 3 digits and scale 1 gives 0.
    int nbDigits = (int)Math.rint(Math.log(scale) / Math.log(10));
    df.setMinimumFractionDigits(nbDigits);
    df.setMaximumFractionDigits(nbDigits);
    df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
    ps.println("Format  : ASCII");
    ps.print("Lines   : "); ps.println(nbl);
    ps.print("Columns : "); ps.println(nbc);
    ps.print("x0      : "); ps.println(x0);
    ps.print("y0      : "); ps.println(y0);
    ps.print("Grid width (positive = eastward)  : "); ps.println(gridWidth);
    ps.print("Grid height (positive = downward) : "); ps.println(gridHeight);
    for(int i=0; i<nbl; i++) {
      for(int j=0; j<nbc; j++) {
        ps.print(df.format(values[i][j]));
        ps.print(j==nbc-1 ? "\r\n" : "\t");
      }
    }
    
  }
  
  
  /**
   * Interpolate the displacement to be applied to the point.
   * @param x : the x coordinate of the point to calculate the displacement
   * @param y : the y coordinate of the point to calculate the displacement
   * @return the interpolated displacement
   */
  public float bilinearInterpolation(double x, double y) throws NotInGridException {
    // Edges count as inside. x accepts a negative gridWidth, while y assumes gridHeight counts
    // downward from y0.
    if(x < Math.min(x0, x0 + gridWidth) || x > Math.max(x0, x0 + gridWidth) || y < y0 - gridHeight || y > y0 ) {
      throw new NotInGridException("Point " + x + "° , " + y + "° is not inside the Grid");
    }
    // Needs at least two lines and two columns for a finite mesh.
    double dx = gridWidth  / (nbc - 1);  // width  of one grid mesh
    double dy = gridHeight / (nbl - 1);  // height of one grid mesh 

    // For example, x0 = 0, dx = 0.5 and x = 1.2 give (x - x0)/dx = 2.4, so j = 2 and fx = 0.4.
    double fx = (x - x0)/dx - Math.floor((x - x0) / dx);  // fractionnal part
    double fy = (y0 - y)/dy - Math.floor((y0 - y) / dy);  // fractionnal part
    int j = (int)Math.floor((x - x0)/dx);
    int i = (int)Math.floor((y0 - y)/dy);
    double d1 = values[i][j];
    // On the last row or column the neighbour is clamped to the same index to stay in bounds; the
    // fraction there is normally 0.
    double d2 = values[i < nbl-1 ? i+1 : i][j];
    double d3 = values[i][j < nbc-1 ? j+1 : j];

    double d4 = values[i < nbl-1 ? i+1 : i][j < nbc-1 ? j+1 : j];

    // Interpolation bilinéaire
    return (float)( 
      (1 - fx) * (1 - fy) * d1 + 
      (1 - fx) *   fy     * d2 +
        fx     * (1 - fy) * d3 +
        fx     *   fy     * d4
    );
  }

}
