/*
 * Adds optional per-point measures to a shape, with hasM deciding whether the M accessors handle
 * real data. When hasM is false, getMvalues returns an empty array and getM returns NO_DATA. In
 * that case setM does nothing and setMvalues stores an empty array.
 */
package fr.solrenor.formats.shapefile;

// classes abstraites

public abstract class ShapeM_R extends Shape_R {
    
    boolean hasM;
    double[] mValues; // optionel
    double[] mRange;  // optionel

    public boolean getHasM() { return hasM; }
    public void setHasM(boolean hasM) { this.hasM = hasM; }
    
    public double[] getMvalues() {
        if (!hasM) { return new double[]{}; }
        return mValues;
    }
    public void setMvalues(double[] mValues) {
        if (!hasM) { this.mValues = new double[]{}; }
        else this.mValues = mValues;
    }
    public double getM(int i) throws IndexOutOfBoundsException {
        if (!hasM) { return NO_DATA; }
        // Throws if i is outside the points or mValues holds fewer entries than points.
        if ((i < 0) || (i >= points.length) || (mValues.length < points.length)) {
            throw new IndexOutOfBoundsException();
        }
        else {
            return mValues[i];
        }
    }
    public void setM(double m, int i) throws IndexOutOfBoundsException {
        if (!hasM) { return; }
        if ((i < 0) || (i >= points.length) || (mValues.length < points.length)) {
            throw new IndexOutOfBoundsException();
        }
        else {
            mValues[i] = m;
        }
    }
        
    public double[] getMrange() { return mRange; }
    public void setMrange(double[] mRange) { this.mRange = mRange; }
    
    public void setComputedMrange() {
        if (!hasM) { return; }
        // Min starts at 1e99 and max at -1e99, so with no points the range stays {1e99, -1e99}.
        // NaN values fail both comparisons and are skipped.
        double mMin = NO_DATA * -1.0;
        double mMax = NO_DATA;
        for (int i=0; i<points.length; i++) {
            double m = mValues[i];
            if (m < mMin) { mMin = m; }
            if (m > mMax) { mMax = m; }
        }
        mRange = new double[]{mMin, mMax};
    }

}
