package fr.solrenor.geodesy.formats;

import com.vividsolutions.jts.geom.Coordinate;

import fr.solrenor.formats.shapefile.Box;
import fr.solrenor.formats.shapefile.Point;
import fr.solrenor.formats.shapefile.ShapeZ_R;
import fr.solrenor.formats.shapefile.Shape_R;
import fr.solrenor.formats.shapefile.Shapefile;
import fr.solrenor.formats.shapefile.ShapefileHeader;
import fr.solrenor.geodesy.OutOfValidityDomainException;
import fr.solrenor.geodesy.transformation.GeodeticCoordinateFilter;
import fr.solrenor.geodesy.transformation.NotInGridException;
import fr.solrenor.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Rewrites every point of a shapefile through a GeodeticCoordinateFilter, writes the .shp, .shx
 * and .prj files, copies the .dbf and .avl files, and reports progress through percent.
 */
public class SHPTransform implements FileTransform {

  // Formatting
  public static DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
  /**
   * English symbols keep the decimal separator a dot whatever the default locale.
   */
  public static DecimalFormat format = new DecimalFormat("#0.000", dfs);


  /**
   * Progress from 0 to 100: the record loop fills 0 to 89, then 95 after the .prj file, 99 after
   * the .dbf copy, and 100 at the end.
   */
  public int percent = 0;
  

  public SHPTransform() {}


  /**
   * Transforms a Shapefile from a Coordinate Reference System to another one.
   */
  public int[] transform(File shpFile, GeodeticCoordinateFilter filter, File destFile, int precision) throws Exception {

    // The result is {nbPointsOK, nbPointsKO}; an IOException is printed and thrown again.
    int nbPointsKO = 0;  // number of points that can't be projected
    int nbPointsOK = 0;  // number of points that have been projected
    // A negative precision keeps 12 decimals. Precision 3 gives scale 1000, so 2.34567 is rounded
    // to 2.346.
    double scale = 1e+12;
    if(precision >= 0) {
      scale = Math.pow(10, precision);
    }

    try {

      // read the shapefile
      Shapefile shapefile = new Shapefile();
      try (FileChannel in = new FileInputStream(shpFile).getChannel()) {shapefile.read(in);}
      int shapeType = shapefile.getShapefileHeader().getShapeType();
      List records = shapefile.getRecords();


      // The box starts inverted so the first point sets every bound; -Double.MAX_VALUE is used
      // because Double.MIN_VALUE is the smallest positive double.
      double xm = Double.MAX_VALUE;
      double ym = Double.MAX_VALUE;
      double xM = -Double.MAX_VALUE;
      double yM = -Double.MAX_VALUE;

      // for each point, transform the coordinate
      int size = records.size();
      for(int i=0; i<size; i++) {
        // the same code is used for each record, for the points are read the same way.
        // but we must read Z-values for Z shape types.
        // Also we must update the bounding box and the Zrange.
        Shape_R shape = (Shape_R)records.get(i);
        double[] zz = null;
        // Shapefile types 11 to 19 are the Z types, and only they carry a z array parallel to the
        // points.
        if(shapeType > 10 && shapeType < 20) {
          zz = ((ShapeZ_R)shape).getZvalues();
        }
        for(int j=0; j < shape.getPoints().length; j++) {
          Point p = shape.getPoint(j);
          Coordinate c = null;
          // do the transformation
          try {
            if(zz==null) {
              c = transform(p, filter, scale);
            } else {
              c = transform(p, zz[j], filter, scale);
            }
            // The filter returns its default x/y instead of throwing, so an out-of-domain point is
            // counted KO here without an exception.
            if(filter.isDefault(c)) {
              nbPointsKO++;
            } else {
              nbPointsOK++;
            }
            // A point whose transform throws keeps its source coordinates and z, and still extends
            // the box.
            p = new Point(c.x, c.y);
            if(zz!=null) zz[j] = c.z;
          } catch(Exception e) {nbPointsKO++;}
          if(p.getX() < xm) xm = p.getX();
          if(p.getY() < ym) ym = p.getY();
          if(p.getX() > xM) xM = p.getX();
          if(p.getY() > yM) yM = p.getY();
          shape.setPoint(p, j);
        }
        // The box is recomputed only after every point of the record has been replaced.
        shape.setComputedBox();
        if(zz != null) {
          ((ShapeZ_R)shape).setZrange(zz);
          ((ShapeZ_R)shape).setComputedZrange();
        }

        // Integer progress within 0..90: record 5 of 10 gives 45.
        this.percent = (i*90)/size;
      }

      ShapefileHeader sfh = shapefile.getShapefileHeader();
      // The header box covers the rounded points of all records, including points set to the
      // filter default.
      sfh.setBoundingBox(new Box(xm, ym, xM, yM));

      // write destination files
      try (FileChannel out = new FileOutputStream(destFile).getChannel()) {shapefile.write(out);}
      System.out.println(destFile.getCanonicalPath());
      // destFile is expected to end in "shp", in any case; only that suffix is replaced.
      File shxFile = new File(destFile.getCanonicalPath().replaceAll("(?i)shp$", "shx"));
      try (FileChannel out = new FileOutputStream(shxFile).getChannel()) {shapefile.writeIndex(out);}

      // write .prj file
      File prjFile = new File(destFile.getCanonicalPath().replaceAll("(?i)shp$", "prj"));
      FileOutputStream fos = new FileOutputStream(prjFile);
      // The target CRS WKT is written with the platform default charset.
      fos.write(filter.getCrs2().toWKT().getBytes());
      fos.close();
      this.percent = 95;

      // copy the .dbf and the .avl files if they exist
      File dbfFile = FileUtil.changeExtension(shpFile, "dbf");
      if(dbfFile.exists()) {
        destFile = FileUtil.changeExtension(destFile, "dbf");
        FileUtil.copyFile(dbfFile, destFile);
      }
      this.percent = 99;
      File avlFile = FileUtil.changeExtension(shpFile, "avl");
      if(avlFile.exists()) {
        destFile = FileUtil.changeExtension(destFile, "avl");
        FileUtil.copyFile(avlFile, destFile);
      }
      this.percent = 100;

    } catch(IOException ioe) {
      ioe.printStackTrace();
      throw ioe;
    }

    return new int[] {nbPointsOK, nbPointsKO};

  }


