/*
 * Holds four doubles, xMin, yMin, xMax and yMax, and moves them to and from 32 bytes in that
 * order. The channel methods set little-endian order themselves. The ByteBuffer methods use
 * whatever order and position the caller's buffer has, so they can read or write inside a larger
 * record.
 */
package fr.solrenor.formats.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;

public class Box implements ShapeType
{
  /**
   * Every bound starts at -1e99, so a Box built with the no-argument constructor still reads and
   * writes as four ordinary doubles.
   */
  double xMin = -1e99;
  double yMin = -1e99;
  double xMax = -1e99;
  double yMax = -1e99;

  public Box() {
  }

  public Box(double xm, double ym, double xM, double yM) {
    xMin = xm;
    yMin = ym;
    xMax = xM;
    yMax = yM;
  }

  public double getXmin()  { return xMin; }
  public void setXmin(double xm) { xMin = xm; }
  
  public double getYmin() { return yMin; }
  public void setYmin(double ym) { yMin = ym; }

  public double getXmax() { return xMax; }
  public void setXmax(double xM) { xMax = xM; }
  
  public double getYmax() { return yMax; }
  public void setYmax(double yM) { yMax = yM; }

  public static Box read(ByteChannel bc) throws IOException {
    // One single read fills at most 32 bytes; after a short read the flipped buffer ends at the
    // bytes received, and getDouble throws a BufferUnderflowException.
    ByteBuffer bb = ByteBuffer.allocate(32);
    try {
      bc.read(bb);
    } catch (IOException ioe) {
      throw ioe;
    }
    bb.flip();
    bb.order(ByteOrder.LITTLE_ENDIAN);
    return new Box(bb.getDouble(), bb.getDouble(), bb.getDouble(), bb.getDouble());
  }

  /**
   * Takes 32 bytes from the current position. If fewer remain, it throws BufferUnderflowException.
   */
  public static Box read(ByteBuffer bb) {
    return new Box(bb.getDouble(), bb.getDouble(), bb.getDouble(), bb.getDouble());
  }

  public void write(ByteBuffer bb) {
    bb.putDouble(xMin);
    bb.putDouble(yMin);
    bb.putDouble(xMax);
    bb.putDouble(yMax);
  }

  public void write(ByteChannel bc) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(32);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putDouble(xMin);
    bb.putDouble(yMin);
    bb.putDouble(xMax);
    bb.putDouble(yMax);
    // Position goes back to 0 so the single write call sends all 32 bytes.
    bb.rewind();
    try {
      bc.write(bb);
    } catch (IOException ioe) {
      throw ioe;
    }
  }
}
