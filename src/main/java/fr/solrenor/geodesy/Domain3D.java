/*
 * Checks that a coordinate lies in a three-axis domain by testing its first, second and third
 * values, each against its own Domain1D. The point is inside only when all three accept it.
 */
package fr.solrenor.geodesy;

/**
 * Cet objet décrit un domaine de validité à trois dimensions.
 *
 */
public class Domain3D implements ValidityDomain
{
	private Domain1D firstAxisDomain;
	private Domain1D secondAxisDomain;
	private Domain1D thirdAxisDomain;

	public Domain1D getFirstAxisDomain() {return firstAxisDomain;}
	public void setFirstAxisDomain(Domain1D firstAxisDomain) {this.firstAxisDomain = firstAxisDomain;}
	
	public Domain1D getSecondAxisDomain() {return secondAxisDomain;}
	public void setSecondAxisDomain(Domain1D secondAxisDomain) {this.secondAxisDomain = secondAxisDomain;}

	public Domain1D getThirdAxisDomain() {return thirdAxisDomain;}
	public void setThirdAxisDomain(Domain1D thirdAxisDomain) {this.thirdAxisDomain = thirdAxisDomain;}
	
	/**
	 * Leaves the three axis domains null, so each setter must be called before isInValidityDomain.
	 */
	public Domain3D() {}
	
	public Domain3D(double xMin, double xMax, double yMin, double yMax, double zMin, double zMax)
	{
		this.firstAxisDomain = new Domain1D(xMin, xMax);
		this.secondAxisDomain = new Domain1D(yMin, yMax);
	    this.thirdAxisDomain = new Domain1D(zMin, zMax);
	}
	
	public boolean isInValidityDomain(double[] coord) throws fr.solrenor.geodesy.CoordinateDimensionException
	{
	    // Values past the third are ignored.
	    if(coord.length < 3) {throw new fr.solrenor.geodesy.CoordinateDimensionException("coordinates dimension must be >= ValidityDomain dimension !");}
	    else
	    {
	        // Each value is wrapped in a one-element array to match the Domain1D signature. The &&
	        // stops at the first axis that rejects its value.
	        if(firstAxisDomain.isInValidityDomain(new double[]{coord[0]}) && secondAxisDomain.isInValidityDomain(new double[]{coord[1]})
	        && thirdAxisDomain.isInValidityDomain(new double[]{coord[2]})) {return true;}
			else {return false;}
	    }
	}
}
