/*
 * Holds the 100-byte header shared by .shp and .shx files and converts it to and from a channel.
 * read and write use the same field order: seven big-endian ints (file code, five unused slots,
 * file length in 16-bit words), then a little-endian version, shape type and eight doubles for the
 * x/y box and the z and m ranges. The field defaults make up a header that write can emit as is.
 */
package fr.solrenor.formats.shapefile;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class ShapefileHeader implements ShapeType {

        /**
         * The defaults are the values a valid header carries: file code 9994 and version 1000.
         */
        int fileCode = 9994;
        int[] unused = {0,0,0,0,0};
        /**
         * Counted in 16-bit words, not bytes; Shapefile doubles it.
         */
        int fileLength = 0;
        int version = 1000;
        int shapeType = NULL_SHAPE;
        Box boundingBox = new Box(-1.0E99, -1.0E99, -1.0E99, -1.0E99);
        double zMin = 0;
        double zMax = 0;
        double mMin = 0;
        double mMax = 0;

        public int getFileLength() {
                return this.fileLength;
        }
       
        public void setFileLength(int fileLength) {
                this.fileLength = fileLength;
        }
       
        public int getVersion() {
                return this.version;
        }
       
        public void setVersion(int version) {
                this.version = version;
        }
       
        public int getShapeType() {
                return this.shapeType;
        }
       
        public void setShapeType(int shapeType) {
                this.shapeType = shapeType;
        }
       
        public void setBoundingBox(Box boundingBox) {
                this.boundingBox = boundingBox;
        }
       
       
        public static ShapefileHeader read(ByteChannel channel)
        throws IOException {

                // 7 ints (28 bytes) plus 2 ints (8) plus 8 doubles (64) make up the 100 bytes.
                ByteBuffer bb = ByteBuffer.allocate(100);
                ShapefileHeader header = new ShapefileHeader();
       
                try {
                        // A file shorter than the header is an error.
                        while(bb.hasRemaining()) {
                                if(channel.read(bb) < 0) throw new EOFException("Unexpected end of file in the header");
                        }
                }
                catch(IOException ioe) { throw ioe; }
               
                // rewind, not flip: the loop leaves the buffer full, so the limit is already 100.
                bb.rewind();
                // The first 28 bytes are big-endian; the order has to switch before the version is
                // read.
                bb.order(ByteOrder.BIG_ENDIAN);
               
                header.fileCode = bb.getInt();
                header.unused[0] = bb.getInt();
                header.unused[1] = bb.getInt();
                header.unused[2] = bb.getInt();
                header.unused[3] = bb.getInt();
                header.unused[4] = bb.getInt();
                header.fileLength = bb.getInt();
               
                bb.order(ByteOrder.LITTLE_ENDIAN);
                header.version = bb.getInt();
                header.shapeType = bb.getInt();
                // Fills the Box created with the new header, so each result of read has a box of
                // its own.
                header.boundingBox.setXmin(bb.getDouble());
                header.boundingBox.setYmin(bb.getDouble());
                header.boundingBox.setXmax(bb.getDouble());
                header.boundingBox.setYmax(bb.getDouble());
                header.zMin = bb.getDouble();
                header.zMax = bb.getDouble();
                header.mMin = bb.getDouble();
                header.mMax = bb.getDouble();
                return header;
        }

        public void write(ByteChannel channel) throws IOException {
       
                ByteBuffer bb = ByteBuffer.allocate(100);
                bb.order(ByteOrder.BIG_ENDIAN);
                bb.putInt(fileCode);
                bb.putInt(unused[0]);
                bb.putInt(unused[1]);
                bb.putInt(unused[2]);
                bb.putInt(unused[3]);
                bb.putInt(unused[4]);
                bb.putInt(fileLength);
               
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(version);
                bb.putInt(shapeType);
                bb.putDouble(boundingBox.getXmin());
                bb.putDouble(boundingBox.getYmin());
                bb.putDouble(boundingBox.getXmax());
                bb.putDouble(boundingBox.getYmax());
                bb.putDouble(zMin);
                bb.putDouble(zMax);
                bb.putDouble(mMin);
                bb.putDouble(mMax);
                // rewind returns to position 0 with the limit still at 100, so the whole header is
                // offered to the single write call.
                bb.rewind();

                try{
                        channel.write(bb);
                }
                catch(IOException ioe) { throw ioe; }
        }
}
