/*
 * Single point record with an M value. The M slot is always written, and the value NO_DATA stands
 * in when the point is built without M. read takes X, Y and M from a buffer whose position is past
 * the shape type, and write puts the type first.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class PointM_R extends ShapeM_R {

    /**
     * The single point slot starts null and M starts at 0, so points[0] must be set before write
     * or toString.
     */
    public PointM_R () {
      super();
      this.shapeType = POINT_M;
      this.points = new Point[1];
      this.hasM = true;
      this.mValues = new double[] {0};
    }

    /**
     * Without M, mValues holds NO_DATA, which write and getM read.
     */
    public PointM_R (double x, double y) {
      super();
      this.shapeType = POINT_M;
      this.points = new Point[] { new Point(x,y) };
      this.hasM = false;
      this.mValues = new double[] {NO_DATA};
    }

    public PointM_R (double x, double y, double m) {
      super();
      this.shapeType = POINT_M;
      this.points = new Point[] { new Point(x,y) };
      this.hasM = true;
      this.mValues = new double[] {m};
    }

    public double getM () {
      return mValues[0];
    }

    public void setM (double m) {
      mValues[0] = m;
    }

    /**
     * 28 = 4 for the type + 8 each for X, Y and M; the M slot is present even when hasM is false.
     */
    public int computeLength () {
      return 28;
    }

    public static Shape_R read (ByteBuffer bb) {
      // Java evaluates arguments left to right, so the three reads take X, Y and M in file order;
      // a point read this way always has hasM set.
      return new PointM_R(bb.getDouble(), bb.getDouble(), bb.getDouble());
    }

    public void write (ByteChannel channel) throws IOException {
      ByteBuffer bb = ByteBuffer.allocate(computeLength());
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putInt(shapeType);
      bb.putDouble(points[0].x);
      bb.putDouble(points[0].y);
      // Written whatever hasM is, which is why the no-M constructor stores NO_DATA.
      bb.putDouble(mValues[0]);
      bb.rewind();
      try{
        channel.write(bb);
      }
      catch(IOException ioe) {
        throw ioe;
      }
    }

    public String toString() {
      if(hasM) return new StringBuffer("POINT_M\r\n").append(points[0].toString()+"\tM = "+mValues[0]).toString();
      else return new StringBuffer("POINT_M\r\n").append(points[0].toString()).toString();
    }
}
