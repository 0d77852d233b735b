/*
 * Holds one shapefile geometry as a shape type code, an array of points and a bounding box, and
 * turns one record's bytes into the matching subclass. The static read fills a buffer with exactly
 * one record's content and takes its first little-endian int as the shape type. It then hands the
 * buffer, now positioned just past that int, to the matching subclass's own static read.
 * Subclasses supply computeLength and write; the box can be set directly or derived from the
 * points with setComputedBox.
 */
package fr.solrenor.formats.shapefile;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;

public abstract class Shape_R implements ShapeType {

        /**
         * Stays NULL_SHAPE until a setter or subclass changes it.
         */
        int shapeType = NULL_SHAPE;
        Point[] points;
        Box box;

        public int getShapeType(){
                return this.shapeType;
        }
        public void setShapeType(int shapeType) {
                this.shapeType = shapeType;
        }

        public Point getPoint(int i) throws IndexOutOfBoundsException {
                if(i<0||i>=points.length) throw new IndexOutOfBoundsException();
                return this.points[i];
        }
       
        public void setPoint(Point pt, int i) throws IndexOutOfBoundsException {
                if(i<0||i>=points.length) throw new IndexOutOfBoundsException();
                points[i] = pt;
        }

        public Point[] getPoints() {
                return this.points;
        }
       
        public void setPoints(Point[] pts) {
                this.points = pts;
        }

        public Box getBox() {
                return this.box;
        }
       
        public void setBox(Box box) {
                this.box = box;
        }

        /**
         * Scans every point once and moves an extreme whenever a coordinate passes it, starting
         * from the ±1.0E50 seeds; points (2,5) and (-1,3) give x -1..2 and y 3..5. An empty array
         * leaves the seeds in place.
         */
        public void setComputedBox() {
                Box b = new Box(1.0E50, 1.0E50, -1.0E50, -1.0E50);
                for(int i=0; i<points.length; i++) {
                        double x = points[i].getX();
                        double y = points[i].getY();
                        if(x<b.xMin) b.setXmin(x);
                        if(x>b.xMax) b.setXmax(x);
                        if(y<b.yMin) b.setYmin(y);
                        if(y>b.yMax) b.setYmax(y);
                }
                setBox(b);
        }

        /**
         * Returns null at this level, so a caller must handle a missing range.
         */
        public double[] computeMrange() {
                return null;
        }
       
        public double[] computeZrange() {
                return null;
        }

        /**
         * Length in bytes of the encoded content; Shapefile halves it into the 16-bit word count
         * carried by a record header.
         */
        public abstract int computeLength();


        /**
         * recordLength is in bytes; both callers double the record header's 16-bit word count
         * before passing it.
         */
        public static Shape_R read(ByteChannel channel, int recordLength)
        throws IOException {

                if(recordLength < 0) {
                        throw new IOException("Invalid record length : " + recordLength);
                }
                // Only a FileChannel reports its size, so only there is an oversized length
                // rejected before allocating; a length of 1,000,000 with 40 bytes left fails here
                // instead of at the end-of-record error.
                if(channel instanceof FileChannel) {
                        FileChannel fc = (FileChannel) channel;
                        long remaining = fc.size() - fc.position();
                        if(recordLength > remaining) {
                                throw new IOException("Record length " + recordLength +
                                        " exceeds the remaining file size " + remaining);
                        }
                }

                // Put the record into the buffer
                ByteBuffer bb = ByteBuffer.allocate(recordLength);
                try{
                        // A channel may deliver the record in several reads; its end before the
                        // record's end is an error.
                        while(bb.hasRemaining()) {
                                if(channel.read(bb) < 0) throw new EOFException("Unexpected end of record");
                        }
                }
                catch(IOException ioe) { throw ioe; }
                // flip sets the limit to the bytes read and goes back to position 0, so the type
                // int is read first.
                bb.flip();
               
                // Get the shape type
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Consumes the first 4 bytes, so each subclass read starts at the data after the
                // type; a record shorter than 4 bytes throws BufferUnderflowException here.
                int shapeType = bb.getInt();
               
                // Call the static "read" method of the corresponding class
                switch(shapeType) {
                        case NULL_SHAPE: return NullShape_R.read(bb);
                        case POINT: return Point_R.read(bb);
                        case POLY_LINE: return PolyLine_R.read(bb);
                        case POLYGON: return Polygon_R.read(bb);
                        case MULTI_POINT: return MultiPoint_R.read(bb);
                        case POINT_Z: return PointZ_R.read(bb);
                        case POLY_LINE_Z: return PolyLineZ_R.read(bb);
                        case POLYGON_Z: return PolygonZ_R.read(bb);
                        case MULTI_POINT_Z: return MultiPointZ_R.read(bb);
                        case POINT_M: return PointM_R.read(bb);
                        case POLY_LINE_M: return PolyLineM_R.read(bb);
                        case POLYGON_M: return PolygonM_R.read(bb);
                        case MULTI_POINT_M: return MultiPointM_R.read(bb);
                        case MULTI_PATCH: return MultiPatch_R.read(bb);
                       
                }
                // Any type code outside the switch ends here as an IOException.
                throw new IOException("Unknown shape type : " + shapeType);
        }

        public abstract void write(ByteChannel channel) throws IOException;
        public Shape_R getShape_R() { return this; }
}
