/*
 * Describes a geodetic datum as a Datum plus an ellipsoid and a prime meridian. It provides three
 * ready-made instances built on the WGS 84 and GRS 1980 ellipsoids with the Greenwich meridian.
 * Both full constructors fix the inherited validity domain to a Domain2D of -180 to 180 on the
 * first axis and -90 to 90 on the second.
 */
package fr.solrenor.geodesy;

/**
 * Cet objet définit le référentiel géodésique, caractérisé par un ellipsoïde et un méridien d'origine.
 *
 */
public class GeodeticDatum extends Datum {
	
	/**
	 * These constants are not put into Datum.datums here, so addDatum must be called before they
	 * can be looked up by id.
	 */
	public static final GeodeticDatum WGS84 = new GeodeticDatum(6326, "WGS 84", "World Geodetic System 1984", "", 1984f, Ellipsoid.WGS84, PrimeMeridian.GREENWICH);
	public static final GeodeticDatum ETRS89 = new GeodeticDatum(6258, "ETRS 89", "European Terrestrial Reference System 1989", "", 1989f, Ellipsoid.GRS80, PrimeMeridian.GREENWICH);
	public static final GeodeticDatum ITRF2000 = new GeodeticDatum(6656, "ITRF 2000", "IERS Terrestrial Reference Frame 2000", "", 2000f, Ellipsoid.GRS80, PrimeMeridian.GREENWICH);

	private Ellipsoid ellipsoid;
	public Ellipsoid getEllipsoid() {return ellipsoid;}
	public void setEllipsoid(Ellipsoid ellipsoid) {this.ellipsoid = ellipsoid;}
	
	private PrimeMeridian primeMeridian;
	public PrimeMeridian getPrimeMeridian() {return primeMeridian;}
	public void setPrimeMeridian(PrimeMeridian primeMeridian) {this.primeMeridian = primeMeridian;}
	
    /*Ces gets et sets manipulent le méridien d'origine par son nom (Greenwich par défaut)*/
	public String getPrimeMeridianName() {return this.primeMeridian.getName();}
	/**
	 * Matching ignores case, and any name other than Paris or Lisbon, including an unknown one,
	 * selects Greenwich. A null name throws NullPointerException.
	 */
	public void setPrimeMeridianName(String name) {
	    if(name.toUpperCase().equals("GREENWICH")) {this.setPrimeMeridian(PrimeMeridian.GREENWICH);}
	    else if(name.toUpperCase().equals("PARIS")) {this.setPrimeMeridian(PrimeMeridian.PARIS);}
	    else if(name.toUpperCase().equals("LISBON")) {this.setPrimeMeridian(PrimeMeridian.LISBON);}
	    else {this.setPrimeMeridian(PrimeMeridian.GREENWICH);}
	}
	
	/**
	 * Leaves ellipsoid, prime meridian and validity domain null, so toString and
	 * getPrimeMeridianName throw NullPointerException until they are set.
	 */
	public GeodeticDatum() {}

	public GeodeticDatum(int idEPSG, String shortName, String name, Ellipsoid ellipsoid, PrimeMeridian primeMeridian)
	{
		super(idEPSG, shortName, name);
		this.ellipsoid = ellipsoid;
		this.primeMeridian = primeMeridian;
		super.setValidityDomain(new Domain2D(-180, 180, -90, 90));
	}
	
	public GeodeticDatum(int idEPSG, String shortName, String name, String anchorPoint, float realizationEpoch, Ellipsoid ellipsoid, PrimeMeridian primeMeridian)
	{
		super(idEPSG, shortName, name, anchorPoint, realizationEpoch);
		this.ellipsoid = ellipsoid;
		this.primeMeridian = primeMeridian;
		super.setValidityDomain(new Domain2D(-180, 180, -90, 90));
	}
	
	public String toString() {return new StringBuffer().append(getName()).append(" (id=").append(Integer.toString(getIdEPSG())).append(" ellipsoid=").append(ellipsoid.toString()).append(" prime_meridian=").append(primeMeridian.toString()).append(")").toString();}
}
