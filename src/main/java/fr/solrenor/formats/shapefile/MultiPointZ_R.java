/*
 * Reads, sizes, writes and prints multipoint records where every point has a Z value and M is
 * optional. read expects the buffer position just past the shape type, reads box, count, X/Y
 * pairs, Z range and Z values, and treats any surplus as M. write emits the shape type followed by
 * the same order, into a buffer sized by computeLength.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class MultiPointZ_R extends ShapeZ_R {

  public MultiPointZ_R (int size, boolean hasM) {
    super();
    shapeType = MULTI_POINT_Z;
    points = new Point[size];
    zValues = new double[size];
    zRange = new double[2];
    this.hasM = hasM;
    if(hasM) {
      mValues = new double[size];
      mRange = new double[2];
    }
  }

  /**
   * Example: 2 points give 4+32+4+32+16+16 = 104 bytes, or 104+16+16 = 136 with M.
   */
  public int computeLength () {
    if (hasM) {
      return
        4 + // shape Type
        32 + // box
        4 + // NumPoints
        points.length * 16 + // points
        16 + // z min et z max
        points.length * 8 + // les z
        16 + // m min et m max
        points.length * 8; // les m
    }
    else {
      return
          4 + // shape Type
          32 + // box
          4 + // NumPoints
          points.length * 16 + // points
          16 + // z min et z max
          points.length * 8; // les z
    }
  }

  public static Shape_R read (ByteBuffer bb) {
    Box b = Box.read(bb);
    int size = bb.getInt();
    // Required are 24 bytes per point (X, Y, Z) plus 16 for the Z range; long arithmetic keeps the
    // total from wrapping.
    if (size < 0 || bb.remaining() < 24L * size + 16) {
      throw new BufferUnderflowException();
    }
    // For 2 points the mandatory part is 64 bytes; anything above that is read as the M section.
    boolean hasM = bb.remaining() > size * 24 + 16;
    MultiPointZ_R shape =  new MultiPointZ_R(size, hasM);
    shape.box = b;
    for (int i=0; i<size; i++) shape.points[i] = new Point(bb.getDouble(), bb.getDouble());
    shape.zRange[0] = bb.getDouble();
    shape.zRange[1] = bb.getDouble();
    for (int i=0; i<size; i++) shape.zValues[i] = bb.getDouble();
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
    // Only the Z range is recomputed here; box and mRange are written as they stand.
    this.setComputedZrange();
    box.write(bb);
    bb.putInt(points.length);
    for (int i=0; i < points.length; i++) {
      bb.putDouble(points[i].x);
      bb.putDouble(points[i].y); 
    }
    bb.putDouble(zRange[0]);
    bb.putDouble(zRange[1]);
    for (int i=0; i < points.length; i++) bb.putDouble(zValues[i]);
    if(hasM) {
      bb.putDouble(mRange[0]);
      bb.putDouble(mRange[1]);
      for (int i=0; i < points.length; i++) bb.putDouble(mValues[i]);
    }
    // rewind returns the position to zero so the channel writes the record from its start.
    bb.rewind();
    try{
      channel.write(bb);
    }
    catch(IOException ioe) {
      throw ioe;
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("MULTI_POINT_Z\r\n");
    for(int i=0; i<points.length; i++) {
      sb.append(points[i].toString()+"\tZ = "+zValues[i]);
      if(hasM) sb.append("\t(M = "+mValues[i]+")");
      sb.append("\r\n");
    }
    return sb.toString();
  }
}
