/*
 * Wrapper around a Point array with index-checked access, plus helpers that read n X/Y pairs from
 * a buffer, write them back without a count, and print one point per line.
 */
package fr.solrenor.formats.shapefile;

import java.nio.ByteBuffer;

public class Points {
    Point[] pts;

    public Points () {}

    public Points (int nbPts) {
      pts = new Point[nbPts];
    }

    public Points (Point[] pts) {
      this.pts = pts;
    }

    /**
     * Only the upper bound is compared; an index at or past the length throws a checked Exception
     * with this message.
     */
    public Point getPoint(int i) throws Exception{
      if(i<pts.length) return pts[i];
      throw new Exception("point does not exists (index is too high)");
    }

    public void setPoint(Point pt, int i) throws Exception{
      if(i<pts.length) pts[i] = pt;
      else throw new Exception("point does not exists (index is too high)");
    }

    public Point[] getPoints() {
      return pts;
    }

    public void setPoints(Point[] pts) {
      this.pts = pts;
    }

    public int size() {
      return pts.length;
    }

    public static Points read (ByteBuffer bb, int n) {
      Points pts = new Points(n);
      try{
        // Any exception from the buffer ends the loop silently; the partly filled set is returned,
        // with the later slots left null.
        for (int i=0; i<n; i++) pts.setPoint(new Point(bb.getDouble(), bb.getDouble()), i);
      }
      catch(Exception e) {}
      return pts;
    }

    /**
     * Only the pairs are written, with no count, so the caller must write any count first; the
     * buffer's byte order is left as the caller set it.
     */
    public void write (ByteBuffer bb) {
      for (int i=0; i<pts.length; i++) {
        bb.putDouble(pts[i].x);
        bb.putDouble(pts[i].y);
      }
    }

    public String toString() {
      StringBuffer sb = new StringBuffer();
      for(int i=0; i<pts.length; i++) {
        sb.append(pts[i].toString()+"\n");
      }
      return sb.toString();
    }
}
