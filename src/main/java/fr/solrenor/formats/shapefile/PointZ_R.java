/*
 * Single point record with a Z value and an optional M. read picks the constructor from the number
 * of bytes between the position and the buffer's capacity. write puts the type, X, Y and Z, then M
 * only when hasM is set, matching computeLength.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class PointZ_R  extends ShapeZ_R {

    /**
     * hasM is not set here and the single point slot starts null; M and Z both start at 0.
     */
    public PointZ_R () {
      super();
      this.shapeType = POINT_Z;
      this.points = new Point[1];
      this.mValues = new double[] {0};
      this.zValues = new double[] {0};
    }

    /**
     * mValues is not created here; write and toString touch it only when hasM is true.
     */
    public PointZ_R (double x, double y, double z) {
      super();
      this.shapeType = POINT_Z;
      this.points = new Point[] { new Point(x,y) };
      this.zValues = new double[] { z };
      this.hasM = false;
    }

    public PointZ_R (double x, double y, double z, double m) {
      super();
      this.shapeType = POINT_Z;
      this.points = new Point[] { new Point(x,y) };
      this.mValues = new double[] { m };
      this.zValues = new double[] { z };
      this.hasM = true;
    }

    public double getZ () {
      return zValues[0];
    }

    public void setZ (double z) {
      zValues[0] = z;
    }

    public int computeLength () {
      // 36 = 4 for the type + 8 each for X, Y, Z and M; 28 leaves M out.
      return hasM ? 36 : 28;
    }

    public static Shape_R read (ByteBuffer bb) {
      // The size is measured to capacity, not limit: 24 bytes read X, Y, Z and 32 read X, Y, Z, M.
      // Any other size returns null, so callers must handle that.
      if(bb.capacity() - bb.position() == 24) return
        new PointZ_R(bb.getDouble(), bb.getDouble(), bb.getDouble());
      if(bb.capacity() - bb.position() == 32) return
        new PointZ_R(bb.getDouble(), bb.getDouble(), bb.getDouble(), bb.getDouble());
      else return null;
    }

    public void write (ByteChannel channel) throws IOException {
      ByteBuffer bb = ByteBuffer.allocate(computeLength());
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putInt(shapeType);
      bb.putDouble(points[0].x);
      bb.putDouble(points[0].y);
      bb.putDouble(zValues[0]);
      // M is appended only when hasM is set, keeping the byte count equal to computeLength.
      if(hasM) bb.putDouble(mValues[0]);
      bb.rewind();
      try{
        channel.write(bb);
      }
      catch(IOException ioe) {
        throw ioe;
      }
    }

    public String toString() {
      if(hasM) return new StringBuffer("POINT_Z\r\n")
        .append(points[0].toString()+"\tZ = "+zValues[0]+"\tM = "+mValues[0])
        .toString();
      else return new StringBuffer("POINT_Z\r\n")
          .append(points[0].toString()+"\tZ = "+zValues[0])
          .toString();
    }
}
