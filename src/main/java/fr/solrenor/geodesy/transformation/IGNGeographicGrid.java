package fr.solrenor.geodesy.transformation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

/**
 * Reads a grid in IGN's ASCII layout. The first line holds lonMin lonMax latMin latMax stepLon
 * stepLat, the order of the values, 1 if each node carries its longitude and latitude before its
 * values, the number of values per node, 1 if a precision code follows the values, a translation
 * and free text. The values follow, separated by white space and line ends. Orders: 1 by columns
 * west to east, each from south to north; 2 by rows north to south, each west to east; 3 by
 * columns, each from north to south; 4 by rows south to north.
 */
public class IGNGeographicGrid extends GeographicGrid {

  public IGNGeographicGrid(InputStream is, boolean zip) throws Exception {
    int nbd = 0;
    if(zip) {
      // Only the first zip entry is read.
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
      // Positions the stream at the first entry's data. An archive without entries makes the first
      // readLine return null.
      zis.getNextEntry();
      is = zis;
    }
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    StringTokenizer st = new StringTokenizer(br.readLine());
    double lonMin = Double.parseDouble(st.nextToken());
    double lonMax = Double.parseDouble(st.nextToken());
    double latMin = Double.parseDouble(st.nextToken());
    double latMax = Double.parseDouble(st.nextToken());
    double stepLon = Double.parseDouble(st.nextToken());
    double stepLat = Double.parseDouble(st.nextToken());
    // The translation and free text that follow in the header are never read.
    int order = Integer.parseInt(st.nextToken());
    boolean coordinates = Integer.parseInt(st.nextToken()) == 1;
    int nbValues = Integer.parseInt(st.nextToken());
    boolean precisionCode = Integer.parseInt(st.nextToken()) == 1;
    // The origin is the north-west node, matching row 0 at the north edge.
    this.x0 = lonMin;
    this.y0 = latMax;
    this.gridWidth = lonMax - lonMin;
    this.gridHeight = latMax - latMin;
    // Counts include both edge nodes: 0 to 10 with step 0.5 gives 21 columns. rint absorbs
    // division error such as 19.999999.
    this.nbc = (int)Math.rint(gridWidth / stepLon) + 1;
    this.nbl = (int)Math.rint(gridHeight / stepLat) + 1;
    this.values = new float[this.nbl][this.nbc];
    StringBuffer sb = new StringBuffer();
    String line;
    // Lines are joined so that a node's values may span line breaks.
    while(null != (line = br.readLine())) {
      sb.append(line).append("\n");
    }
    st = new StringTokenizer(sb.toString());
    boolean byColumns = (order == 1 || order == 3);
    for(int k=0; k<nbl*nbc; k++) {
      // Row 0 is the north edge, column 0 the west edge.
      int l = byColumns ? k % nbl : k / nbc;
      // Column order with nbl = 3: k = 4 gives l = 1, c = 1. Row order with nbc = 5: k = 7 gives l
      // = 1, c = 2.
      int c = byColumns ? k / nbl : k % nbc;
      // Orders 1 and 4 run south to north, so their rows are flipped. With nbl = 3, read row 0 is
      // stored at row 2.
      if(order == 1 || order == 4) l = nbl - 1 - l;
      if(coordinates) {
        st.nextToken();
        st.nextToken();
      }
      // Only the first value of a node is kept.
      String token = st.nextToken();
      // Skipping every extra token keeps the stream aligned on the next node. Too few tokens throw
      // NoSuchElementException.
      for(int v=1; v<nbValues; v++) st.nextToken();
      if(precisionCode) st.nextToken();
      String[] parts = token.split("\\.");
      if(parts.length > 1) {
        nbd = Math.max(nbd, parts[1].length());
      }
      values[l][c] = Float.parseFloat(token);
    }
    //Find scale from precision of values read
    while(nbd-->0) {
      scale *= 10;
    }
  }

}