  public static void main(String[] args) {
  }
  
  
  /**
   * The 2D variant returns a Coordinate without z, which JTS leaves as NaN.
   */
  private static Coordinate transform(Point pt, GeodeticCoordinateFilter filter, double scale) 
      throws OutOfValidityDomainException, NotInGridException, Exception {
    Coordinate coord = new Coordinate(pt.getX(), pt.getY());
    filter.filter(coord);
    // Math.rint rounds the scaled value half to even.
    return new Coordinate(Math.rint(coord.x*scale)/scale, Math.rint(coord.y*scale)/scale);
  }
  
  
  private static Coordinate transform(Point pt, double z, GeodeticCoordinateFilter filter, double scale) 
      throws OutOfValidityDomainException, NotInGridException, Exception {
    Coordinate coord = new Coordinate(pt.getX(), pt.getY(), z);
    filter.filter(coord);
    // A NaN z from a 2-axis target CRS stays NaN after rounding.
    return new Coordinate(Math.rint(coord.x*scale)/scale, Math.rint(coord.y*scale)/scale, Math.rint(coord.z*scale)/scale);
  }
  

  /**
   * Returns the percentage of completion
   */
  @Override
  public int getPercent(){
    return percent;
  }


  /**
   * Sets the percentage of completion
   */
  @Override
  public void setPercent(int newPercent) {
    this.percent = newPercent;
  }

}
