/*
 * Holds a whole .shp file in memory as its 100-byte header plus a list of shapes, and reads or
 * writes it through a byte channel. read walks the records until the header's file length is
 * reached, and write emits the header followed by each shape behind a numbered record header.
 * writeIndex produces the matching .shx content from the same list. Lengths on disk count 16-bit
 * words, so each conversion here multiplies or divides by 2. The static readHeader and readNext
 * let a caller stream records one at a time instead.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class Shapefile implements ShapeType {

        ShapefileHeader header;
        ArrayList records = new ArrayList();
        /**
         * Byte offset reached by read; it lives on the object, so a second read continues from the
         * first one's end and appends to records.
         */
        int index = 0;
        int fileLength = 0;

        public ShapefileHeader getShapefileHeader() {
                return this.header;
        }

        public void setShapefileHeader(ShapefileHeader header) {
                this.header = header;
        }

        public ArrayList getRecords() {
                return this.records;
        }
       
        public void setRecords(ArrayList records) {
                this.records = records;
        }

        /**
         * Only the upper bound is checked; a negative index reaches ArrayList.get, which throws
         * IndexOutOfBoundsException.
         */
        public Record getRecord(int index) throws Exception {
                if(index < records.size()) return (Record) records.get(index);
                throw new Exception("This record does not exists");
        }
       
        public void setRecord(Record record, int index) throws Exception {
                if(index < records.size()) records.set(index, record);
                else throw new Exception("This record does not exists");
        }
       
        public void read(ByteChannel channel)
        throws IOException {
               
                try {
                        header = ShapefileHeader.read(channel);
                        index += 100; // size of the file header
                        fileLength = header.getFileLength() * 2;
                        // Each pass consumes an 8-byte record header plus its content. With a file
                        // length of 64 words (128 bytes) and one record of 10 words, index goes
                        // from 100 to 128 and the loop ends; a file length of 50 words means no
                        // records.
                        while(index < fileLength) {
                                RecordHeader recHeader = RecordHeader.read(channel);
                                Shape_R shape = Shape_R.read(channel, recHeader.getRecordLength()*2);
                                records.add(shape);
                                index += recHeader.getRecordLength() * 2;
                                index += 8; // size of a record header : 2*4 = 8
                        }
                }
                catch(IOException ioe) { throw ioe; }
}

        // Static helpers reading straight from the channel; they do not fill the records list
        public static ShapefileHeader readHeader(FileChannel channel)
        throws IOException {
               
                try {
                        return ShapefileHeader.read(channel);
                }
                catch(IOException ioe) { throw ioe; }
        }
       
        /**
         * Works from the channel's current position, so a caller reads the header first with
         * readHeader, then calls this until it returns null at the end of the file.
         */
        public static Shape_R readNext(FileChannel channel)
        throws IOException {
               
                try {
                        if(channel.position() >= channel.size()) {
                                return null;
                        }
                        RecordHeader recHeader = RecordHeader.read(channel);
                        return Shape_R.read(channel, recHeader.getRecordLength()*2);
                }
                catch(IOException ioe) { throw ioe; }
        }
       
        public void write(ByteChannel channel)
        throws IOException {
                try{
                        // The header is written as held; its file length and box are not
                        // recomputed from the records.
                        header.write(channel);
                        for(int i=0; i<records.size(); i++) {
                                Shape_R shape = (Shape_R) records.get(i);
                                // Record numbers count from 1, and the content length is halved
                                // from bytes to words.
                                RecordHeader rh = new RecordHeader(i+1, shape.computeLength()/2);
                                rh.write(channel);
                                shape.write(channel);
                        }
                }
                catch(IOException ioe) { throw ioe; }
       
        }
       
       
        public void writeIndex(ByteChannel channel) throws IOException {
       
                ByteBuffer bb = ByteBuffer.allocate(100);
                bb.order(ByteOrder.BIG_ENDIAN);
                bb.putInt(header.fileCode);
                bb.putInt(header.unused[0]);
                bb.putInt(header.unused[1]);
                bb.putInt(header.unused[2]);
                bb.putInt(header.unused[3]);
                bb.putInt(header.unused[4]);
                // File length in words: 50 for the 100-byte header plus 4 per 8-byte entry, so 3
                // records give 62 words (124 bytes).
                bb.putInt(50+4*records.size());
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(header.version);
                bb.putInt(header.shapeType);
                bb.putDouble(header.boundingBox.getXmin());
                bb.putDouble(header.boundingBox.getYmin());
                bb.putDouble(header.boundingBox.getXmax());
                bb.putDouble(header.boundingBox.getYmax());
                bb.putDouble(header.zMin);
                bb.putDouble(header.zMax);
                bb.putDouble(header.mMin);
                bb.putDouble(header.mMax);
                bb.rewind();
               
                // Index entries are big-endian; this order holds through the clear and flip calls
                // in the loop.
                bb.order(ByteOrder.BIG_ENDIAN);
                try{

                        channel.write(bb);
                        // Offset in words of the first record, just past the 100-byte .shp header.
                        int cursor = 50;

                        for(int i=0; i<records.size(); i++) {
                               
                                Shape_R shape = (Shape_R) records.get(i);
                                bb.clear();
                                int length = shape.computeLength()/2;
                                bb.putInt(cursor);
                                // The next offset skips this record's content plus its 4-word
                                // header, so a first record of 10 words puts the second at 64.
                                cursor += length + 4;
                                bb.putInt(length);
                                bb.flip();
                                channel.write(bb);
                        }

                }
                catch(IOException ioe) { throw ioe; }
        }
}
