/*
 * Holds a 2D polygon as points split into parts by start indexes and converts it between
 * little-endian bytes and objects. read takes the box from Box.read and reads both counts,
 * rejecting them if they cannot fit in the remaining bytes, then fills part starts and X/Y pairs.
 * write calls setComputedBox and puts type, box, counts, starts and points, in that order, into a
 * buffer of exactly computeLength bytes. toString marks each part with a "contour n" header.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class Polygon_R extends Shape_R {
  
  int[] partIndexes;

  public Polygon_R(int size, int nbParts) {
    shapeType = POLYGON;
    points = new Point[size];
    partIndexes = new int[nbParts];
  }
  
  public int[] getPartIndexes() {
    return partIndexes;
  }
  
  public void setPartIndexes(int[] parts) throws Exception {
    // Only the last start is checked. The array is stored without a copy, and an empty one throws
    // ArrayIndexOutOfBoundsException.
    if (parts[parts.length-1] < points.length) { partIndexes = parts; }
    else throw new Exception("Le nombre total de points ne correspond pas à la somme des points de chaque partie");
  }

  public int computeLength() {
    // 44 fixed bytes for type, box and counts, then 4 per part and 16 per point; 5 points in 1
    // part give 44+80+4 = 128.
    return 44 + points.length*16 + partIndexes.length*4;
  }

    public static Shape_R read(ByteBuffer bb) {
        Box box = Box.read(bb);
        int nbParts = bb.getInt();
        int size = bb.getInt();
        // Negative counts, or counts larger than the bytes left, throw BufferUnderflowException
        // before allocation. Casting to long keeps the product from wrapping.
        if (nbParts < 0 || size < 0 ||
            (long) nbParts * 4 + (long) size * 16 > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        Polygon_R shape = new Polygon_R(size, nbParts);
        shape.box = box;
        for (int i = 0; i < nbParts; i++) {
            shape.partIndexes[i] = bb.getInt();
        }
        for (int i = 0; i < size; i++) {
            shape.points[i] = new Point(bb.getDouble(), bb.getDouble());
        }
        return shape;
    }

  public void write(ByteChannel channel) throws IOException {    
    ByteBuffer bb = ByteBuffer.allocate(computeLength());
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putInt(shapeType);
    
    // box writing
    this.setComputedBox();    
    // setComputedBox is called first, so the box written is the one that call leaves.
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
    
    // With the buffer filled to capacity, rewind is enough to send it all.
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
        StringBuffer sb = new StringBuffer("POLYGON\r\n");
        for (int i = 0; i < points.length; i++) {
            // Each part, including the first, gets a header; partIndexes {0,4} prints "contour 1"
            // before point 0 and "contour 2" before point 4.
            for (int j = 0; j < partIndexes.length; j++) {
                if (i == partIndexes[j]) {
                    sb.append("contour " + (j + 1) + "\r\n");
                }
            }
            sb.append(points[i].toString() + "\r\n");
        }
        return sb.toString();
    }
}
