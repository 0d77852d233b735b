package fr.solrenor.geodesy.transformation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads a grid in the ASCII layout written by GeographicGrid.write: seven "Name : value" header
 * lines (Format, Lines, Columns, x0, y0, Grid width, Grid height), then Lines rows of Columns
 * values, the first row at y0.
 */
public class BleggGeographicGrid extends GeographicGrid {

  public BleggGeographicGrid(InputStream is) throws Exception {
    int nbd = 0;
    Map parameters = new HashMap();
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    // "Grid width (positive = eastward)  : 15.5" stores key "grid width" with value "15.5".
    for(int i=0; i<7; i++) {
      // Exactly seven lines are read. The key is the text before the first ':' or '(', so header
      // order does not matter. A short file gives a null line here and fails.
      String line = br.readLine();
      parameters.put(line.split("[:(]")[0].trim().toLowerCase(), line.substring(line.lastIndexOf(':')+1).trim());
    }
    // Checked before any number is parsed. A missing Format line is reported as "null".
    if(!"ASCII".equalsIgnoreCase((String)parameters.get("format"))) {
      throw new Exception("blegg grid format " + parameters.get("format") + " is not supported");
    }
    this.nbl = Integer.parseInt((String)parameters.get("lines"));
    this.nbc = Integer.parseInt((String)parameters.get("columns"));
    this.x0 = Double.parseDouble((String)parameters.get("x0"));
    this.y0 = Double.parseDouble((String)parameters.get("y0"));
    this.gridWidth = Double.parseDouble((String)parameters.get("grid width"));
    this.gridHeight = Double.parseDouble((String)parameters.get("grid height"));
    this.values = new float[this.nbl][this.nbc];
    for(int l=0; l<nbl; l++) {
      // Each row must sit on its own line with at least nbc values. Extra tokens on that line are
      // ignored.
      StringTokenizer st = new StringTokenizer(br.readLine());
      for(int c=0; c<nbc; c++) {
        String token = st.nextToken();
        // Tracks the largest number of decimals seen in any value.
        String[] parts = token.split("\\.");
        if(parts.length > 1) {
          nbd = Math.max(nbd, parts[1].length());
        }
        values[l][c] = Float.parseFloat(token);
      }
    }
    //Find scale from precision of values read
    while(nbd-->0) {
      scale *= 10;
    }
  }

}
