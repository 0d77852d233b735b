/*
 * Reads, sizes, writes and prints multipoint records with optional M values. read builds an
 * instance from a buffer whose position is already past the shape type, and decides on M from the
 * bytes left after the X/Y pairs. write emits type, box, count, points and, with M, the range and
 * values, into a buffer sized by computeLength. toString lists one point per line.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class MultiPointM_R extends ShapeM_R {


  public MultiPointM_R (int size, boolean hasM) {
    super();
    shapeType = MULTI_POINT_M;
    points = new Point[size];
    this.hasM = hasM;
    if(hasM) {
      mValues = new double[size];
      mRange = new double[2];
    }
  }


  /**
   * Example: 3 points give 4+32+4+48 = 88 bytes, or 88+16+24 = 128 with M.
   */
  public int computeLength () {
    if (hasM) {
      return
          4 + // shape Type
          32 + // box
          4 + // NumPoints
          points.length * 16 + // points
          16 + // m min and max
          points.length * 8; // les m
    }
    else {
      return
          4 + // shape Type
          32 + // box
          4 + // NumPoints
          points.length * 16; // points
    }
  }

  public static Shape_R read (ByteBuffer bb) {
    Box b = Box.read(bb);
    int size = bb.getInt();
    // Long arithmetic keeps a large count from wrapping; only the 16 bytes per X/Y pair are
    // required.
    if (size < 0 || bb.remaining() < 16L * size) {
      throw new BufferUnderflowException();
    }
    // Bytes beyond the X/Y pairs are read as the M range and values. For 3 points, 48 remaining
    // means no M and 88 means M.
    boolean hasM = bb.remaining() > size * 16;
    MultiPointM_R shape =  new MultiPointM_R(size, hasM);
    shape.box = b;
    for (int i=0; i<size; i++) shape.points[i] = new Point(bb.getDouble(), bb.getDouble());
    if(shape.hasM) {
      shape.mRange[0] = bb.getDouble();
      shape.mRange[1] = bb.getDouble();
      for (int i=0; i<size; i++) shape.mValues[i] = bb.getDouble();
    }
    return shape;
  }

  public void  write (ByteChannel channel) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(computeLength());
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putInt(shapeType);
    this.setComputedBox();
    box.write(bb);
    bb.putInt(points.length);
    for (int i=0; i < points.length; i++) {
      bb.putDouble(points[i].x);
      bb.putDouble(points[i].y); 
    }
    if(hasM) {
     // The M range is recomputed just before it is written, so it follows the current mValues.
     this.setComputedMrange();
      bb.putDouble(mRange[0]);
      bb.putDouble(mRange[1]);
      for (int i=0; i < points.length; i++) bb.putDouble(mValues[i]);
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
    StringBuffer sb = new StringBuffer("MULTI_POINT_M\r\n");
    for(int i=0; i<points.length; i++) {
      sb.append(points[i].toString());
      if(hasM) sb.append("\t(M = "+mValues[i]+")");
      sb.append("\r\n");
    }
    return sb.toString();
  }
}
