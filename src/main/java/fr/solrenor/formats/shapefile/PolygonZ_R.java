/*
 * Represents a 3D polygon with optional per-point measures and converts it between little-endian
 * bytes and objects. The constructor sizes points, zValues and mValues to the same count, so one
 * point index addresses all three. read fills part starts, X/Y pairs, the Z range and values, then
 * the M range and values when extra bytes remain. write calls setComputedBox and recomputes the Z
 * and M ranges, then puts the type and the same fields into a buffer of computeLength bytes before
 * one channel write. toString prints each point with its Z and, if present, its M.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class PolygonZ_R extends ShapeZ_R {

  int[] partIndexes;

  public PolygonZ_R(int size, int nbParts, boolean hasM) {
    shapeType = POLYGON_Z;
    points = new Point[size];
    zValues = new double[size];
    zRange = new double[2];
    partIndexes = new int[nbParts];
    this.hasM = hasM;
    if (hasM) { mValues = new double[size]; mRange = new double[2]; }
  }
  
  public int[] getPartIndexes() {
    return partIndexes;
  }

    public void setPartIndexes(int[] parts) throws Exception {
        // Only the final start is compared with the point count; earlier starts are not checked,
        // and an empty array throws ArrayIndexOutOfBoundsException.
        if (parts[parts.length - 1] < points.length) {
            partIndexes = parts;
        } else {
            throw new Exception("Le nombre total de points ne correspond pas à la somme des points de chaque partie");
        }
    }

  public int computeLength() {
    // 44 fixed bytes, 16 per point for X and Y, 16 for the Z range and 8 per Z. With M, add
    // another 16 plus 8 per point. Example: 5 points in 2 parts with M give 76+160+8 = 244.
    return hasM ? 76 + points.length*32 + partIndexes.length*4 :
                  60 + points.length*24 + partIndexes.length*4;
  }

    public static Shape_R read(ByteBuffer bb) {
        Box box = Box.read(bb);
        int nbParts = bb.getInt();
        int size = bb.getInt();
        // The long arithmetic keeps large counts from wrapping. The required size covers part
        // starts, points, the Z range and Z values.
        if (nbParts < 0 || size < 0 ||
            (long) nbParts * 4 + (long) size * 24 + 16 > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        // The same sum fits in an int here because it passed the check above, and any excess is
        // taken as an M section. Example: 2 parts and 5 points need 8+120+16 = 144 bytes, so 144
        // remaining leaves hasM false.
        boolean hasM = bb.remaining() > size * 24 + nbParts * 4 + 16;
        PolygonZ_R shape = new PolygonZ_R(size, nbParts, hasM);
        shape.box = box;
        shape.partIndexes = new int[nbParts];
        for (int i = 0; i < nbParts; i++) {
            shape.partIndexes[i] = bb.getInt();
        }
        for (int i = 0; i < size; i++) {
            shape.points[i] = new Point(bb.getDouble(), bb.getDouble());
        }
        shape.zRange[0] = bb.getDouble();
        shape.zRange[1] = bb.getDouble();
        for (int i = 0; i < size; i++) {
            shape.zValues[i] = bb.getDouble();
        }
        // Missing M bytes surface as BufferUnderflowException from getDouble.
        if (shape.hasM) {
            shape.mRange[0] = bb.getDouble();
            shape.mRange[1] = bb.getDouble();
            for (int i = 0; i < size; i++) {
                shape.mValues[i] = bb.getDouble();
            }
        }
        return shape;
    }
  public void write(ByteChannel channel) throws IOException {    
    ByteBuffer bb = ByteBuffer.allocate(computeLength());
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putInt(shapeType);
    
    // box writing
    this.setComputedBox();    
    box.write(bb);        

    // number of parts
    bb.putInt(partIndexes.length);
    // number of points
    bb.putInt(points.length);
    for (int i=0; i<partIndexes.length; i++) { bb.putInt(partIndexes[i]); }
    for (int i=0; i<points.length; i++) {
      bb.putDouble(points[i].x);
      bb.putDouble(points[i].y);
    }
    // The Z range is recomputed from zValues, so a range set through setZrange is not the one
    // written.
    this.setComputedZrange();
    bb.putDouble(zRange[0]);
    bb.putDouble(zRange[1]);
    for (int i=0; i<points.length; i++) { bb.putDouble(zValues[i]); }
    if (hasM) {
      this.setComputedMrange();
      bb.putDouble(mRange[0]);
      bb.putDouble(mRange[1]);
      for (int i=0; i<points.length; i++) { bb.putDouble(mValues[i]); }
    }
    
    // The buffer is exactly full, so rewinding exposes every byte for the channel write.
    bb.rewind();
    try {
      channel.write(bb);
    }
    catch (IOException ioe) {
      throw ioe;
    }
    
  }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("POLYGON_Z\r\n");
        for (int i = 0; i < points.length; i++) {
            // Unlike the polyline variants, the loop starts at 0, so the first part also gets its
            // "contour 1" header.
            for (int j = 0; j < partIndexes.length; j++) {
                if (i == partIndexes[j]) {
                    sb.append("contour " + (j + 1) + "\r\n");
                }
            }
            sb.append(points[i].toString() + "\tZ = " + zValues[i]);
            if (hasM) {
                sb.append("\t(M = " + mValues[i] + ")");
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
