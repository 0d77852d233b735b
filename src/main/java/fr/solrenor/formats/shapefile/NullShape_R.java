/*
 * Empty record carrying only its shape type: write emits four bytes and read consumes nothing.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class NullShape_R extends Shape_R {

    public NullShape_R () {
      super();
      this.shapeType = NULL_SHAPE;
    }

    public int computeLength () {
      return 4;
    }

    /**
     * No bytes are read, so the buffer position is left unchanged.
     */
    public static Shape_R read (ByteBuffer bb) {
      return new NullShape_R();
    }

    public void write (ByteChannel channel) throws IOException {
      ByteBuffer bb = ByteBuffer.allocate(4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putInt(shapeType);
      bb.rewind();
      try{
        channel.write(bb);
      }
      catch(IOException ioe) {
        throw ioe;
      }
    }

    public String toString() {
      return "NULL_SHAPE";
    }
}
