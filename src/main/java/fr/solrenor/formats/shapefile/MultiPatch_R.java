/*
 * Reads, sizes, writes and prints multipatch records. Points, Z values and optional M values are
 * held in parallel arrays, with two per-part arrays for start indexes and type codes. The static
 * read fills a new instance from a buffer whose position is already past the shape type, and
 * decides whether M data exist from the bytes left over. write puts the type first and then the
 * same fields in the same order, into a buffer sized by computeLength, so read, write and
 * computeLength must change together. toString walks the points and marks where each part begins.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

/**
 * Multipatch record of shape type 31: each part has a start index into points and a type code,
 * every point carries a Z, and M is optional.
 */
public class MultiPatch_R extends ShapeZ_R {

  /**
   * partIndexes[j] is the index into points where part j begins; partTypes[j] is that part's code,
   * which toString labels 0 triangle strip through 5 ring.
   */
  int[] partIndexes; // Array of length NumParts
  int[] partTypes;  // Array of length NumParts

  /**
   * The arrays are only sized here and filled later; mValues and mRange exist only when hasM is
   * true, so every M access below is guarded by that flag.
   */
  public MultiPatch_R (int size, int nbParts, boolean hasM) {
    super ();
    shapeType = MULTI_PATCH;
    points = new Point[size];
    zValues = new double[size];
    zRange = new double[2];
    partIndexes = new int[nbParts];
    partTypes = new int[nbParts];
    this.hasM = hasM;
    if(hasM) {
      mValues = new double[size];
      mRange = new double[2];
    }
  }

  public int[] getPartIndexes () {
    return partIndexes;
  }

  public int[] getPartTypes () {
    return partTypes;
  }

  public int getPartType (int i) {
    return partTypes[i];
  }

  /**
   * The array is taken only if its last start index is below the point count; otherwise this
   * throws and the old starts stay. An empty array makes the index lookup itself throw
   * ArrayIndexOutOfBoundsException. partTypes is not resized here.
   */
  public void setPartIndexes (int[] parts) throws Exception{ // contrôle insuffisant
    if (parts[parts.length-1] < points.length) partIndexes = parts;
    else throw new Exception("Le nombre total de points ne correspond pas à la somme des points de chaque partie");
  }
  
  /**
   * Byte count of the record, shape type included. Example: 1 part and 4 points without M give
   * 4+32+4+4+4+4+64+16+32 = 164; with M add 16+32 for 212.
   */
  public int computeLength () {
    if (hasM) {
      return
        4 + // shape Type
        32 + // box
        4 + // NuParts
        4 + // NumPoints
        partIndexes.length * 4 + // parts
        partIndexes.length * 4 + // parts
        points.length * 16 + // points
        16 + // z min et z max
        points.length * 8 + // les z
        16 + // m min et m max
        points.length * 8; // les m
    }
    else {
      return
          4 + // shape Type
          32 +// box
          4 + // nb parts
          4 + // NumPoints
          partIndexes.length * 4 + // parts
          partIndexes.length * 4 + // parts
          points.length * 16 + // points
          16 + // z min et z max
          points.length * 8; // les z
    }
  }

  public static Shape_R read (ByteBuffer bb) {
    Box b = Box.read(bb);
    int nbParts = bb.getInt();
    int size = bb.getInt();
    // Long arithmetic keeps large counts from wrapping into a small total. The minimum is 8 bytes
    // per part for starts and types, 24 per point for X, Y and Z, and 16 for the Z range.
    if (nbParts < 0 || size < 0 || bb.remaining() < 8L * nbParts + 24L * size + 16) {
      throw new BufferUnderflowException();
    }
    // Any bytes past the mandatory block are read as the M section. Example: 1 part and 4 points
    // need 8+96+16 = 120 bytes, so 120 remaining means no M and 168 means M.
    boolean hasM = bb.remaining() > size * 24 + nbParts * 8 + 16;
    MultiPatch_R shape =  new MultiPatch_R(size, nbParts, hasM);
    shape.box = b;
    shape.partIndexes = new int[nbParts];
    shape.partTypes = new int[nbParts];
    for (int i=0; i<nbParts; i++) shape.partIndexes[i] = bb.getInt();
    for (int i=0; i<nbParts; i++) shape.partTypes[i] = bb.getInt();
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
    // setComputedBox runs before box is written, so the box written is the one it leaves.
    this.setComputedBox();
    box.write(bb);
    bb.putInt(partIndexes.length);
    bb.putInt(points.length);
    for (int i=0; i < partIndexes.length; i++) bb.putInt(partIndexes[i]);
    for (int i=0; i < partIndexes.length; i++) bb.putInt(partTypes[i]);
    for (int i=0; i < points.length; i++) {
      bb.putDouble(points[i].x);
      bb.putDouble(points[i].y); 
    }
    this.setComputedZrange();
    bb.putDouble(zRange[0]);
    bb.putDouble(zRange[1]);
    for (int i=0; i < points.length; i++) bb.putDouble(zValues[i]);
    if(hasM) {
      this.setComputedMrange();
      bb.putDouble(mRange[0]);
      bb.putDouble(mRange[1]);
      for (int i=0; i < points.length; i++) bb.putDouble(mValues[i]);
    }
    // After the puts the position is at the end; rewind sets it back to zero so the channel sends
    // the whole record.
    bb.rewind();
    try{
      channel.write(bb);
    }
    catch(IOException ioe) {
      throw ioe;
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("POLYGON_Z\r\n");
    for(int i=0; i<points.length; i++) {
      for (int j=0; j<partIndexes.length; j++) {
        // A part header and its type label go just before the point that starts that part, on the
        // same line as the point. Example: starts {0,4} put "partie 1" before point 0 and "partie
        // 2" before point 4.
        if(i==partIndexes[j]) {
          sb.append("partie "+(j+1));
          switch (partTypes[j]) {
            case 0 : sb.append(" (triangle strip)");break;
            case 1 : sb.append(" (triangle fan)");break;
            case 2 : sb.append(" (outer ring)");break;
            case 3 : sb.append(" (inner ring)");break;
            case 4 : sb.append(" (first ring)");break;
            case 5 : sb.append(" (ring)");break;
            default : sb.append(" (inconnu)");
          }
        }
      }
      sb.append(points[i].toString()+"\tZ = "+zValues[i]);
      if(hasM) sb.append("\t(M = "+mValues[i]+")");
      sb.append("\r\n");
    }
    return sb.toString();
  }
}
