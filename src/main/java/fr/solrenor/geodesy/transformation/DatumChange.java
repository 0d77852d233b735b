package fr.solrenor.geodesy.transformation;

import fr.solrenor.geodesy.Datum;
import fr.solrenor.geodesy.GeodeticDatum;
import fr.solrenor.geodesy.OutOfValidityDomainException;
import fr.solrenor.geodesy.Unit;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DatumChange {

    /**
     * Direct transformation sign
     */
    public static final double DIRECT = 1.0;

    /**
     * Inverse transformation sign
     */
    public static final double INVERSE = -1.0;

    /**
     * Undefined transformation
     */
    public static final int UNDEFINED = -1;

    /**
     * Identity transformation
     */
    public static final int IDENTITY = 0;

    /**
     * 3 Parameters transformation
     */
    public static final int TRANSLATION = 3;

    /**
     * 7 Parameters transformation
     */
    public static final int SIMILITUDE = 7;

    /**
     * Transformation with grids
     * This kind of transformation requires grid(s) for interpolations.
     * @see GeographicGrid
     */
    public static final int INTERPOLATED = 10;

    /**
     * This is a static cache from grid file name to loaded GeographicGrid, shared by all
     * instances. It is a plain HashMap with no synchronization, and it is never cleared.
     */
    private static final Map loadedFiles = new HashMap();


    /**
     * <code>IDENTITY_DATUMCHANGE</code> : a <code>DatumChange</code> for
     * coordinates identity (no change of coordinates, no error)
     */
    public static final DatumChange IDENTITY_DATUMCHANGE
        = new DatumChange();

    /**
     * Log
     */
    static Logger log = Logger.getLogger("geodesy");

    private int type = UNDEFINED;

    /**
     * <code>path</code> : path for the directory containing grids
     */
    String path = "";

    public String getPath() {
        return this.path;
    }

    /**
     * Setter for <code>path</code>
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * <code>loaded</code> : indicate if all the grids are loaded
     */
    private boolean loaded = false;

    /**
     * <code>geodeticDatum1</code> : geodetic datum code of first coordinate to
     * transform in this DatumChange (ex: ED50, RGF93)
     * @see Datum#getIdEPSG()
     */
    private int geodeticDatum1;

    /**
     * Getter for <code>geodeticDatum1</code>
     */
    public int getGeodeticDatum1() {
        return this.geodeticDatum1;
    }

    /**
     * Setter for <code>geodeticDatum1</code>
     */
    public void setGeodeticDatum1(int geodeticDatum1) {
        this.geodeticDatum1 = geodeticDatum1;
    }

    /**
     * <code>geodeticDatum2</code> : geodetic datum code of resulting coordinates
     * of transformation (ex: ED50, RGF93)
     */
    private int geodeticDatum2;

    /**
     * Getter for <code>geodeticDatum2</code>
     */
    public int getGeodeticDatum2() {
        return this.geodeticDatum2;
    }

    /**
     * Setter for <code>geodeticDatum2</code>
     */
    public void setGeodeticDatum2(int geodeticDatum2) {
        this.geodeticDatum2 = geodeticDatum2;
    }

    /**
     * <code>geodeticTransformationSign</code> :
     * sign of the transformation between datum1 and datum2
     * 1 : direct, -1 : inverse
     */
    private double geodeticTransformationSign = DIRECT;

    public double getGeodeticTransformationSign() {
        return this.geodeticTransformationSign;
    }

    public void setGeodeticTransformationSign(double sign) {
        this.geodeticTransformationSign = sign;
    }

    public String getGeodeticTransformationDirection() {
        // Any sign other than exactly 1 is reported as "inverse".
        return this.geodeticTransformationSign == DIRECT ? "direct" : "inverse";
    }

    public void setGeodeticTransformationDirection(String direction) {
        // Matching is by case-insensitive prefix. An unrecognised text leaves the sign unchanged,
        // and a null direction throws a NullPointerException.
        if (direction.toUpperCase().startsWith("DIR")
                || direction.toUpperCase().startsWith("NOR")) {
            this.geodeticTransformationSign = DIRECT;
        }
        else if (direction.toUpperCase().startsWith("INV")
                || direction.toUpperCase().startsWith("OPP")
                || direction.toUpperCase().startsWith("MIN")) {
            this.geodeticTransformationSign = INVERSE;
        }
    }

    /**
     * <code>parametersGridFormat</code> : grids format
     * @see #setParametersGridFormat
     * @see GeographicGrid#createFromStream
     */
    private String parametersGridFormat = "blegg";

    /**
     * Getter for <code>parametersGridFormat</code>
     * @see #setParametersGridFormat
     * @see GeographicGrid#createFromStream
     */
    public String getParametersGridFormat() {
        return this.parametersGridFormat;
    }

    /**
     * Setter for <code>parametersGridFormat</code>
     * @see #getParametersGridFormat
     * @see GeographicGrid#createFromStream
     */
    public void setParametersGridFormat(String parametersGridFormat) {
        this.parametersGridFormat = parametersGridFormat;
    }

    /**
     * <code>interpolatedGeodeticDatum</code> :
     * This variable indicated which datum will be used for grids interpolation
     * if the transformation involve grids.
     */
    private int interpolatedGeodeticDatum = 0;

    /**
     * Accessor for <code>interpolatedGeodeticDatum</code>
     */
    public int getInterpolatedGeodeticDatum() {
        return this.interpolatedGeodeticDatum;
    }

    /**
     * Modifier for <code>interpolatedGeodeticDatum</code>
     */
    public void setInterpolatedGeodeticDatum(int datum) {
        // 1 or datum 1's code selects datum 1, and 2 or datum 2's code selects datum 2. Anything
        // else resets the value to 0. Because codes are checked after 1 and 2, a datum whose code
        // is 1 or 2 is taken as that index.
        if (datum == 0) {
            this.interpolatedGeodeticDatum = 0;
        }
        else if (datum == 1
                 || datum == this.geodeticDatum1) {
            this.interpolatedGeodeticDatum = 1;
        }
        else if (datum == 2
                 || datum == this.geodeticDatum2) {
            this.interpolatedGeodeticDatum = 2;
        }
        else {
            this.interpolatedGeodeticDatum = 0;
        }
    }

    /**
     * <code>tx</code> : translation parameter along the X axis.
     */
    private double tx = 0;

    /**
     * Getter for <code>tx</code>
     */
    public double getTx() {
        return this.tx;
    }

    /**
     * Setter for <code>tx</code>
     */
    public void setTx(double tx) {
        this.tx = tx;
    }

    /**
     * <code>txFile</code> : File containing grid for <code>tx</code> interpolation
     * @see GeographicGrid#createFromStream
     */
    private String txFile = null;

    /**
     * Getter for <code>txFile</code>
     * @see GeographicGrid#createFromStream
     */
    public String getTxFile() {
        return this.txFile;
    }

    /**
     * Setter for <code>txFile</code>
     * @see GeographicGrid#createFromStream
     */
    public void setTxFile(String txFile) {
        this.txFile = txFile;
    }

    /**
     * <code>txGrid</code> : grid for <code>tx</code> interpolation
     */
    /* Used if complex transformation */
    private GeographicGrid txGrid = null;

    /**
     * Getter for <code>txGrid</code>
     */
    public GeographicGrid getTxGrid() {
        return this.txGrid;
    }

    /**
     * Setter for <code>txGrid</code>
     */
    public void setTxGrid(GeographicGrid txGrid) {
        this.txGrid = txGrid;
    }

    /**
     * <code>ty</code> : translation parameter along the Y axis.
     */
    private double ty = 0;

    public double getTy() {
        return this.ty;
    }

    public void setTy(double ty) {
        this.ty = ty;
    }

    /**
     * <code>tyFile</code> : File containing grid for <code>ty</code>
     * interpolation
     * @see GeographicGrid#createFromStream
     */
    private String tyFile = null;

    /**
     * Getter for <code>tyFile</code>
     * @see GeographicGrid#createFromStream
     */
    public String getTyFile() {
        return this.tyFile;
    }

    /**
     * Setter for <code>tyFile</code>
     * @see GeographicGrid#createFromStream
     */
    public void setTyFile(String tyFile) {
        this.tyFile = tyFile;
    }

    /**
     * <code>tyGrid</code> : grid for <code>ty</code> interpolation
     */
    private GeographicGrid tyGrid = null;

    /**
     * Getter for <code>tyGrid</code>
     */
    public GeographicGrid getTyGrid() {
        return this.tyGrid;
    }

    /**
     * Setter for <code>tyGrid</code>
     */
    public void setTyGrid(GeographicGrid tyGrid) {
        this.tyGrid = tyGrid;
    }

    /**
     * <code>tz</code> : translation parameter along the Z axis.
     */
    private double tz = 0;

    /**
     * Getter for <code>tz</code>
     */
    public double getTz() {
        return this.tz;
    }

    /**
     * Setter for <code>tz</code>
     */
    public void setTz(double tz) {
        this.tz = tz;
    }

    /**
     * <code>tzFile</code> : File containing grid for <code>tz</code>
     * interpolation
     * @see GeographicGrid#createFromStream
     */
    private String tzFile = null;

    /**
     * Getter for <code>tzFile</code>
     * @see GeographicGrid#createFromStream
     */
    public String getTzFile() {
        return this.tzFile;
    }

    /**
     * Setter for <code>tzFile</code>
     * @see GeographicGrid#createFromStream
     */
    public void setTzFile(String tzFile) {
        this.tzFile = tzFile;
    }

    /**
     * <code>tzGrid</code> : grid for <code>tz</code> interpolation
     */
    private GeographicGrid tzGrid = null;

    /**
     * Getter for <code>tzGrid</code>
     */
    public GeographicGrid getTzGrid() {
        return this.tzGrid;
    }

    /**
     * Setter for <code>tzGrid</code>
     */
    public void setTzGrid(GeographicGrid tzGrid) {
        this.tzGrid = tzGrid;
    }

    /**
     * <code>rx</code> : transformation parameter.
     * This is a rotation around the X axis
     */
    private double rx = 0;

    /**
     * Getter for <code>rx</code> in arcsec
     */
    public double getRx() {
        // The radian value is converted back to arcseconds (648000/π arcsec per radian) and
        // rounded to 1e-6 arcsec. For example, 1 arcsec is stored as about 4.848e-6 rad.
        return Math.rint(this.rx * (648000 / Math.PI) * 1.0e6) / 1.0e6;
    }

    /**
     * Setter for <code>rx</code> : conversion from arcsec to radians
     */
    public void setRx(double rx) {
        // The input is taken in arcseconds. The three-parameter constructors store rx, ry and rz
        // directly, with no such conversion, so those arguments must be in radians.
        this.rx = rx / (648000 / Math.PI);
    }

    /**
     * <code>rxFile</code> : File containing grid for <code>rx</code>
     * interpolation
     * @see GeographicGrid#createFromStream
     */
    private String rxFile = null;

    /**
     * Getter for <code>rxFile</code>
     * @see GeographicGrid#createFromStream
     */
    public String getRxFile() {
        return this.rxFile;
    }

    /**
     * Setter for <code>rxFile</code>
     * @see GeographicGrid#createFromStream
     */
    public void setRxFile(String rxFile) {
        this.rxFile = rxFile;
    }

    /**
     * <code>rxGrid</code> : grid for <code>rx</code> interpolation
     */
    private GeographicGrid rxGrid = null;

    /**
     * Getter for <code>rxGrid</code>
     */
    public GeographicGrid getRxGrid() {
        return this.rxGrid;
    }

    /**
     * Setter for <code>rxGrid</code>
     */
    public void setRxGrid(GeographicGrid rxGrid) {
        this.rxGrid = rxGrid;
    }

    /**
     * <code>ry</code> : transformation parameter.
     * This is a rotation around the Y axis
     */
    private double ry = 0;

    /**
     * Getter for <code>ry</code> in arcsec
     */
    public double getRy() {
        return Math.rint(this.ry * (648000 / Math.PI) * 1.0e6) / 1.0e6;
    }

    /**
     * Setter for <code>ry</code> : conversion from arcsec to radians
     */
    public void setRy(double ry) {
        this.ry = ry / (648000 / Math.PI);
    }

    /**
     * <code>ryFile</code> : File containing grid for <code>ry</code>
     * interpolation
     * @see GeographicGrid#createFromStream
     */
    private String ryFile = null;

    /**
     * Getter for <code>ryFile</code>
     * @see GeographicGrid#createFromStream
     */
    public String getRyFile() {
        return this.ryFile;
    }

    /**
     * Setter for <code>ryFile</code>
     * @see GeographicGrid#createFromStream
     */
    public void setRyFile(String ryFile) {
        this.ryFile = ryFile;
    }

    /**
     * <code>ryGrid</code> : grid for <code>ry</code> interpolation
     */
    private GeographicGrid ryGrid = null;

    /**
     * Getter for <code>ryGrid</code>
     */
    public GeographicGrid getRyGrid() {
        return this.ryGrid;
    }

    /**
     * Setter for <code>ryGrid</code>
     */
    public void setRyGrid(GeographicGrid ryGrid) {
        this.ryGrid = ryGrid;
    }

    /**
     * <code>rz</code> : transformation parameter.
     * This is a rotation around the Z axis
     */
    private double rz = 0;

    /**
     * Getter for <code>rz</code> in arcsec
     */
    public double getRz() {
        return Math.rint(this.rz * (648000 / Math.PI) * 1.0e6) / 1.0e6;
    }

    /**
     * Setter for <code>rz</code> : conversion from arcsec to radians
     */
    public void setRz(double rz) {
        this.rz = rz / (648000 / Math.PI);
    }

    /**
     * <code>rzFile</code> : File containing grid for <code>rz</code>
     * interpolation
     * @see GeographicGrid#createFromStream
     */
    private String rzFile = null;

    /**
     * Getter for <code>rzFile</code>
     * @see GeographicGrid#createFromStream
     */
    public String getRzFile() {
        return this.rzFile;
    }

    /**
     * Setter for <code>rzFile</code>
     * @see GeographicGrid#createFromStream
     */
    public void setRzFile(String rzFile) {
        this.rzFile = rzFile;
    }

    /**
     * <code>rzGrid</code> : grid for <code>rz</code> interpolation
     */
    private GeographicGrid rzGrid = null;

    /**
     * Getter for <code>rzGrid</code>
     */
    public GeographicGrid getRzGrid() {
        return this.rzGrid;
    }

    /**
     * Setter for <code>rzGrid</code>
     */
    public void setRzGrid(GeographicGrid rzGrid) {
        this.rzGrid = rzGrid;
    }

    /**
     * <code>scaleDiff</code> : difference of scale between datum1 and datum2.
     */
    private double scaleDiff = 0;

    public double getScaleDiff() {
        // Stored as a ratio and exposed in ppm. For example, 2.0 ppm is stored as 2.0e-6. The
        // constructors store scaleDiff raw, as a ratio.
        return this.scaleDiff * 1e6;
    }

    public void setScaleDiff(double scaleDiff) {
        this.scaleDiff = scaleDiff / 1e6;
    }

    /**
     * <code>scaleDiffFile</code> : File containing grid for <code>scaleDiff</code> interpolation
     * @see GeographicGrid#createFromStream
     */
    private String scaleDiffFile = null;

    public String getScaleDiffFile() {
        return this.scaleDiffFile;
    }

    public void setScaleDiffFile(String scaleDiffFile) {
        this.scaleDiffFile = scaleDiffFile;
    }

    /**
     * <code>scaleDiffGrid</code> : grid for <code>scaleDiff</code> interpolation
     */
    private GeographicGrid scaleDiffGrid = null;

    public GeographicGrid getScaleDiffGrid() {
        return this.scaleDiffGrid;
    }

    public void setScaleDiffGrid(GeographicGrid scaleDiffGrid) {
        this.scaleDiffGrid = scaleDiffGrid;
    }

    /**
     * <code>xyPrecision</code> : accuracy of the transformation (in meter)
     */
    private double xyPrecision;

    public double getXyPrecision() {
        return this.xyPrecision;
    }

    public void setXyPrecision(double xyPrecision) {
        this.xyPrecision = xyPrecision;
    }

    /**
     * <code>precisionFile</code> : File containing grid for <code>xyPrecision</code> interpolation
     * @see GeographicGrid#createFromStream
     */
    private String precisionFile = null;

    public String getPrecisionFile() {
        return this.precisionFile;
    }

    public void setPrecisionFile(String precisionFile) {
        this.precisionFile = precisionFile;
    }

    /**
     * <code>precisionGrid</code> : grid for <code>xyPrecision</code> interpolation
     */
    private GeographicGrid precisionGrid = null;

    public GeographicGrid getPrecisionGrid() {
        return this.precisionGrid;
    }

    public void setPrecisionGrid(GeographicGrid precisionGrid) {
        this.precisionGrid = precisionGrid;
    }

    /**
     * <code>verticalDatum1</code> : vertical datum code of input coordinates
     */
    private int verticalDatum1;

    /**
     * Accessor for <code>verticalDatum1</code>
     */
    public int getVerticalDatum1() {
        // A stored 0 means no separate vertical datum, and the geodetic datum is returned instead.
        // The default -1 from the no-argument constructor is returned as it is.
        return this.verticalDatum1 == 0 ? this.geodeticDatum1
                                         : this.verticalDatum1;
    }

    /**
     * Modifier for <code>verticalDatum1</code>
     */
    public void setVerticalDatum1(int verticalDatum1) {
        this.verticalDatum1 = verticalDatum1;
    }

    /**
     * <code>verticalDatum2</code> : vertical datum code of resulting coordinates
     */
    private int verticalDatum2;

    /**
     * Accessor for <code>verticalDatum2</code>
     */
    public int getVerticalDatum2() {
        return this.verticalDatum2 == 0 ? this.geodeticDatum2
                                         : this.verticalDatum2;
    }

    /**
     * Modifier for <code>verticalDatum2</code>
     */
    public void setVerticalDatum2(int verticalDatum2) {
        this.verticalDatum2 = verticalDatum2;
    }

    /**
     * <code>verticalTransformation1Sign</code> :
     * sign of the transformation between Z1 = geographic height on ellipsoid (datum1) with H = altimetric height (vertical datum 1)
     */
    private double verticalTransformation1Sign = DIRECT;

    /**
     * Accessor for <code>verticalTransformation1Sign</code> :
     * sign of the transformation between Z1 = geographic height on ellipsoid
     * (datum1) with H = altimetric height (vertical datum 1)
     */
    public double getVerticalTransformation1Sign() {
        return this.verticalTransformation1Sign;
    }

    /**
     * Modifier for <code>verticalTransformation1Sign</code>
     */
    public void setVerticalTransformation1Sign(double sign) {
        this.verticalTransformation1Sign = sign;
    }

    /**
     * Getter for <code>verticalTransformation1Sign</code> as <code>String</code>
     * (direct = z1>h, inverse = h>z1)
     * @return <code>"direct"</code> or <code>"inverse"</code>
     */
    public String getVerticalTransformation1Direction() {
        return this.verticalTransformation1Sign == DIRECT ? "direct"
                                                       : "inverse";
    }

    /**
     * Mutator for <code>verticalTransformation1Sign</code>
     */
    public void setVerticalTransformation1Direction(String direction) {
        if (direction.toUpperCase().startsWith("DIR")
            || direction.toUpperCase().startsWith("NOR")) {
            this.verticalTransformation1Sign = DIRECT;
        }
        else if (direction.toUpperCase().startsWith("INV")
                 || direction.toUpperCase().startsWith("OPP")
                 || direction.toUpperCase().startsWith("MIN")) {
            this.verticalTransformation1Sign = INVERSE;
        }
    }

    /**
     * <code>geoid1Format</code> : geoid1 grids format
     * @see #setGeoid1Format
     * @see GeographicGrid#createFromStream
     */
    private String geoid1Format = "blegg";

    /**
     * Getter for <code>geoid1Format</code>
     * @see #setGeoid1Format
     * @see GeographicGrid#createFromStream
     */
    public String getGeoid1Format() {
        return this.geoid1Format;
    }

    /**
     * Mutator for <code>geoid1Format</code>
     * @see #getGeoid1Format
     * @see GeographicGrid#createFromStream
     */
    public void setGeoid1Format(String geoid1Format) {
        this.geoid1Format = geoid1Format;
    }

    /**
     * <code>dh1</code> : geoid heights difference between two vertical datum
     */
    private double dh1 = 0;

    public double getDh1() {
        return this.dh1;
    }

    public void setDh1(double dh1) {
        this.dh1 = dh1;
    }

    /**
     * <code>geoid1File</code> : File containing grid of geoid 1
     * @see GeographicGrid#createFromStream
     */
    private String geoid1File = null;

    public String getGeoid1File() {
        return this.geoid1File;
    }

    public void setGeoid1File(String geoid1File) {
        this.geoid1File = geoid1File;
    }

    /**
     * <code>geoid1Grid</code> : grid for <code>geoid1</code> interpolation
     */
    private GeographicGrid geoid1Grid = null;

    public GeographicGrid getGeoid1Grid() {
        return this.geoid1Grid;
    }

    public void setGeoid1Grid(GeographicGrid geoid1Grid) {
        this.geoid1Grid = geoid1Grid;
    }

    /**
     * <code>z1Precision</code> : accuracy of the transformation (in meter)
     */
    private double z1Precision;

    public double getZ1Precision() {
        return this.z1Precision;
    }

    public void setZ1Precision(double z1Precision) {
        this.z1Precision = z1Precision;
    }

    /**
     * <code>verticalTransformation2Sign</code> :
     * sign of the transformation between Z2 = geographic height on ellipsoid
     * (datum2) with H = altimetric height (vertical datum 2)
     */
    private double verticalTransformation2Sign = DIRECT;

    /**
     * Accessor for <code>verticalTransformation2Sign</code> :
     * sign of the transformation between Z2 = geographic height on ellipsoid
     * (datum2) with H = altimetric height (vertical datum 2)
     */
    public double getVerticalTransformation2Sign() {
        return this.verticalTransformation2Sign;
    }

    /**
     * Modifier for <code>verticalTransformation2Sign</code>
     */
    public void setVerticalTransformation2Sign(double sign) {
        this.verticalTransformation2Sign = sign;
    }

    /**
     * Getter for <code>verticalTransformation2Sign</code> as <code>String</code>
     * (direct = z2>h, inverse = h>z2)
     * @return <code>"direct"</code> or <code>"inverse"</code>
     */
    public String getVerticalTransformation2Direction() {
        return this.verticalTransformation2Sign == DIRECT ? "direct"
                                                       : "inverse";
    }

    /**
     * Mutator for <code>verticalTransformation2Sign</code>
     */
    public void setVerticalTransformation2Direction(String direction) {
        if (direction.toUpperCase().startsWith("DIR")
            || direction.toUpperCase().startsWith("NOR")) {
            this.verticalTransformation2Sign = DIRECT;
        }
        else if (direction.toUpperCase().startsWith("INV")
                 || direction.toUpperCase().startsWith("OPP")
                 || direction.toUpperCase().startsWith("MIN")) {
            this.verticalTransformation2Sign = INVERSE;
        }
    }

    /**
     * Geoid 2 format
     * @see GeographicGrid
     */
    private String geoid2Format = "blegg";

    public String getGeoid2Format() {
        return this.geoid2Format;
    }

    public void setGeoid2Format(String geoid2Format) {
        this.geoid2Format = geoid2Format;
    }

    /**
     * <code>dh2</code> : geoid heights difference between two geoids
     * vertical datums
     */
    private double dh2 = 0;

    public double getDh2() {
        return this.dh2;
    }

    public void setDh2(double dh2) {
        this.dh2 = dh2;
    }

    /**
     * <code>geoid2File</code> : File containing grid of geoid 2
     * @see GeographicGrid#createFromStream
     */
    private String geoid2File = null;

    public String getGeoid2File() {
        return this.geoid2File;
    }

    public void setGeoid2File(String geoid2File) {
        this.geoid2File = geoid2File;
    }

    /**
     * <code>geoid2Grid</code> : grid for <code>geoid2</code> interpolation
     */
    private GeographicGrid geoid2Grid = null;

    public GeographicGrid getGeoid2Grid() {
        return this.geoid2Grid;
    }

    public void setGeoid2Grid(GeographicGrid geoid2Grid) {
        this.geoid2Grid = geoid2Grid;
    }

    /**
     * <code>z2Precision</code> : accuracy of the geoid (in meter)
     */
    private double z2Precision;

    public double getZ2Precision() {
        return this.z2Precision;
    }

    public void setZ2Precision(double z2Precision) {
        this.z2Precision = z2Precision;
    }

    /**
     * Constructs a new <code>DatumChange</code> with default values :
     * <UL>
     *   <LI>geodeticDatum1, geodeticDatum2, verticalDatum1, verticalDatum2 = -1
     *   <LI>tx, ty, tz = 0 (meters)
     *   <LI>rx, ry, rz = 0 (radians)
     *   <LI>scaleDiff = 0
     *   <LI>geodeticTransformationSign = 1
     *   <LI>verticalTransformation1Sign = 1
     *   <LI>verticalTransformation2Sign = 1
     * </UL>
     */
    public DatumChange() {
        this.geodeticDatum1 = -1;
        this.geodeticDatum2 = -1;
        this.geodeticTransformationSign = DIRECT;

        this.tx = 0;
        this.ty = 0;
        this.tz = 0;

        this.rx = 0;
        this.ry = 0;
        this.rz = 0;

        this.scaleDiff = 0;

        this.verticalDatum1 = -1;
        this.verticalDatum2 = -1;
        this.verticalTransformation1Sign = DIRECT;
        this.dh1 = 0;
        this.verticalTransformation2Sign = DIRECT;
        this.dh2 = 0;
    }

    /**
     * Constructor for 3 or 7 parameters transformations, with constant
     * parameters
     */
    public DatumChange(int geodeticDatum1,
                       int geodeticDatum2,
                       int verticalDatum1,
                       int verticalDatum2,
                       double tx,
                       double ty,
                       double tz,
                       double rx,
                       double ry,
                       double rz,
                       double scaleDiff,
                       String direction,
                       double xyPrecision) {

        this.geodeticDatum1 = geodeticDatum1;
        this.geodeticDatum2 = geodeticDatum2;
        this.verticalDatum1 = verticalDatum1;
        this.verticalDatum2 = verticalDatum2;
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.scaleDiff = scaleDiff;
        this.xyPrecision = xyPrecision;
        // Parsed last, so the direction text wins over the field's default. An unrecognised text
        // leaves the sign at 1.
        setGeodeticTransformationDirection(direction);
    }

    /**
     * Constructor for 3 or 7 parameters transformations with geoids
     */
    public DatumChange(int geodeticDatum1,
                       int geodeticDatum2,
                       int verticalDatum1,
                       int verticalDatum2,
                       double tx,
                       double ty,
                       double tz,
                       double rx,
                       double ry,
                       double rz,
                       double scaleDiff,
                       String direction,
                       double xyPrecision,
                       String path,
                       double dh1,
                       String geoid1File,
                       String z1Direction,
                       double dh2,
                       String geoid2File,
                       String z2Direction) {

        this(geodeticDatum1, geodeticDatum2, verticalDatum1, verticalDatum2,
             tx, ty, tz, rx, ry, rz, scaleDiff, direction, xyPrecision);
        this.path = path;
        this.dh1 = dh1;
        this.geoid1File = geoid1File;
        setVerticalTransformation1Direction(z1Direction);
        this.dh2 = dh2;
        this.geoid2File = geoid2File;
        setVerticalTransformation2Direction(z2Direction);
    }

    /**
     * Constructor for 3 or 7 parameters transformations, with grids
     */
    public DatumChange(int geodeticDatum1,
                       int geodeticDatum2,
                       int verticalDatum1,
                       int verticalDatum2,
                       double tx,
                       double ty,
                       double tz,
                       double rx,
                       double ry,
                       double rz,
                       double scaleDiff,
                       String txFile,
                       String tyFile,
                       String tzFile,
                       String rxFile,
                       String ryFile,
                       String rzFile,
                       String scaleDiffFile,
                       String direction,
                       double xyPrecision,
                       String path,
                       double dh1,
                       String geoid1File,
                       String z1Direction,
                       double dh2,
                       String geoid2File,
                       String z2Direction) {

        // The chain runs through the geoid constructor, which also sets the path, the geoid files
        // and the vertical directions. The grid file names are set afterwards.
        this(geodeticDatum1, geodeticDatum2, verticalDatum1, verticalDatum2,
             tx, ty, tz, rx, ry, rz, scaleDiff, direction,
             xyPrecision, path, dh1, geoid1File, z1Direction,
             dh2, geoid2File, z2Direction);
        this.txFile = txFile;
        this.tyFile = tyFile;
        this.tzFile = tzFile;
        this.rxFile = rxFile;
        this.ryFile = ryFile;
        this.rzFile = rzFile;
        this.scaleDiffFile = scaleDiffFile;
    }

    /**
     * <code>transform</code> converts <code>coord</code> table's coordinates
     * from geodetic datum XY1 to XY2 (transformation defined in this coordinates
     * change).
     * @param coord <code>double[]</code> containing input geographic coordinates.
     * @param angleUnit the <code>Unit</code> for <code>coord</code>. Angles are
     * converted to radians using its SI value.
     * @return a <code>double[3]</code> containing converted geographic coordinates.
     * Resulting coordinates are returned in the <code>angleUnit</code> you have entered.
     * @exception Exception
     */
    public double[] transform(double[] coord, Unit angleUnit) throws Exception {
        // The conversion multiplies into a copy, so the caller's array keeps its values. For
        // degrees the SI value is about 0.0174533, so 45 becomes about 0.7854.
        double unit = angleUnit.getSIvalue();
        coord = coord.clone();
        coord[0] *= unit;
        coord[1] *= unit;
        try{
            double[] result = transform(coord);
            // Only longitude and latitude are converted back to the caller's unit. The height is
            // returned as it is. result must hold at least 3 values.
            return new double[] {result[0]/unit,result[1]/unit, result[2]};
        }
        catch (Exception e) {throw  e;}
    }

    /**
     * <code>transform</code> converts <code>coord</code> table's coordinates from
     * geodetic datum XY1 to XY2 (transformation defined in this coordinates change).
     * @param coord <code>double[]</code> containing input geographic coordinates.
     * @return a <code>double[]</code> containing converted geographic coordinates.
     *
     * @exception OutOfValidityDomainException
     * @exception NotInGridException
     * @exception Exception
     */
    public double[] transform(double[] coord) throws OutOfValidityDomainException,
                                                     NotInGridException,
                                                     Exception {
        // The type is computed once, on the first call, and then cached. Setting files, rotations
        // or translations after that first call does not change which branch is taken.
        if (this.type == UNDEFINED) {
            // Any non-null grid or geoid file name forces INTERPOLATED, even when the name is an
            // empty string that loadGrids will skip.
            if (this.txFile == null && this.tyFile == null && this.tzFile == null
                && this.rxFile == null && this.ryFile == null && this.rzFile == null
                && this.scaleDiffFile == null
                && this.geoid1File == null && this.geoid2File == null) {
                // Rotations and scale are compared in their stored radian and ratio form. setRx(0)
                // and setScaleDiff(0) both store exactly 0, so they keep this test true.
                if (this.rx == 0 && this.ry == 0 && this.rz == 0
                    && this.scaleDiff == 0) {
                    if (this.tx == 0 && this.ty == 0 && this.tz == 0) {
                        this.type = IDENTITY;
                    }
                    else {
                        this.type = TRANSLATION;
                    }
                }
                else {
                    this.type = SIMILITUDE;
                }
            }
            else {
                this.type = INTERPOLATED;
            }
        }
        // First test if specific case = identity or translation or similitude
        // (better performance)
        if (this.type == IDENTITY) {
            // The caller's array is returned itself, not a copy. With the Unit overload, this
            // array is the copy already scaled to radians.
            return coord;
        }
        else if (this.type == TRANSLATION
                 && this.geodeticTransformationSign == DIRECT) {
            return translation(coord);
        }
        else if (this.type == TRANSLATION
                 && this.geodeticTransformationSign == INVERSE) {
            return invTranslation(coord);
        }
        else if (this.type == SIMILITUDE
                 && this.geodeticTransformationSign == DIRECT) {
            return sevenParametersTransformation(coord);
        }
        else if (this.type == SIMILITUDE
                 && this.geodeticTransformationSign == INVERSE) {
            return invSevenParametersTransformation(coord);
        }

        else if (this.type >= INTERPOLATED) {
            try {
              return complexTransform(coord);
            }
            catch (NotInGridException nige) {throw nige;}
        }
        else {
            return coord;
        }
    }

    /**
     *
     * This method computes the result coordinates from 7 parameters transformation
     * with geographic grids interpolations
     * @param coord input geographic coordinates.
     * @return geographic coordinates in datum 2 system
     * @exception NotInGridException
     * @exception Exception
     */
    public double[] complexTransform(double[] coord)
                        throws NotInGridException,
                               Exception {
        // This method keeps several coordinate forms: geographic in radians (G), geographic in
        // degrees (D, the form the grids are indexed by), and geocentric in meters (C).
        double[] coordG1  = new double[3];
        double[] coordG1D = new double[3];
        double[] coordC1  = null;
        double[] coordG2  = null;
        double[] coordG2D = new double[3];
        double[] coordC2  = new double[3];

        // The grids are loaded lazily on the first complex transform. If a load fails, loaded
        // stays false and the next call tries again.
        if (!this.loaded) {
            log.info("\n   " + toString() + " " + "not loaded");
            try {loadGrids(this.path);}
            catch (IOException ioe) {throw ioe;}
            catch (Exception e) {throw e;}
        }

        { // Get ready
          coordG1[0] = coord[0];
          coordG1[1] = coord[1];
          // A 2D input is treated as height 0.
          coordG1[2] = coord.length > 2 ? coord[2] : 0;

          log.finer("\n   complex transform (coord radians ini)");
          log.finer("\n      lon = " + coordG1[0]);
          log.finer("\n      lat = " + coordG1[1]);
          log.finer("\n       h  = " + coordG1[2]);
        }

        // Both datums must be registered in Datum.datums. Otherwise the prime meridian lookup
        // below throws a NullPointerException.
        GeodeticDatum datum1 = (GeodeticDatum) Datum.datums.get(new Integer(this.geodeticDatum1));
        GeodeticDatum datum2 = (GeodeticDatum) Datum.datums.get(new Integer(this.geodeticDatum2));


        /* Transformation direction signs */
        double s1 = this.verticalTransformation1Sign;
        double s2 = this.verticalTransformation2Sign;

        // Look for the point coordinates in input datum grids and add the difference
        // to ellipsoid height to get geographic coordinates

        { // First transformation in degres : geoid1
            // The grids are interpolated in degrees, so radians are converted here. For example,
            // 0.7854 rad gives 45.0 degrees.
            coordG1D[0] = coordG1[0] * 180/Math.PI;
            coordG1D[1] = coordG1[1] * 180/Math.PI;
            coordG1D[2] = coordG1[2];
            log.finer("\n   complex transform (coord degres ini)");
            log.finer("\n      lon = " + coordG1D[0]);
            log.finer("\n      lat = " + coordG1D[1]);
            log.finer("\n       h  = " + coordG1D[2]);

            try {
                /* On géoïde 1 */
                /* Interpolation of geoids grid (identified by their corresponding tabulated
                value of the vertical datum). If the geoid grid is null, no interpolation
                is done and the value H (altimetric height) is left unchanged. */
                if (this.geoid1Grid != null) {
                  // The interpolated value overwrites the dh1 field. After this call, getDh1
                  // returns the last point's geoid value, not the configured constant.
                  this.dh1 = this.geoid1Grid.bilinearInterpolation(coordG1D[0], coordG1D[1]);
                  // s1 chooses whether the geoid undulation is added to the height or subtracted
                  // from it.
                  coordG1[2] += s1 * this.dh1;
                  coordG1D[2] = coordG1[2];
                  log.finer("\n   complex transform (degres + geoid1)");
                  log.finer("\n      lon = " + coordG1D[0]);
                  log.finer("\n      lat = " + coordG1D[1]);
                  log.finer("\n       h  = " + coordG1D[2]);
                }
            }
            catch (NotInGridException nige) {throw nige;}
        }

        { /* Goto greenwich and interpolation grids */
            // The longitude is moved from datum 1's prime meridian to datum 2's. The difference in
            // radians is converted to degrees so the grid lookup stays in degrees.
            coordG2D[0] = coordG1D[0] +
                (datum1.getPrimeMeridian().getGreenwichLongitudeInRadian() -
                 datum2.getPrimeMeridian().getGreenwichLongitudeInRadian()) *
                180/Math.PI;
            coordG2D[1] = coordG1D[1];
            coordG2D[2] = coordG1D[2];

            try {

                // Choix des coordonnees a utiliser pour l'interpolation des grilles
                // de parametres en fonction de la geodetic datum choisie
                double lon = (this.interpolatedGeodeticDatum == 1)
                          ? coordG1D[0] : coordG2D[0];
                double lat = (this.interpolatedGeodeticDatum == 1)
                          ? coordG1D[1] : coordG2D[1];

                /* Transformation parameters are read in grid or set constant value using setters */

                /* Translation parameters */
                if (this.txGrid != null)
                  this.tx = this.txGrid.bilinearInterpolation(lon, lat);
                if (this.tyGrid != null)
                  this.ty = this.tyGrid.bilinearInterpolation(lon, lat);
                if (this.tzGrid != null)
                  this.tz = this.tzGrid.bilinearInterpolation(lon, lat);
                /* Rotation parameters */
                if (this.rxGrid != null)
                  this.rx = this.rxGrid.bilinearInterpolation(lon, lat);
                if (this.ryGrid != null)
                  this.ry = this.ryGrid.bilinearInterpolation(lon, lat);
                if (this.rzGrid != null)
                  this.rz = this.rzGrid.bilinearInterpolation(lon, lat);
                /* Scale difference */
                if (this.scaleDiffGrid != null)
                  this.scaleDiff = this.scaleDiffGrid.bilinearInterpolation(lon, lat);
            }
            catch (NotInGridException nige) {throw nige;}

        }

        { // Application of 7 parameters transformation
          // Coordinates must be geocentric

            /**
             * Coordinates on geocentric network are calculated
             */
            coordC1 = geographic2geocentric(coordG1);
            log.finer("\n   complex transform (geocentric coord in referential 1)");
            log.finer("\n      X = " + coordC1[0]);
            log.finer("\n      Y = " + coordC1[1]);
            log.finer("\n      Z = " + coordC1[2]);
            // This is a small-angle Helmert similitude: the scale and rotation terms are applied
            // to the datum 1 geocentric vector, and the translation is added.
            if (this.geodeticTransformationSign == DIRECT) {
              coordC2[0] = tx +
                           coordC1[0] * ( 1 + scaleDiff) +
                           coordC1[2] * ry - coordC1[1] * rz;
              coordC2[1] = ty +
                           coordC1[1] * ( 1 + scaleDiff) +
                           coordC1[0] * rz - coordC1[2] * rx;
              coordC2[2] = tz +
                           coordC1[2] * ( 1 + scaleDiff) +
                           coordC1[1] * rx - coordC1[0] * ry;
            }
            else {
              // The inverse is approximated to first order. The translation is removed first, then
              // the rotations are applied with their signs negated and the scale is applied as (1
              // - scaleDiff).
              coordC2[0] =  (1 - scaleDiff) *
                            ((- tx + coordC1[0]) +
                             ((- tz + coordC1[2]) * -ry
                              - (- ty + coordC1[1]) * -rz));
              coordC2[1] =  (1 - scaleDiff) *
                            ((- ty + coordC1[1]) +
                             ((- tx + coordC1[0]) * -rz
                              - (- tz + coordC1[2]) * -rx));
              coordC2[2] = (1 - scaleDiff) *
                           ((- tz + coordC1[2]) +
                            ((- ty + coordC1[1]) * -rx
                             - (- tx + coordC1[0]) * -ry));
            }
            log.finer("\n   complex transform (geocentric coord in referential 2)");
            log.finer("\n      X = " + coordC2[0]);
            log.finer("\n      Y = " + coordC2[1]);
            log.finer("\n      Z = " + coordC2[2]);

          // Coordinates are re-calculated in radians in geographic referential (second)
            coordG2 = geocentric2geographic(coordC2, 1e-11);
            log.finer("\n   complex transform (coord in radians in referential 2)");
            log.finer("\n      lon = " + coordG2[0]);
            log.finer("\n      lat = " + coordG2[1]);
            log.finer("\n       h  = " + coordG2[2]);
        }

        { // Second pass when grids are interpolated in datum 2
          coordG2D[0] = coordG2[0] * 180/Math.PI;
          coordG2D[1] = coordG2[1] * 180/Math.PI;
          coordG2D[2] = coordG2[2];
          // When the grids are indexed in datum 2, the parameters are interpolated again at the
          // first estimate of the output position. The similitude is then reapplied to the same
          // coordC1, which gives a single refinement step.
          if (this.interpolatedGeodeticDatum == 2) {
            // Si interpolation des grilles sur la deuxieme datum, il faut recalculer
            // les decalages a cet endroit, puis refaire un "tour" complet

            try {
                log.finer("\n   complex transform (coord in deg in referential 2)");
                log.finer("\n      lon = " + coordG2D[0]);
                log.finer("\n      lat = " + coordG2D[1]);
                log.finer("\n       h  = " + coordG2D[2]);
                /* Translation parameters */
                if (this.txGrid != null)
                  this.tx = this.txGrid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
                if (this.tyGrid != null)
                  this.ty = this.tyGrid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
                if (this.tzGrid != null)
                  this.tz = this.tzGrid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
                /* Rotation parameters */
                if (this.rxGrid != null)
                  this.rx = this.rxGrid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
                if (this.ryGrid != null)
                  this.ry = this.ryGrid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
                if (this.rzGrid != null)
                  this.rz = this.rzGrid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
                /* Scale difference */
                if (this.scaleDiffGrid != null)
                  this.scaleDiff = this.scaleDiffGrid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
            }
            catch (NotInGridException nige) {throw nige;}
            if (this.geodeticTransformationSign == DIRECT) {
              coordC2[0] = tx +
                           coordC1[0] * ( 1 + scaleDiff) +
                           coordC1[2] * ry - coordC1[1] * rz;
              coordC2[1] = ty +
                           coordC1[1] * ( 1 + scaleDiff) +
                           coordC1[0] * rz - coordC1[2] * rx;
              coordC2[2] = tz +
                           coordC1[2] * ( 1 + scaleDiff) +
                           coordC1[1] * rx - coordC1[0] * ry;
            }
            else {
              coordC2[0] = (1 - scaleDiff) *
                           ((- tx + coordC1[0]) +
                            ((- tz + coordC1[2]) * -ry
                             - (- ty + coordC1[1]) * -rz));
              coordC2[1] = (1 - scaleDiff) *
                           ((- ty + coordC1[1]) +
                            ((- tx + coordC1[0]) * -rz
                             - (- tz + coordC1[2]) * -rx));
              coordC2[2] = (1 - scaleDiff) *
                           ((- tz + coordC1[2]) +
                            ((- ty + coordC1[1]) * -rx
                             - (- tx + coordC1[0]) * -ry));
            }
            log.finer("\n   complex transform (geocentric coord in referential 2)");
            log.finer("\n      X = " + coordC2[0]);
            log.finer("\n      Y = " + coordC2[1]);
            log.finer("\n      Z = " + coordC2[2]);

            // Final coordinates are calculated in radians in geographic referential (second)
            coordG2 = geocentric2geographic(coordC2, 1e-11);
            log.finer("\n   complex transform (coord in rad in referential 2)");
            log.finer("\n      lon = " + coordG2[0]);
            log.finer("\n      lat = " + coordG2[1]);
            log.finer("\n       h  = " + coordG2[2]);
          }
        }

        { /* Finally : fix geoid2 offset between geographic and altio coordinates */
          // When both vertical datums match, including the case where both are unset at -1, the
          // input height is kept as it is and the ellipsoidal height just computed is discarded.
          // A vertical datum of 0 stands for the geodetic datum, as the accessors give it.
          if (getVerticalDatum2() == getVerticalDatum1()) {
                /* Pas de surface de reference pour H -> retour des coordonnees geographiques */
                coordG2[2] = coord.length > 2 ? coord[2] : 0;
                return coordG2;
          }
          try {
              /* Interpolation of geoids grid (identified by their corresponding tabulated
               value of the vertical datum). If the geoid grid is null, no interpolation
               is done and the value H (altimetric height) is left unchanged. */
              if (this.geoid2Grid != null) {
                  log.info(this.geoid2Grid.toString());
                this.dh2 = this.geoid2Grid.bilinearInterpolation(coordG2D[0], coordG2D[1]);
                // The geoid correction is applied to the transformed ellipsoidal height.
                coordG2[2] += s2 * this.dh2;
              }
          }
          catch (NotInGridException nige) {
          throw nige;}
          catch (Exception e) {
            log.warning(e.toString());
          throw e;}
        }
        return coordG2;
    }

    /**
     * <code>sevenParametersTransformation</code> converts <code>coord</code> table's coordinates from
     * geodetic datum XY1 to XY2 (transformation defined in this coordinates change).
     * @param coord <code>double[]</code> containing input geographic coordinates.
     * @return a <code>double[3]</code> containing converted geographic coordinates.
     * @exception Exception
     */
    public double[] sevenParametersTransformation(double[] coord) throws Exception {
        if (coord.length < 3) {
          // A 2D input is widened with height 0 into a new array, so the caller's array is left
          // unchanged.
          coord = new double[] {coord[0], coord[1], 0};
        }

        /**
         * Coordinates on geocentric network are calculated
         */
        double[] coordC1 = geographic2geocentric(coord);
        double Vx = this.tx +
               coordC1[0] * ( 1 + this.scaleDiff ) +
               coordC1[2] * ry - coordC1[1] * rz;
        double Vy = this.ty +
                    coordC1[1] * ( 1 + this.scaleDiff ) +
             coordC1[0] * rz - coordC1[2] * rx;
        double Vz = this.tz +
                    coordC1[2] * ( 1 + this.scaleDiff ) +
             coordC1[1] * rx - coordC1[0] * ry;
        double[] coordC2 = new double[] {Vx,Vy,Vz};

        /**
         * Coordinates are re-calculated in geographic referential
         */
        double[] coordG2 = geocentric2geographic(
                             coordC2, 1e-11);

        return coordG2;
    }

    /**
     * <code>invSevenParametersTransformation</code> converts <code>coord</code> table's coordinates from
     * geodetic datum XY1 to XY2 using the inverse 7 parameters transformation.
     * @param coord <code>double[]</code> containing input geographic coordinates.
     * @return a <code>double[3]</code> containing converted geographic coordinates.
     * @exception Exception
     */
    public double[] invSevenParametersTransformation(double[] coord) throws Exception {
        if (coord.length < 3) {
          coord = new double[] {coord[0], coord[1], 0};
        }

        /**
         * Coordinates on geocentric network are calculated
         */
        double[] coordC1 = geographic2geocentric(coord);
        double Vx = (1 - this.scaleDiff)
                    * ((- this.tx + coordC1[0])
                       + ((- this.tz + coordC1[2]) * -ry
                          - (- this.ty + coordC1[1]) * -rz));
        double Vy = (1 - this.scaleDiff)
                    * ((- this.ty + coordC1[1])
                       + ((- this.tx + coordC1[0]) * -rz
                          - (- this.tz + coordC1[2]) * -rx));
        double Vz = (1 - this.scaleDiff)
                    * ((- this.tz + coordC1[2])
                       + ((- this.ty + coordC1[1]) * -rx
                      - (- this.tx + coordC1[0]) * -ry));
        double[] coordC2 = new double[] {Vx,Vy,Vz};

        /**
         * Coordinates are re-calculated in geographic referential
         */
        double[] coordG2 = geocentric2geographic(
                                     coordC2, 1e-11);

        return coordG2;
    }

    /**
     * <code>similitude</code> applies the 7 parameters transformation with all
     * parameters multiplied by the geodetic transformation sign.
     *
     * @param  coord input geographic coordinates.
     */
    public double[] similitude(double[] coord) throws Exception {
        double sign = this.geodeticTransformationSign;
        if (coord.length < 3) {
          coord = new double[] {coord[0], coord[1], 0};
        }

        /**
         * Coordinates on geocentric network are calculated
         */
        double[] coordC1 = geographic2geocentric(coord);
        // Multiplying by the sign reverses every parameter when the sign is -1, which gives a
        // first-order inverse. A sign other than ±1 scales the parameters proportionally.
        double rrx = this.rx * sign;
        double rry = this.ry * sign;
        double rrz = this.rz * sign;
        double ssd = this.scaleDiff * sign;
        double Vx = this.tx * sign +
               coordC1[0] * ( 1 + ssd ) +
               coordC1[2] * rry - coordC1[1] * rrz;
        double Vy = this.ty * sign +
                    coordC1[1] * ( 1 + ssd ) +
             coordC1[0] * rrz - coordC1[2] * rrx;
        double Vz = this.tz * sign +
                    coordC1[2] * ( 1 + ssd ) +
             coordC1[1] * rrx - coordC1[0] * rry;
        double[] coordC2 = new double[] {Vx,Vy,Vz};

        /**
         * Coordinates are re-calculated in geographic referential
         */
        double[] coordG2 = geocentric2geographic(
                             coordC2, 1e-11);

        return coordG2;
    }

    /**
     * <code>translation</code> converts <code>coord</code> table's coordinates from geodetic datum
     ** XY1 to XY2 (transformation defined in this coordinates change).
     * @param  coord input geographic coordinates.
     */
    public double[] translation(double[] coord) throws Exception {
        if (coord.length < 3) {
          coord = new double[] {coord[0], coord[1], 0};
        }

        /**
         * Coordinates on geocentric network are calculated
         */
        double[] coordC1 = geographic2geocentric(coord);
        double Vx = this.tx + coordC1[0];
        double Vy = this.ty + coordC1[1];
        double Vz = this.tz + coordC1[2];
        double[] coordC2 = new double[] {Vx,Vy,Vz};

        /**
         * Coordinates are re-calculated in geographic referential
         */
        double[] coordG2 = geocentric2geographic(coordC2, 1e-11);

        return coordG2;
    }

    /**
     * <code>invTranslation</code> converts <code>coord</code> table's coordinates from geodetic datum
     * XY1 to XY2 using the inverse translation.
     * @param coord <code>double[]</code> containing input geographic coordinates.
     */
    public double[] invTranslation(double[] coord) throws Exception {
        if (coord.length < 3) {
          coord = new double[] {coord[0], coord[1], 0};
        }

        /**
         * Coordinates on geocentric network are calculated
         */
        double[] coordC1 = geographic2geocentric(coord);
        // The exact inverse of translation: the same offsets are subtracted.
        double Vx = coordC1[0] - this.tx;
        double Vy = coordC1[1] - this.ty;
        double Vz = coordC1[2] - this.tz;
        double[] coordC2 = new double[] {Vx,Vy,Vz};

        /**
         * Coordinates are re-calculated in geographic referential
         */
        double[] coordG2 = geocentric2geographic(coordC2, 1e-11);

        return coordG2;
    }

    /**
     * <CODE>geographic2geocentric</CODE> computes geographic
     * coordinates (lon, lat) into geocentric coordinates.
     * @param sGeogCoord <CODE>double[]</CODE> containing geographic coordinates
     * to be transformed. Longitude, latitude and height must be in SI units (radians
     * and meters).
     * @return a <CODE>double[]</CODE> object containing geocentric coordinates
     * (X, Y, Z) in meters, which doesn't share any reference with the parameter
     * <CODE>sGeogCoord</CODE>.
     */
    public double[] geographic2geocentric(double[] sGeogCoord) {
        // The input is always interpreted in geodetic datum 1. Its prime meridian longitude is
        // added so that X and Y are relative to Greenwich.
        GeodeticDatum datum = (GeodeticDatum) Datum.datums.get(
                                new Integer(getGeodeticDatum1()));
        double lon = sGeogCoord[0] + datum.getPrimeMeridian()
                             .getGreenwichLongitudeInRadian();
        double lat = sGeogCoord[1];
        // Height is read only when the array has exactly 3 values. Longer arrays are treated as 2D
        // with height 0.
        double h   = (sGeogCoord.length == 3 ? sGeogCoord[2] : 0);

        // N is the prime vertical radius of curvature at lat, called grandeNormale here.
        double N = datum.getEllipsoid().grandeNormale(lat);
        double X = (N + h) * Math.cos(lat) * Math.cos(lon);
        double Y = (N + h) * Math.cos(lat) * Math.sin(lon);
        // Z uses N·(1 - e²) + h. On the equator (lat = 0), Z is 0 for any height.
        double Z = (N * (1 - datum.getEllipsoid().getSquareExcentricity())
                    + h) * Math.sin(lat);

        return new double[] {X, Y, Z};
    }

    /**
     * <code>geocentric2geographic</code> computes geocentric
     * coordinates into geographic coordinates (lon, lat). Computing stops
     * when the value of latitude reaches the precision asked.
     * @param coordinates <code>double[]</code> containing geocentric
     * coordinates to be transformed.
     * @param precision Precision asked on latitude, in radians
     * @return a <code>double[]</code> object containing converted
     * geocentric coordinates and doesn't share any reference
     * with the parameter <code>coordinates</code>
     */
    public double[] geocentric2geographic(double[] coordinates, double precision) {

        // The output is always expressed in geodetic datum 2. Its prime meridian is subtracted
        // from the Greenwich longitude.
        GeodeticDatum datum = (GeodeticDatum) Datum.datums.get(new Integer(getGeodeticDatum2()));
        double X = coordinates[0];
        double Y = coordinates[1];
        double Z = coordinates[2];
        double a = datum.getEllipsoid().getSemiMajorAxis();
        double e2 = datum.getEllipsoid().getSquareExcentricity();

        double lon = Math.atan2(Y, X) - datum.getPrimeMeridian().getGreenwichLongitudeInRadian();

        double XY2 = Math.sqrt(X * X + Y * Y);
        double XYZ2 = Math.sqrt(X * X + Y * Y + Z * Z);
        // lat0 is an initial latitude estimate. Because lati1 starts at 0, the loop below actually
        // starts from 0 rather than from lat0, unless lat0 equals 0.
        double lat0 = Math.atan(Z / (XY2 * (1 - a * e2 / XYZ2)));

        double lati = lat0;
        double lati1 = 0;
        double exp1, exp2;

        // The loop runs until two successive latitude estimates differ by no more than the
        // precision. If lat0 is 0, for example on the equator, it never runs and the latitude is
        // 0.
        while (Math.abs(lati1 - lati) > precision) {
          lati = lati1;
          exp1 = a * e2 * Math.cos(lati);
          exp2 = Math.sqrt(1 - e2 * Math.sin(lati) * Math.sin(lati));
          lati1 = Math.atan(Z / XY2 / (1 - (exp1 / (XY2 * exp2))));
        }

        double lat = lati1;
        // The height comes from h = p/cos(lat) - N. This becomes ill-conditioned near the poles,
        // where cos(lat) tends to 0.
        double height = XY2 / Math.cos(lat) - a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));

        return new double[] {lon, lat, height};
    }

    /**
     * <code>loadGrids</code> loads all grids to avoid recurrent
     * files reading. Grids already loaded are shared between
     * <code>DatumChange</code> instances.
     * @param path directory containing the grid files.
     */
    private void loadGrids(String path) throws IOException,
                                               Exception {
      // currentFileLoading stays null when a failure happens before any file is opened, so the log
      // messages would show "null".
      String currentFileLoading = null;
      InputStream stream = null;
      long t1 = System.currentTimeMillis();
      log.info("\n   loading...");
      try {

          // Empty and null file names are skipped. The loaded grid is cached under its file name
          // alone, not path plus name, so the same name under two paths shares the first grid
          // loaded.
          if (this.txFile != null && !this.txFile.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.txFile)) {
                  this.txGrid = (GeographicGrid) DatumChange.loadedFiles.get(this.txFile);
              }
              else {
                  currentFileLoading = this.txFile;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  // The path is prefixed as plain text, so it must end with a separator. An empty
                  // path resolves against the working directory.
                  stream = new FileInputStream( path + this.txFile );
                  this.txGrid = GeographicGrid.createFromStream(
                                  stream,
                                  getParametersGridFormat());
                  DatumChange.loadedFiles.put(this.txFile, this.txGrid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          if (this.tyFile != null && !this.tyFile.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.tyFile)) {
                  this.tyGrid = (GeographicGrid) DatumChange.loadedFiles.get(this.tyFile);
              }
              else {
                  currentFileLoading = this.tyFile;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.tyFile );
                  this.tyGrid = GeographicGrid.createFromStream(
                                  stream,
                                  getParametersGridFormat());
                  DatumChange.loadedFiles.put(this.tyFile, this.tyGrid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          if (this.tzFile != null && !this.tzFile.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.tzFile)) {
                  this.tzGrid = (GeographicGrid) DatumChange.loadedFiles.get(this.tzFile);
              }
              else {
                  currentFileLoading = this.tzFile;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.tzFile );
                  this.tzGrid = GeographicGrid.createFromStream(
                                  stream,
                                  getParametersGridFormat());
                  DatumChange.loadedFiles.put(this.tzFile, this.tzGrid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          if (this.rxFile != null && !this.rxFile.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.rxFile)) {
                  this.rxGrid = (GeographicGrid) DatumChange.loadedFiles.get(this.rxFile);
              }
              else {
                  currentFileLoading = this.rxFile;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.rxFile );
                  this.rxGrid = GeographicGrid.createFromStream(
                                  stream,
                                  getParametersGridFormat());
                  DatumChange.loadedFiles.put(this.rxFile, this.rxGrid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          if (this.ryFile != null && !this.ryFile.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.ryFile)) {
                  this.ryGrid = (GeographicGrid) DatumChange.loadedFiles.get(this.ryFile);
              }
              else {
                  currentFileLoading = this.ryFile;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.ryFile );
                  this.ryGrid = GeographicGrid.createFromStream(
                                  stream,
                                  getParametersGridFormat());
                  DatumChange.loadedFiles.put(this.ryFile, this.ryGrid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          if (this.rzFile != null && !this.rzFile.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.rzFile)) {
                  this.rzGrid = (GeographicGrid) DatumChange.loadedFiles.get(this.rzFile);
              }
              else {
                  currentFileLoading = this.rzFile;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.rzFile );
                  this.rzGrid = GeographicGrid.createFromStream(
                                  stream,
                                  getParametersGridFormat());
                  DatumChange.loadedFiles.put(this.rzFile, this.rzGrid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          if (this.scaleDiffFile != null && !this.scaleDiffFile.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.scaleDiffFile)) {
                  this.scaleDiffGrid = (GeographicGrid) DatumChange.loadedFiles.get(this.scaleDiffFile);
              }
              else {
                  currentFileLoading = this.scaleDiffFile;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.scaleDiffFile );
                  this.scaleDiffGrid = GeographicGrid.createFromStream(
                                  stream,
                                  getParametersGridFormat());
                  DatumChange.loadedFiles.put(this.scaleDiffFile, this.scaleDiffGrid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          // Geoid grids are read with their own format settings, not parametersGridFormat.
          if (this.geoid1File != null && !this.geoid1File.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.geoid1File)) {
                  this.geoid1Grid = (GeographicGrid) DatumChange.loadedFiles.get(this.geoid1File);
              }
              else {
                  currentFileLoading = this.geoid1File;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.geoid1File );
                  this.geoid1Grid = GeographicGrid.createFromStream(
                                  stream,
                                  getGeoid1Format());
                  DatumChange.loadedFiles.put(this.geoid1File, this.geoid1Grid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          if (this.geoid2File != null && !this.geoid2File.equals("")) {
              if (DatumChange.loadedFiles.containsKey(this.geoid2File)) {
                  this.geoid2Grid = (GeographicGrid) DatumChange.loadedFiles.get(this.geoid2File);
              }
              else {
                  currentFileLoading = this.geoid2File;
                  log.fine("\n      loading "  + currentFileLoading + "...");
                  stream = new FileInputStream( path + this.geoid2File );
                  this.geoid2Grid = GeographicGrid.createFromStream(
                                  stream,
                                  getGeoid2Format());
                  DatumChange.loadedFiles.put(this.geoid2File, this.geoid2Grid);
                  log.fine("   ... " + currentFileLoading + " loaded");
              }
          }
          // loaded is set only after every configured file has been resolved. A failure partway
          // through leaves the grids resolved so far assigned but still reloads all of them on the
          // next call.
          this.loaded = true;
      }
      catch (java.io.IOException ioe) {
          this.loaded = false;
          log.severe("\nException trying to read file " + path + currentFileLoading);
          throw ioe;
      }
      catch (Exception e) {
        log.severe("\nException trying to create " + currentFileLoading + " GeographicGrid");
          throw e;
      }
      long t2 = System.currentTimeMillis();
      log.info("\n   All files loaded in " + ((t2 - t1) / 1000.0) + " seconds");
    }

    /* affichage lisible de la transformation */
    public String toString () {
      StringBuffer sb = new StringBuffer("DatumChange : ");

      // The shared identity instance is printed without any datum lookup. Its datum codes are -1.
      if (this == DatumChange.IDENTITY_DATUMCHANGE) {
          sb.append("IDENTITY");
          return sb.toString();
      }

      Datum gd1  = (Datum) Datum.datums.get(new Integer(this.geodeticDatum1));
      Datum gd2  = (Datum) Datum.datums.get(new Integer(this.geodeticDatum2));
      // Vertical datum lookups may return null, for example for the default -1 or 0 codes. Only
      // gd1 and gd2 must resolve.
      Datum vd1  = (Datum) Datum.datums.get(new Integer(this.verticalDatum1));
      Datum vd2  = (Datum) Datum.datums.get(new Integer(this.verticalDatum2));

      sb.append(gd1.getShortName());
      // The vertical datum is shown only when it differs from the geodetic datum, compared by EPSG
      // id.
      if (vd1 != null && (vd1.getIdEPSG() != gd1.getIdEPSG())) {
        sb.append(" (" + vd1.getShortName()+ ")");
      }
      sb.append(" --> " + gd2.getShortName());
      if (vd2 != null && (vd2.getIdEPSG() != gd2.getIdEPSG())) {
        sb.append(" (" + vd2.getShortName()+ ")");
      }
      return sb.toString();
    }
}
