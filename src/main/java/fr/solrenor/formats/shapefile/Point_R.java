/*
 * Single two-dimensional point record. read takes X and Y from a buffer whose position is past the
 * shape type. write emits the type, X and Y. computeBox gives the box of the single point.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class Point_R extends Shape_R {

    public Point_R () {
      super();
      this.shapeType = POINT;
      this.points = new Point[1];
    }

    public Point_R (double x, double y) {
      super();
      this.shapeType = POINT;
      this.points = new Point[] { new Point(x,y) };
    }

    public Point getPoint () {
      return points[0];
    }

    public void setPoint (Point p) {
      points[0] = p;
    }

    /**
     * Min and max corners both sit on the point, giving a box of zero width and height.
     */
    public Box computeBox () {
      return new Box(points[0].x, points[0].y, points[0].x, points[0].y);
    }

    public int computeLength () {
      // 20 = 4 for the type + 8 for X + 8 for Y.
      return 20; // inclue le shapeType
    }

    public static Shape_R read (ByteBuffer bb) {
      // Arguments are evaluated left to right, so X is read before Y.
      return new Point_R(bb.getDouble(), bb.getDouble());
    }

    public void write (ByteChannel channel) throws IOException {
      ByteBuffer bb = ByteBuffer.allocate(computeLength());
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putInt(shapeType);
      bb.putDouble(points[0].x);
      bb.putDouble(points[0].y);
      bb.rewind();
      try{
        channel.write(bb);
      }
      catch(IOException ioe) {
        throw ioe;
      }
    }

    public String toString() {
      return new StringBuffer("POINT\r\n")
        .append(points[0].toString())
        .toString();
    }
}
