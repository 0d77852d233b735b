/*
 * Pairs a record header with its shape and reads or writes them in that order on a channel. read
 * gets the header first because its length tells Shape_R.read how many content bytes follow.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.channels.ByteChannel;

public class Record implements ShapeType {
    
    RecordHeader header;
    Shape_R shape;
    
    public Record() {}
    public Record(RecordHeader header, Shape_R shape) {
        this.header = header;
        this.shape = shape;
    }
    public RecordHeader getheader() { return header; }
    public void setHeader(RecordHeader header) { this.header = header; }
    public Shape_R getshape() { return shape; }
    public void setShape(Shape_R s) { shape = s; }

  public static Record read(ByteChannel channel) throws IOException {
    RecordHeader header;
    try {
      header = RecordHeader.read(channel);
      // The header counts 16-bit words, so doubling gives bytes; a length of 28 means 56 content
      // bytes.
      int recordLength = header.getRecordLength()*2;
      return new Record(header, Shape_R.read(channel, recordLength));
    } 
    catch (IOException ioe) {
      throw ioe;
    }
  }
  
  public void write(ByteChannel channel) throws IOException {
    try {
      // The header is written as stored, and its length is not derived from the shape here.
      header.write(channel);
      shape.write(channel);
    }
    catch (IOException ioe) {
      throw ioe;
    }    
  }
  
}
