/*
 * Copies a MIF text file line by line to a destination file, passing every coordinate of the DATA
 * section through a GeodeticCoordinateFilter and writing it back with a caller-chosen number of
 * decimals. Header lines are echoed as they are, except COORDSYS, which is replaced by a clause
 * built from the filter's target CRS by the inner CoordSys, Projection and Bounds classes.
 * transform sets the shared format field that coord2String relies on, so coord2String only works
 * once transform has started. The percent field tracks progress while transform runs, and a
 * sibling .mid file is copied beside the output unchanged.
 */
package fr.solrenor.geodesy.formats;

import com.vividsolutions.jts.geom.Coordinate;

import fr.solrenor.geodesy.crs.GaussLaborde_CRS;
import fr.solrenor.geodesy.crs.Geodetic_CRS;
import fr.solrenor.geodesy.crs.LambertConformalConicSecant_CRS;
import fr.solrenor.geodesy.crs.Projected_CRS;
import fr.solrenor.geodesy.crs.TransverseMercator_CRS;
import fr.solrenor.geodesy.transformation.GeodeticCoordinateFilter;
import fr.solrenor.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class MMTransform implements FileTransform {

	// used in toString methods
	public static final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
	/**
	 * The English symbols make the decimal separator a period whatever the default locale is, as
	 * MIF numbers require.
	 */
	public static final DecimalFormat formatBounds = new DecimalFormat("#0.000000", dfs);
	/**
	 * Twelve decimals keep projection parameters such as scale factors and angles in degrees from
	 * losing precision when printed.
	 */
	private static final DecimalFormat formatProjectionParameters = new DecimalFormat("#0.000000000000", dfs);
	private static final DecimalFormat formatAffineUnits = new DecimalFormat("#0.000000000000", dfs);

	/**
	 * Progress estimate from 0 to 100, rewritten as lines are consumed so another thread can poll
	 * getPercent during transform.
	 */
	private int percent = 0;

	String version = "300";
    String charset = "WindowsLatin1";
    String delimiter = ";";
    String unique = null;
    String index = null;
    CoordSys coordSys = null;
	String transform = null;
    /**
     * Built by transform from its precision argument and used by coord2String for every output
     * coordinate.
     */
    DecimalFormat format = null;
    List headerLines = new ArrayList();


	/**
	 * 
	 * @return {nbPtsOK, nbPtsKO}
	 */ 
	public int[] transform(File mmFile, GeodeticCoordinateFilter filter, File destFile, int precision) throws Exception {

        String line;

        // Points for which filter.isDefault reports true after filtering are counted as KO, and
        // all others as OK.
        int nbPointsKO = 0;
        int nbPointsOK = 0;

		
		// The pattern comes from precision: 3 gives "#0.000", 0 gives "#0" (whole numbers), and a
		// negative value keeps six decimals. For example, 12.34567 with precision 2 is written as
		// "12.35".
		StringBuffer decimalFormatPattern = new StringBuffer("#0.000000");
		if(precision > 0) {
		    decimalFormatPattern = new StringBuffer("#0.");
		    for(int i=0; i<precision; i++)
			decimalFormatPattern.append("0");
		}
		else if(precision == 0) {
		    decimalFormatPattern = new StringBuffer("#0");
		}
		
	format = new DecimalFormat(decimalFormatPattern.toString(), dfs);
	try {
            // The parent folders are created first so that opening the output stream does not fail
            // on a missing folder.
            if (destFile.getParentFile() != null) destFile.getParentFile().mkdirs();
            InputStream is = new FileInputStream(mmFile);
            OutputStream os = new FileOutputStream(destFile);
            // Latin-1 maps every byte to one character and back, so the text of any MIF charset
            // is written out as it was read.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "ISO-8859-1"));

		// An empty file yields no lines, so the division by fileLength below never runs with a
		// zero length.
		long fileLength = mmFile.length();
		long offset = 0;
		while (null != (line = br.readLine())) {
			// Two characters are added per line for the line terminator that readLine strips.
			offset += line.length()+2;
			percent = (int) (offset * 100 / fileLength);
			// Blank lines are skipped and not copied, and this also keeps nextToken from failing
			// on a line with no tokens.
			if(line.equals("")) continue;
			StringTokenizer st = new StringTokenizer(line);
			String firstWord = st.nextToken();
			// Header keywords are matched case-insensitively and their lines are copied unchanged.
			if(firstWord.equalsIgnoreCase("VERSION")) {
                    bw.write(line); bw.newLine();
			    continue;
			}
			else if(firstWord.equalsIgnoreCase("CHARSET")) {
                    bw.write(line); bw.newLine();
			    continue;
			}
			else if(firstWord.equalsIgnoreCase("DELIMITER")) {
                    bw.write(line); bw.newLine();
			    continue;
			}
			else if(firstWord.equalsIgnoreCase("UNIQUE")) {
                    bw.write(line); bw.newLine();
			    continue;
			}
			else if(firstWord.equalsIgnoreCase("INDEX")) {
                    bw.write(line); bw.newLine();
			    continue;
			}
			else if(firstWord.equalsIgnoreCase("COORDSYS")) {
                    // The source CoordSys is discarded. If the target CRS is not projected, no
                    // CoordSys line is written at all.
                    Geodetic_CRS crs = filter.getCrs2();
			    if(crs instanceof Projected_CRS) {
				CoordSys coordSys = new CoordSys((Projected_CRS)crs);
                        bw.write(coordSys.toString()); bw.newLine();
			    }
			    continue;
			}
			else if(firstWord.equalsIgnoreCase("TRANSFORM")) {
                    bw.write(line); bw.newLine();
                    continue;
			}
			else if(firstWord.equalsIgnoreCase("COLUMNS")) {
			    // COLUMNS n is followed by exactly n column definitions. They are copied without
			    // keyword matching, so a column whose name looks like a keyword is not misread.
			    int nbChamps = Integer.parseInt(st.nextToken());
                    bw.write(line); bw.newLine();
			    for(int i=0; i<nbChamps; i++) {
				line = br.readLine();
					offset += line.length()+2;
					percent = (int) (offset * 100 / fileLength);
                        bw.write(line); bw.newLine();
			    }
			    continue;
			}
			else if(firstWord.equalsIgnoreCase("DATA")) {
                    bw.write(line); bw.newLine();
			    while (null != (line = br.readLine())) {
					offset += line.length()+2;
					percent = (int) (offset * 100 / fileLength);
					if(line.equals("")) continue;
			        st = new StringTokenizer(line);
			        firstWord = st.nextToken();

			        if(firstWord.equalsIgnoreCase("NONE")) {
                        bw.write(line); bw.newLine();
					continue;
			        }
			        // filter.filter changes the coordinate in place, so the same object is then
			        // tested and printed.
			        if(firstWord.equalsIgnoreCase("POINT")) {
					Coordinate coord = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord);
					if (filter.isDefault(coord)) nbPointsKO++;
					else nbPointsOK++;
                        bw.write("POINT "+coord2String(coord)); bw.newLine();
					continue;
			        }
			        else if(firstWord.equalsIgnoreCase("LINE")) {
					Coordinate coord1 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord1);
					if (filter.isDefault(coord1)) nbPointsKO++;
					else nbPointsOK++;
					Coordinate coord2 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord2);
					if (filter.isDefault(coord2)) nbPointsKO++;
					else nbPointsOK++;
                        bw.write("LINE "+coord2String(coord1)+" "+ coord2String(coord2)); bw.newLine();
					continue;
			        }
			        else if(firstWord.equalsIgnoreCase("PLINE")) {
					// 2 cas possibles: si la ligne contient tout cad
					// (PLINE nbPts ou PLINE MULTIPLE Nparts, on ne lit pas la ligne suivante
					// sinon on lit la ligne suivante pour connaitre le nombre de points.
					String secondWord = null;
					// For example, "PLINE 3" gives nbPts 3 from the same line, "PLINE" alone reads
					// 3 from the next line, and "PLINE MULTIPLE 2" gives nbParts 2, with each
					// section opening with its own count line.
					boolean multiple = false;
					int nbParts = 1;
					int nbPts = 0;
					if(st.hasMoreTokens()) {
					    secondWord = st.nextToken();
					    if(secondWord.equalsIgnoreCase("MULTIPLE")) {
						multiple = true;
						nbParts = Integer.parseInt(st.nextToken());
					    }
					    else nbPts = Integer.parseInt(secondWord);
					}
					else {
						secondWord = br.readLine();
						offset += secondWord.length()+2;
					    nbPts = Integer.parseInt(secondWord.trim());
					}
					
					if(multiple == false) {
                            // Both input layouts are written in one form, with the header on one
                            // line and the point count on the next.
                            bw.write("Pline"); bw.newLine();
                            bw.write(Integer.toString(nbPts)); bw.newLine();
					    for(int j=0; j<nbPts; j++) {
							line = br.readLine();
System.out.println(line);
							offset += line.length()+2;
							percent = (int) (offset * 100 / fileLength);
							st = new StringTokenizer(line);
						Coordinate coord = getCoord(st.nextToken(), st.nextToken());
						filter.filter(coord);
						if(filter.isDefault(coord)) nbPointsKO++;
						else nbPointsOK++;
                            bw.write(coord2String(coord)); bw.newLine();
					    }
					}
					else {
                        bw.write("Pline Multiple "+Integer.toString(nbParts));
                        bw.newLine();
					    for(int i=0; i<nbParts; i++) {
							line = br.readLine();
							offset += line.length()+2;
							percent = (int) (offset * 100 / fileLength);
							st = new StringTokenizer(line);
						// Each section's count line is copied verbatim, and then exactly that many
						// coordinate lines follow.
						nbPts = Integer.parseInt(st.nextToken());
                            bw.write(line); bw.newLine();
						for(int j=0; j<nbPts; j++) {
							line = br.readLine();
							offset += line.length()+2;
							percent = (int) (offset * 100 / fileLength);
							st = new StringTokenizer(line);
							Coordinate coord = getCoord(st.nextToken(), st.nextToken());
							filter.filter(coord);
							if(filter.isDefault(coord)) nbPointsKO++;
							else nbPointsOK++;
                            bw.write(coord2String(coord)); bw.newLine();
						}
					    }
					}
					continue;
			        }
				else if(firstWord.equalsIgnoreCase("REGION")) {
				    // REGION n holds n polygons, each a count line followed by that many
				    // coordinate lines.
				    int nbPolys = Integer.parseInt(st.nextToken());
                        bw.write(line); bw.newLine();
				    for(int i=0; i<nbPolys; i++) {
					    line = br.readLine();
						offset += line.length()+2;
						percent = (int) (offset * 100 / fileLength);
						st = new StringTokenizer(line);
					int nbPts  = Integer.parseInt(st.nextToken());
                        bw.write(line); bw.newLine();
					for(int j=0; j<nbPts; j++) {
							line = br.readLine();
							offset += line.length()+2;
							percent = (int) (offset * 100 / fileLength);
							st = new StringTokenizer(line);
							Coordinate coord = getCoord(st.nextToken(), st.nextToken());
						filter.filter(coord);
						if(filter.isDefault(coord)) nbPointsKO++;
						else nbPointsOK++;
                            bw.write(coord2String(coord)); bw.newLine();
					    }
				    }
				    continue;
				}
				else if(firstWord.equalsIgnoreCase("ARC")) {
					Coordinate coord1 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord1);
					if (filter.isDefault(coord1)) nbPointsKO++;
					else nbPointsOK++;
					Coordinate coord2 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord2);
					if (filter.isDefault(coord2)) nbPointsKO++;
					else nbPointsOK++;
					bw.write("ARC "+coord2String(coord1)+" "+ coord2String(coord2));
					while(st.hasMoreTokens()) {
						bw.write(" "+st.nextToken());
					}
                        bw.newLine();
				    continue;
			        }
				else if(firstWord.equalsIgnoreCase("TEXT")) {
                        bw.write(line); bw.newLine();
					line = br.readLine();
                        bw.write(line); bw.newLine();
					line = br.readLine();
						offset += line.length()+2;
						percent = (int) (offset * 100 / fileLength);
						st = new StringTokenizer(line);
					Coordinate coord1 = getCoord(st.nextToken(), st.nextToken());
						filter.filter(coord1);
						if (filter.isDefault(coord1)) nbPointsKO++;
						else nbPointsOK++;
					Coordinate coord2 = getCoord(st.nextToken(), st.nextToken());
						filter.filter(coord2);
					if (filter.isDefault(coord2)) nbPointsKO++;
					else nbPointsOK++;
                        bw.write(coord2String(coord1)+" "+coord2String(coord2));
                        bw.newLine();
					continue;
			        }
				else if(firstWord.equalsIgnoreCase("RECT")) {
					Coordinate coord1 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord1);
					if (filter.isDefault(coord1)) nbPointsKO++;
					else nbPointsOK++;
					Coordinate coord2 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord2);
					if (filter.isDefault(coord2)) nbPointsKO++;
					else nbPointsOK++;
                        bw.write("RECT "+coord2String(coord1)+" "+ coord2String(coord2));
                        bw.newLine();
					continue;
			        }
				else if(firstWord.equalsIgnoreCase("ROUNDRECT")) {
					Coordinate coord1 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord1);
					if (filter.isDefault(coord1)) nbPointsKO++;
					else nbPointsOK++;
					Coordinate coord2 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord2);
					if (filter.isDefault(coord2)) nbPointsKO++;
					else nbPointsOK++;
                        bw.write("ROUNDRECT "+coord2String(coord1)+" "+coord2String(coord2));
                        bw.newLine();
					continue;
			        }
				else if(firstWord.equalsIgnoreCase("ELLIPSE")) {
					Coordinate coord1 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord1);
					if (filter.isDefault(coord1)) nbPointsKO++;
					else nbPointsOK++;
					Coordinate coord2 = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord2);
					if (filter.isDefault(coord2)) nbPointsKO++;
					else nbPointsOK++;
                        bw.write("ELLIPSE "+coord2String(coord1)+" "+coord2String(coord2));
                        bw.newLine();
					continue;
			        }
				else if(firstWord.equalsIgnoreCase("MULTIPOINT")) {
					int nbPts = Integer.parseInt(st.nextToken());
					bw.write(line);
                        bw.newLine();
					line = br.readLine();
					offset += line.length()+2;
					percent = (int) (offset * 100 / fileLength);
					st = new StringTokenizer(line);
					for(int i=0; i<nbPts; i++) {
						    Coordinate coord = getCoord(st.nextToken(), st.nextToken());
						filter.filter(coord);
						if (filter.isDefault(coord)) nbPointsKO++;
						else nbPointsOK++;
						if(i<nbPts-1) bw.write(coord2String(coord)+" ");
						else {
                                bw.write(coord2String(coord));
                                bw.newLine();
						}
					}
					continue;
				}
				else if(firstWord.equalsIgnoreCase("Center")) {
					Coordinate coord = getCoord(st.nextToken(), st.nextToken());
					filter.filter(coord);
					if (filter.isDefault(coord)) nbPointsKO++;
					else nbPointsOK++;
                        bw.write("    CENTER "+coord2String(coord));
                        bw.newLine();
					continue;
				}
				else {
                        bw.write(line); bw.newLine();
					continue;
				}
			    }
			}
			else {
                    bw.write(line); bw.newLine();
			    continue;
			}
		}
		// Progress is forced to 100 because the offset estimate need not land exactly on the file
		// length.
		percent = 100;
            // destFile is reused for the .mid copy, which takes the output's name with the
            // extension changed.
            File midFile = FileUtil.changeExtension(mmFile, "mid");
            if (midFile.exists()){
                destFile = FileUtil.changeExtension(destFile, "mid");
                FileUtil.copyFile(midFile, destFile);
		}

            br.close();
            bw.close();
        }
	    catch (IOException ioe) {
		ioe.printStackTrace();
		throw ioe;
        }
	// The OK count comes first and the KO count second, matching the javadoc above.
	return new int[]{nbPointsOK, nbPointsKO};
    }

    /**
     * z is set to NaN because the MIF pairs carry no height, which follows the JTS convention for
     * a missing ordinate.
     */
    private Coordinate getCoord(String sx, String sy) {
	double x = Double.parseDouble(sx);
	double y = Double.parseDouble(sy);
	return new Coordinate(x, y, Double.NaN);
    }

    /**
     * Writes "x y" with both values in the pattern chosen by transform.
     */
    private String coord2String(Coordinate c) {
	return new StringBuffer().append(format.format(c.x)).append(" ").append(format.format(c.y)).toString();
    }


    public static void main(String[] args) {}


	/**
	 * Can be read during transform to show progress.
	 */
	public int getPercent() { return percent; }
	public void setPercent(int newPercent) { percent = newPercent; }

    /**
     * Holds a CoordSys header clause. Only the Earth type produces output beyond the "CoordSys "
     * prefix.
     */
    class CoordSys {
	String type = "Earth";
	Projection projection;
	Affine affine = null;
	Bounds bounds = null;

	/**
	 * Tokens are split on spaces and commas, so "Projection 3, 104" yields "Projection", "3" and
	 * "104" with the separators removed.
	 */
	public CoordSys(String coordSysString) {
	    StringTokenizer st = new StringTokenizer(coordSysString, " ,");

	    while(st.hasMoreTokens()) {
		String token = st.nextToken();
		// The empty statements let these keywords pass through without any effect.
		if(token.equalsIgnoreCase("CoordSys"));
		else if(token.equalsIgnoreCase("Earth")) {
		    type = "Earth";
		    token = st.nextToken();
		    // After the type, datum and unit, numeric parameters are read until Affine or Bounds
		    // appears.
		    if(token.equals("Projection")) {
			projection = new Projection();
			projection.type = st.nextToken();
			projection.datum = st.nextToken();
			projection.unitname = st.nextToken();
			int i=0;
			while(st.hasMoreTokens()) {
			    token = st.nextToken();
			    if(token.equalsIgnoreCase("Affine") || token.equalsIgnoreCase("Bounds")) break;
			    projection.params[i++] = new Double(token);
			}
		    }
		    // token still holds the keyword that stopped the previous loop, which is how this
		    // check and the Bounds check below continue the parse.
		    if(token.equalsIgnoreCase("Affine")) {
			affine = new Affine();
			token = st.nextToken();
			if(token.equalsIgnoreCase("Units")) {
			    affine.unitname = st.nextToken();
			}
			int i=0;
			while(st.hasMoreTokens()) {
			    token = st.nextToken();
			    if(token.equalsIgnoreCase("Bounds")) break;
			    affine.params[i++] = new Double(token);
			}
		    }
		    if(token.equalsIgnoreCase("Bounds")) {
			bounds = new Bounds();
			// Passing new delimiters changes them for all later calls on this tokenizer, so
			// parentheses are stripped and "(a, b)(c, d)" yields four numbers.
			bounds.minx = new Double(st.nextToken(" ,()"));
			bounds.miny = new Double(st.nextToken(" ,()"));
			bounds.maxx = new Double(st.nextToken(" ,()"));
			bounds.maxy = new Double(st.nextToken(" ,()"));
		    }
		}
		else if(token.equalsIgnoreCase("Nonearth"));
		else if(token.equalsIgnoreCase("Layout"));
		else if(token.equalsIgnoreCase("Table"));
		else if(token.equalsIgnoreCase("Window"));
	    }
	}

	/**
	 * Builds the clause from the target CRS: the datum id picks the datum text, and the CRS
	 * subtype picks the projection code and the parameter order.
	 */
	public CoordSys(Projected_CRS crs) {
		int datumIdEpsg = crs.getGeodeticDatumId();
		String idDatum = "";
		// Any datum id not listed falls back to "104", the same value as the two explicit cases.
		switch(datumIdEpsg) {
			case 6807:
			    idDatum = "1002";
			    break;
			case 6326:
			case 6627:
			    idDatum = "104";
			    break;
			case 6258:
			    idDatum = "33";
			    break;
			case 6626:
			    // This text is written verbatim into the datum slot, so its commas become separate
			    // fields in the printed clause.
			    idDatum = "9999, 4, 789.524, -626.486, -89.904, -0.6006, -76.7946, 10.5788, -32.3241, 0";
			    break;
			default:
			    idDatum = "104";
			    break;
		}
	    // The unit symbol of the first axis is quoted when printed.
	    String unit = crs.getAxis(0).getUnit().getSymbol();
		if(crs instanceof LambertConformalConicSecant_CRS) {
		    // The six parameters are written in this order: lon0, lat0, lat1, lat2, x0, y0.
		    projection = new Projection("3", idDatum, "\"" + unit + "\"", 
			    new double[] {
			((LambertConformalConicSecant_CRS)crs).getLon0_deg(),
			((LambertConformalConicSecant_CRS)crs).getLat0_deg(),
			((LambertConformalConicSecant_CRS)crs).getLat1_deg(),
			((LambertConformalConicSecant_CRS)crs).getLat2_deg(),
			((LambertConformalConicSecant_CRS)crs).getX0(),
			((LambertConformalConicSecant_CRS)crs).getY0()
		    });
		    // The bounds are fixed at plus or minus 10,000,000 on both axes, whatever the CRS
		    // covers.
		    bounds = new Bounds(-10000000, -10000000, 10000000, 10000000);
		}
		else if(crs instanceof TransverseMercator_CRS) {
		    // TransverseMercator and GaussLaborde share code "8" and the same five parameters:
		    // lon0, lat0, k0, x0, y0. Any other projected CRS leaves projection and bounds null,
		    // so toString prints only "CoordSys Earth ".
		    projection = new Projection("8", idDatum, "\"" + unit + "\"", 
			    new double[] {
			((TransverseMercator_CRS)crs).getLon0_deg(),
			((TransverseMercator_CRS)crs).getLat0_deg(),
			((TransverseMercator_CRS)crs).getK0(),
			((TransverseMercator_CRS)crs).getX0(),
			((TransverseMercator_CRS)crs).getY0()
		    });
		    bounds = new Bounds(-10000000, -10000000, 10000000, 10000000);
		}
		else if(crs instanceof GaussLaborde_CRS) {
		    projection = new Projection("8", idDatum, "\"" + unit + "\"", 
			    new double[] {
			((GaussLaborde_CRS)crs).getLon0_deg(),
			((GaussLaborde_CRS)crs).getLat0_deg(),
			((GaussLaborde_CRS)crs).getK0(),
			((GaussLaborde_CRS)crs).getX0(),
			((GaussLaborde_CRS)crs).getY0()
		    });
		    bounds = new Bounds(-10000000, -10000000, 10000000, 10000000);
		}
	}

	/**
	 * For example, a transverse Mercator CRS prints as "CoordSys Earth Projection 8, 104, "m",
	 * ..." followed by " Bounds (...)(...)". Affine and Bounds supply their own leading space.
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer("CoordSys ");
	    if(type.equalsIgnoreCase("EARTH")) {
		sb.append("Earth ");
		if(projection != null) sb.append(projection.toString());
		if(affine != null) sb.append(affine.toString());
		if(bounds != null) sb.append(bounds.toString());
	    }
	    return sb.toString();
	}
    }

    class Projection {
	public String type;
	public String datum;
	public String unitname;
	/**
	 * Stays null with the no-argument constructor, and both getParameterNumber and toString read
	 * its length.
	 */
	public Double[] params = null;

	public Projection() { }

	public Projection(String type, String datum, String unitname, double[] params) {
	    this.type = type;
	    this.datum = datum;
	    this.unitname = unitname;
	    this.params = new Double[params.length];
	    for(int i=0; i<params.length; i++) this.params[i] = new Double(params[i]);
	}

	public int getParameterNumber() {
	    return params.length;
	}

	/**
	 * Null entries are skipped, and the others are printed with twelve decimals, each preceded by
	 * ", ".
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer("Projection " + type + ", " + datum + ", " + unitname);
	    for(int i=0; i<params.length; i++) {
		if(params[i] != null) sb.append(", " + formatProjectionParameters.format(params[i].doubleValue()));
	    }
	    return sb.toString();
	}
    }

    class Affine {
	public String unitname;
	/**
	 * Six fixed slots. Entries left null are omitted from the output.
	 */
	public Double[] params = new Double[6];

	public Affine() { }

	public String toString() {
	    StringBuffer sb = new StringBuffer(" Affine Units " + unitname);
	    for(int i=0; i<6; i++) {
		if(params[i] != null) sb.append(", " + formatAffineUnits.format(params[i].doubleValue()));
	    }
	    return sb.toString();
	}
    }

    class Bounds {
	Double minx, miny, maxx, maxy;

	public Bounds() { }

	/**
	 * This overload keeps Double objects as given, while the one below boxes primitive values.
	 */
	public Bounds(Double minx, Double miny, Double maxx, Double maxy) {
	    this.minx = minx;
	    this.miny = miny;
	    this.maxx = maxx;
	    this.maxy = maxy;
	}

	public Bounds(double minx, double miny, double maxx, double maxy) {
	    this.minx = new Double(minx);
	    this.miny = new Double(miny);
	    this.maxx = new Double(maxx);
	    this.maxy = new Double(maxy);
	}

	/**
	 * Prints " Bounds (minx, miny)(maxx, maxy)" with six decimals each, so -10000000 becomes
	 * "-10000000.000000". All four values must be set, or unboxing fails.
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer(" Bounds (");
	    sb.append(formatBounds.format(minx.doubleValue()));
	    sb.append(", "); 
	    sb.append(formatBounds.format(miny.doubleValue()));
	    sb.append(")(");
	    sb.append(formatBounds.format(maxx.doubleValue()));
	    sb.append(", "); 
	    sb.append(formatBounds.format(maxy.doubleValue()));
	    sb.append(")");
	    return sb.toString();
	}
    }
}
