/*
 * Holds a closed interval, both bounds included, and tests whether the first coordinate of a point
 * falls inside it; any later coordinates are ignored.
 */
package fr.solrenor.geodesy;

/**
 * Cet objet décrit un domaine de validité à une dimension, bornes comprises
 *
 */
public class Domain1D implements ValidityDomain {

    private double minValue;
    private double maxValue;

    public double getMinValue() {return minValue;}
    public void setMinValue(double minValue) {this.minValue = minValue;}

    public double getMaxValue() {return maxValue;}
    public void setMaxValue(double maxValue) {this.maxValue = maxValue;}

    public Domain1D() {}

    public Domain1D(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Throws unless at least one coordinate is given. With bounds -5 and 10, {10, 99} gives true
     * and {10.0001} gives false. The no-argument constructor leaves both bounds at 0, so only 0
     * passes until they are set.
     */
    public boolean isInValidityDomain(double[] coord) throws fr.solrenor.geodesy.CoordinateDimensionException
    {
        // Only the first entry is tested.
        if(coord.length < 1) {throw new fr.solrenor.geodesy.CoordinateDimensionException("coordinates dimension must be >= ValidityDomain dimension !");}
        else {return coord[0] >= minValue && coord[0] <= maxValue;}
    }
}
