/*
 * Reads a text grid into the inherited fields, either as plain text or from the first entry of a
 * zip stream. Lines of the form "#Name=value" give the dimensions and georeferencing, and the
 * first line without "#" starts the rows of values. The grid scale is set to ten to the power of
 * the most fractional digits seen in any value. The static write emits the same header keys and
 * tab-separated rows, so its output can be read back with zip set to false.
 */
package fr.solrenor.geodesy.transformation;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

public class TextGeographicGrid extends GeographicGrid {

  private static DecimalFormat formatter = new DecimalFormat();
  private Map parameters = new HashMap();

  /**
   * Main method
   */
  public static void main(String[] args) {
  }


  /**
   * This constructor expects zipped input.
   */
  public TextGeographicGrid(InputStream is) throws Exception {
    this(is, true);
  }


  public TextGeographicGrid(InputStream is, boolean zip) throws Exception {
    int nbd = 0;
    String textFile;
    if(zip) {
      try {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        // Only the first zip entry is read.
        zis.getNextEntry();
        byte[] bytes = new byte[32768];
        StringBuffer sb = new StringBuffer();
        int nb;
        while((nb = zis.read(bytes)) != -1) {
          sb.append(new String(bytes,0,nb));
        }
        textFile = sb.toString();
      } catch(Exception e) {throw e;}
    } else {
      // The stream is read to its end, as the zipped one.
      byte[] bb = new byte[32768];
      StringBuffer sb = new StringBuffer();
      int nb;
      while((nb = is.read(bb)) != -1) {
        sb.append(new String(bb,0,nb));
      }
      textFile = sb.toString();
    }
    // Splitting on both '\r' and '\n' drops blank lines, because StringTokenizer skips consecutive
    // delimiters.
    StringTokenizer st = new StringTokenizer(textFile, "\r\n");
    while(st.hasMoreTokens()) {
      String line = st.nextToken();
      if(line.startsWith("#")) {
        // For "#Lines=12" the split gives ["", "Lines", "12"], so the key is at index 1 (stored
        // lowercased) and the value at index 2; lines with fewer parts are ignored.
        String[] param = line.split("[#=]");
        if(param.length>=3) {
          parameters.put(param[1].toLowerCase(), param[2]);
        }
      } else {
        // Every header key must come before the first data line; if one is missing, the parse
        // throws.
        this.nbl = Integer.parseInt((String)parameters.get("lines"));
        this.nbc = Integer.parseInt((String)parameters.get("columns"));
        this.x0 = Double.parseDouble((String)parameters.get("x0"));
        this.y0 = Double.parseDouble((String)parameters.get("y0"));
        this.gridWidth = Double.parseDouble((String)parameters.get("width"));
        this.gridHeight = Double.parseDouble((String)parameters.get("height"));
        int l = 0;
        int c = 0;
        this.values = new float[this.nbl][this.nbc];

        // This loop consumes every remaining line, so the outer loop ends after it. Each row may
        // hold at most nbc values and there may be at most nbl rows, otherwise the array index
        // throws.
        do {
          StringTokenizer stt = new StringTokenizer(line);
          while(stt.hasMoreTokens()) {
            String token = stt.nextToken();
            // nbd keeps the largest count of fractional digits; for example, "0.125" makes it at
            // least 3.
            String[] parts = token.split("\\.");
            if(parts.length > 1) {
              nbd = Math.max(nbd, parts[1].length());
            }
            values[l][c++] = Float.parseFloat(token);
          }
          l++;
          c=0;
        } while(st.hasMoreTokens() && (line = st.nextToken()) != null);
      }
    }
    //Find scale from precision of values read
    while(nbd-->0) {
      // Starting from the inherited scale of 1, nbd = 3 gives a scale of 1000.
      scale *= 10;
    }
  }



  /**
   * Dump the current grid to an OutputStream
   */
  public static void write(GeographicGrid gg, OutputStream os) throws Exception {

    PrintStream ps = new PrintStream(os);
    DecimalFormat df = new DecimalFormat();
    // No grouping separator, which Float.parseFloat would refuse when reading back.
    df.setGroupingUsed(false);
    // scale 1000 gives round(log10 1000) = 3, so every value is printed with exactly three
    // fraction digits, the precision the reader derives back.
    int nbDigits = (int)Math.rint(Math.log(gg.scale) / Math.log(10));
    df.setMinimumFractionDigits(nbDigits);
    df.setMaximumFractionDigits(nbDigits);
    df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

    // The keys are written capitalized; the reader lowercases them, so they match "lines",
    // "columns", "x0", "y0", "width" and "height".
    ps.print("#Lines="); ps.println(gg.nbl);
    ps.print("#Columns="); ps.println(gg.nbc);
    ps.print("#X0="); ps.println(gg.x0);
    ps.print("#Y0="); ps.println(gg.y0);
    ps.print("#Width="); ps.println(gg.gridWidth);
    ps.print("#Height="); ps.println(gg.gridHeight);

    // The loops use gg.nbl and gg.nbc, not the lengths of the values array.
    for(int i=0; i<gg.nbl; i++) {
      for(int j=0; j<gg.nbc; j++) {
        ps.print(df.format(gg.values[i][j]));
        ps.print(j==gg.nbc-1 ? "\r\n" : "\t");
      }
    }
    // Closes the caller's stream once the grid is written.
    os.close();
    
  }

}
