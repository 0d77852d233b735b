/*
 * Checks that a coordinate lies in a two-axis domain by testing its first value against one
 * Domain1D and its second against another. The point is inside only when both accept it.
 */
package fr.solrenor.geodesy;

/**
 * Cet objet décrit un domaine de validité à deux dimensions
 *
 */
public class Domain2D implements ValidityDomain {

    private Domain1D firstAxisDomain;
    private Domain1D secondAxisDomain;

    public Domain1D getFirstAxisDomain() {return firstAxisDomain;}
    public void setFirstAxisDomain(Domain1D firstAxisDomain) {this.firstAxisDomain = firstAxisDomain;}

    public Domain1D getSecondAxisDomain() {return secondAxisDomain;}
    public void setSecondAxisDomain(Domain1D secondAxisDomain) {this.secondAxisDomain = secondAxisDomain;}

    /**
     * Leaves both axis domains null, so both setters must be called before isInValidityDomain.
     */
    public Domain2D() {}

    public Domain2D(double xMin, double xMax, double yMin, double yMax) {
        this.firstAxisDomain = new Domain1D(xMin, xMax);
        this.secondAxisDomain = new Domain1D(yMin, yMax);
    }
    
    public boolean isInValidityDomain(double[] coord) throws fr.solrenor.geodesy.CoordinateDimensionException
    {
        // Values beyond the second are ignored, so a 3D coordinate can be tested against this 2D
        // domain.
        if(coord.length < 2) {throw new fr.solrenor.geodesy.CoordinateDimensionException("coordinates dimension must be >= ValidityDomain dimension !");}
        else
        {
            if(firstAxisDomain.isInValidityDomain(new double[]{coord[0]}) && secondAxisDomain.isInValidityDomain(new double[]{coord[1]})) {return true;}
            else {return false;}
        }
    }
}
