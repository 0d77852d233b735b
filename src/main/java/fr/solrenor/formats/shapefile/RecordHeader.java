/*
 * Holds a record's number and content length and moves them as 8 big-endian bytes to and from a
 * channel. read loops until all 8 bytes arrive and then decodes number and length; write encodes
 * them in the same order.
 */
package fr.solrenor.formats.shapefile;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class RecordHeader implements ShapeType {
  
  int recordNumber = 0;
  int recordLength = 0;   // 16-bit words (i.e. length in bytes = recordLength*2)
    
    public RecordHeader() {
    }

    public RecordHeader(int number, int length) {
        recordNumber = number;
        recordLength = length;
    }

    public int getRecordNumber() {
    return recordNumber;
  }

  public void setRecordNumber(int recordNumber) {
    this.recordNumber = recordNumber;
  }

  public int getRecordLength() {
    return recordLength;
  }

  public void setRecordLength(int recordLength) {
    this.recordLength = recordLength;
  }
  
  public static RecordHeader read(ByteChannel channel) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(8);
    try {
      // A channel may return fewer bytes per call, so reading repeats until the buffer is full. A
      // negative result means the channel ended inside the header.
      while (bb.hasRemaining()) {
        if (channel.read(bb) < 0) throw new EOFException("Unexpected end of file in a record header");
      }
    }
    catch (IOException ioe) {
      throw ioe;
    }
    // Position goes back to zero so the two ints are decoded from the start. The order is
    // big-endian, unlike the little-endian shape content.
    bb.rewind();
    bb.order(ByteOrder.BIG_ENDIAN);
    return new RecordHeader(bb.getInt(), bb.getInt());
  }

  public void write(ByteChannel channel) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(8);
    bb.order(ByteOrder.BIG_ENDIAN);
    bb.putInt(recordNumber);
    bb.putInt(recordLength);
    // Rewind exposes the 8 bytes just put for the write.
    bb.rewind();
    try {channel.write(bb);}
    catch (IOException ioe) {
      throw ioe;
    }
  }
}
