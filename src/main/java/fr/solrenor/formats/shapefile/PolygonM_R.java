/*
 * Represents a 2D polygon whose points may carry a measure, converting it between little-endian
 * bytes and objects. hasM is given to the constructor or inferred by read from leftover bytes. It
 * decides whether mValues and mRange exist and whether the M section is read, counted by
 * computeLength and written. read takes box, counts, part starts and X/Y pairs, then optionally
 * the M range and values. write calls setComputedBox and recomputes the M range, then puts the
 * type and fields in that same order.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class PolygonM_R extends ShapeM_R {

  int[] partIndexes;

  public PolygonM_R(int size, int nbParts, boolean hasM) {
    shapeType = POLYGON_M;
    points = new Point[size];
    // No Z arrays are allocated here, only points, part starts and, with M, the measure arrays.
    partIndexes = new int[nbParts];
    this.hasM = hasM;
    if (hasM) { mValues = new double[size]; mRange = new double[2]; }
  }
  
  public int[] getPartIndexes() {
    return partIndexes;
  }
  
  public void setPartIndexes(int[] parts) throws Exception {
    // Only the last start is checked against the point count. An empty array throws
    // ArrayIndexOutOfBoundsException, and the given array is kept by reference.
    if (parts[parts.length-1] < points.length) { partIndexes = parts; }
    else throw new Exception("Le nombre total de points ne correspond pas à la somme des points de chaque partie");
  }
  
  public int computeLength() {
    // With M, 16 bytes for the M range and 8 per point are added to the 44 fixed bytes and 16 per
    // point. Example: 4 points in 1 part give 60+96+4 = 160 with M and 44+64+4 = 112 without.
    return hasM ? 60 + points.length*24 + partIndexes.length*4 :
                  44 + points.length*16 + partIndexes.length*4;
  }

    public static Shape_R read(ByteBuffer bb) {
        Box box = Box.read(bb);
        int nbParts = bb.getInt();
        int size = bb.getInt();
        if (nbParts < 0 || size < 0 ||
            (long)nbParts*4 + (long)size*16 > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        // Any byte left after the part starts and points means an M section follows. Example: 1
        // part and 4 points use 4+64 = 68 bytes, so 116 remaining sets hasM and 68 does not.
        boolean hasM = bb.remaining() > size*16+nbParts*4;
        PolygonM_R shape = new PolygonM_R(size, nbParts, hasM);

        shape.box = box;
        shape.partIndexes = new int[nbParts];
        for (int i=0; i<nbParts; i++) {
            shape.partIndexes[i] = bb.getInt();
        }
        for (int i=0; i<size; i++) {
            shape.points[i] = new Point(bb.getDouble(), bb.getDouble());
        }
        // A short M section makes getDouble throw BufferUnderflowException partway, after the
        // points are already filled.
        if (shape.hasM) {
            shape.mRange[0] = bb.getDouble();
            shape.mRange[1] = bb.getDouble();
            for (int i=0; i<size; i++) {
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
    // partIndexes
    for (int i=0; i<partIndexes.length; i++) { bb.putInt(partIndexes[i]); }
    // points values
    for (int i=0; i<points.length; i++) {
      bb.putDouble(points[i].x);
      bb.putDouble(points[i].y);
    }
    if (hasM) {
      // The M range is rebuilt from mValues just before writing, replacing any range set with
      // setMrange.
      this.setComputedMrange();
      bb.putDouble(mRange[0]);
      bb.putDouble(mRange[1]);
      for (int i=0; i<points.length; i++) { bb.putDouble(mValues[i]); }
    }
    
    // Rewinding after filling the buffer to capacity lets the one write send all computeLength
    // bytes.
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
        StringBuffer sb = new StringBuffer("POLYGON_M\r\n");
        for (int i = 0; i < points.length; i++) {
            // j starts at 0 here, so every part, the first included, gets a "contour n" header
            // before its start point.
            for (int j = 0; j < partIndexes.length; j++) {
                if (i == partIndexes[j]) {
                    sb.append("contour " + (j + 1) + "\r\n");
                }
            }
            sb.append(points[i].toString());
            if (hasM) {
                sb.append("\t(M = " + mValues[i] + ")");
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
