/*
 * Holds a 2D polyline made of one or more parts and converts it between little-endian bytes and
 * objects. read takes the box, both counts, part starts and X/Y pairs from a buffer, after
 * checking that the counts fit in what remains. write calls setComputedBox, then puts the type and
 * the same fields in the same order into a buffer sized by computeLength before sending it to a
 * channel. toString lists the points and marks where each part after the first begins.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class PolyLine_R extends Shape_R {
  
  int[] partIndexes;

  public PolyLine_R(int size, int nbParts) {
    shapeType = POLY_LINE;
    points = new Point[size];
    partIndexes = new int[nbParts];
  }
  
  public int[] getPartIndexes() {
    return partIndexes;
  }
  
  public void setPartIndexes(int[] parts) throws Exception {
    // Only the last start is compared with the point count. An empty array throws
    // ArrayIndexOutOfBoundsException, and the array is stored by reference.
    if (parts[parts.length-1] < points.length) { partIndexes = parts; }
    else throw new Exception("Le nombre total de points ne correspond pas à la somme des points de chaque partie");
  }

  public int computeLength() {
    // 44 fixed bytes for type, box and the two counts, 4 per part start and 16 per point; 3 points
    // in 1 part give 44+48+4 = 96.
    return 44 + points.length*16 + partIndexes.length*4;
  }

    public static Shape_R read(ByteBuffer bb) {
        Box box = Box.read(bb);
        int nbParts = bb.getInt();
        int size = bb.getInt();
        // Negative counts, or counts needing more than the remaining bytes, raise
        // BufferUnderflowException before any array is allocated. The long casts stop the sum from
        // wrapping.
        if (nbParts < 0 || size < 0 ||
            (long)nbParts*4 + (long)size*16 > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        PolyLine_R shape =  new PolyLine_R(size, nbParts);
        shape.box = box;
        for (int i=0; i<nbParts; i++) {
            shape.partIndexes[i] = bb.getInt();
        }
        for (int i=0; i<size; i++) {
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
    // setComputedBox runs before this write, so the box written is whatever that call leaves in
    // box.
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
    
    // All computeLength bytes were put, so rewind exposes the full record to the single channel
    // write.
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
        StringBuffer sb = new StringBuffer("POLY_LINE\r\n");
        for (int i = 0; i < points.length; i++) {
            // Counting from 1 skips a header for the first part; each later part gets "partie n"
            // just before its first point.
            for (int j = 1; j < partIndexes.length; j++) {
                if (i == partIndexes[j]) {
                    sb.append("partie " + (j + 1) + "\r\n");
                }
            }
            sb.append(points[i].toString() + "\r\n");
        }
        return sb.toString();
    }
}
