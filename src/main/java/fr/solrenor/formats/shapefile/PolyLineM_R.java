/*
 * Reads, sizes, writes and prints polyline records with part start indexes and optional M values.
 * read expects the buffer position past the shape type and takes box, part count, point count,
 * part starts, X/Y pairs, then M range and values if bytes remain. write emits the type first and
 * then the same fields, into a buffer sized by computeLength, recomputing box and M range on the
 * way. setPartIndexes replaces the starts after a bound check. toString prints the points with a
 * line before each part after the first.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

/**
 * Polyline record of shape type 23, where each part starts at an index into points and M is
 * optional.
 */
public class PolyLineM_R extends ShapeM_R{

  /**
   * partIndexes[j] is the index into points where part j begins.
   */
  int[] partIndexes;

  public PolyLineM_R (int size, int nbParts, boolean hasM) {
    super();
    shapeType = POLY_LINE_M;
    points = new Point[size];
    partIndexes = new int[nbParts];
    this.hasM = hasM;
    if(hasM) {
      mValues = new double[size];
      mRange = new double[2];
    }
  }

  public int[] getPartIndexes () {
    return partIndexes;
  }

  /**
   * The array is taken only if its last start is below the point count; otherwise this throws and
   * the old starts stay. An empty array makes the lookup throw ArrayIndexOutOfBoundsException
   * first.
   */
  public void setPartIndexes (int[] parts) throws Exception { // contrôle insuffisant
    if (parts[parts.length-1] < points.length) partIndexes = parts;
    else throw new Exception("Le nombre total de points ne correspond pas à la somme des points de chaque partie");
  }

  /**
   * Byte count with the shape type included. Example: 2 parts and 5 points give 4+32+4+4+8+80 =
   * 132 bytes, or 132+16+40 = 188 with M.
   */
  public int computeLength () {
    if (hasM) {
      return
          4 + // shape Type
          32 + // box
          4 + // NuParts
          4 + // NumPoints
          partIndexes.length * 4 + // parts
          points.length * 16 + // points
          16 + // m min et m max
          points.length * 8; // les m
    }
    else {
      return
          4 + // shape Type
          32 + // box
          4 + // nb parts
          4 + // NumPoints
          partIndexes.length * 4 + // parts
          points.length * 16; // points
    }
  }

  public static Shape_R read (ByteBuffer bb) {
    Box b = Box.read(bb);
    int nbParts = bb.getInt();
    int size = bb.getInt();
    // Required are 4 bytes per part start and 16 per X/Y pair; long arithmetic keeps large counts
    // from wrapping.
    if (nbParts < 0 || size < 0 || bb.remaining() < 4L * nbParts + 16L * size) {
      throw new BufferUnderflowException();
    }
    // Bytes past the mandatory block are read as M. Example: 2 parts and 5 points need 8+80 = 88
    // bytes, so 88 remaining means no M and 144 means M.
    boolean hasM = bb.remaining() > size * 16 + nbParts * 4;
    PolyLineM_R shape =  new PolyLineM_R(size, nbParts, hasM);
    shape.box = b;
    // Replaces the equally sized array from the constructor before the starts are read in.
    shape.partIndexes = new int[nbParts];
    for (int i=0; i<nbParts; i++) shape.partIndexes[i] = bb.getInt();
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
    // Box and, with M, the M range are recomputed just before they are written, so they follow the
    // current points and values.
    this.setComputedBox();
    box.write(bb);
    bb.putInt(partIndexes.length);
    bb.putInt(points.length);
    for (int i=0; i < partIndexes.length; i++) bb.putInt(partIndexes[i]);
    for (int i=0; i < points.length; i++) {
      bb.putDouble(points[i].x);
      bb.putDouble(points[i].y); 
    }
    if(hasM) {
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
    StringBuffer sb = new StringBuffer("POLY_LINE_M\r\n");
    for(int i=0; i<points.length; i++) {
      // The search starts at index 1, so the first part gets no header. Each later part gets a
      // "partie N" line before its first point; for example, starts {0,3} put "partie 2" before
      // point 3.
      for (int j=1; j<partIndexes.length; j++) {
        if(i==partIndexes[j]) sb.append("partie "+(j+1)+"\r\n");
      }
      sb.append(points[i].toString());
      if(hasM) sb.append("\t(M = "+mValues[i]+")");
      sb.append("\r\n");
    }
    return sb.toString();
  }
}
