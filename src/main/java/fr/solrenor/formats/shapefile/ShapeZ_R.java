/*
 * Adds per-point Z values and a Z range on top of the measure support of ShapeM_R. Z has no
 * presence flag like hasM, so getZ, setZ and setComputedZrange read zValues without one.
 */
package fr.solrenor.formats.shapefile;

public abstract class ShapeZ_R extends ShapeM_R {
    
    double[] zValues; // optionel
    double[] zRange;  // optionel

    public double[] getZvalues() { return zValues; }

    public void setZvalues(double[] zValues) { this.zValues = zValues; }

    public double getZ(int i) throws IndexOutOfBoundsException {
        // The index must lie within points and zValues must be at least as long as points;
        // otherwise IndexOutOfBoundsException is thrown.
        if ((i < 0) || (i >= points.length) || (zValues.length < points.length)) {
            throw new IndexOutOfBoundsException();
        } else {
            return zValues[i];
        }
    }

    public void setZ(double z, int i) throws IndexOutOfBoundsException {
        if ((i < 0) || (i >= points.length) || (zValues.length < points.length)) {
            throw new IndexOutOfBoundsException();
        } else {
            zValues[i] = z;
        }
    }

    public double[] getZrange() {
        return zRange;
    }

    public void setZrange(double[] zRange) {
        this.zRange = zRange;
    }

    public void setComputedZrange() {
        // Starting from 1e99 and -1e99 means an empty shape yields {1e99, -1e99}, and NaN Z values
        // are never picked.
        double zMin = NO_DATA * -1.0;
        double zMax = NO_DATA;
        for (int i = 0; i < points.length; i++) {
            double z = zValues[i];
            if (z < zMin) {
                zMin = z;
            }
            if (z > zMax) {
                zMax = z;
            }
        }
        zRange = new double[]{zMin, zMax};
    }
}
