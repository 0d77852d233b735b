/*
 * Reads, sizes, writes and prints plain multipoint records of X/Y pairs. read expects the buffer
 * position just past the shape type and takes box, count and points in that order. write emits the
 * shape type first and then the same fields, into a buffer sized by computeLength.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class MultiPoint_R extends Shape_R {

    /**
     * points stays null here; read assigns it once the count is known.
     */
    public MultiPoint_R () {
      this.shapeType = MULTI_POINT;
    }

    public MultiPoint_R (int size) {
        this.shapeType = MULTI_POINT;
        points = new Point[size];
    }

    /**
     * Example: 5 points give 4+32+4+80 = 120 bytes.
     */
    public int computeLength () {
      return
        4 + // shape Type
        32 + // box
        4 + // NumPoints
        points.length*16; // points
    }

    public static Shape_R read (ByteBuffer bb) {
      MultiPoint_R shape =  new MultiPoint_R();
      shape.box = Box.read(bb);
      int nbPts = bb.getInt();
      // A negative count or fewer than 16 bytes per pair throws before any allocation; long
      // arithmetic keeps the product from wrapping.
      if (nbPts < 0 || bb.remaining() < 16L * nbPts) {
        throw new BufferUnderflowException();
      }
      shape.points = new Point[nbPts];
      for (int i=0; i < nbPts; i++) shape.points[i] = new Point(bb.getDouble(), bb.getDouble());
      return shape;
    }

    public void write (ByteChannel channel) throws IOException {
      ByteBuffer bb = ByteBuffer.allocate(computeLength());
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putInt(shapeType);
      // The box is written as held; nothing here recomputes it from the points.
      box.write(bb);
      bb.putInt(points.length);
      for (int i=0; i < points.length; i++) {
        bb.putDouble(points[i].x);
        bb.putDouble(points[i].y); 
      }
      bb.rewind();
      try{
        channel.write(bb);
      }
      catch(IOException ioe) {
        throw ioe;
      }
    }

    public String toString() {
      StringBuffer sb = new StringBuffer("MULTI_POINT\r\n");
      for(int i=0; i<points.length; i++) {
        sb.append(points[i].toString()+"\r\n");
      }
      return sb.toString();
    }
}
