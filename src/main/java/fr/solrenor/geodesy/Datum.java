package fr.solrenor.geodesy;

import java.util.HashMap;
import java.util.Map;

/**
 * Cette classe sert de superclasse pour les différents types de datum.
 *
 */
public abstract class Datum {
	
	/**
	 * Key used by addDatum(Datum), and one of the two criteria of equals.
	 */
	private int idEPSG;
	private String shortName;
	private String name;
	private String anchorPoint;
	private float realizationEpoch;
	private ValidityDomain validityDomain;
	
	public int getIdEPSG() {return idEPSG;}
	public void setIdEPSG(int idEPSG) {this.idEPSG = idEPSG;}
	
	public String getShortName() {return shortName;}
	public void setShortName(String shortName) {this.shortName = shortName;}
	
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	
	public String getAnchorPoint() {return anchorPoint;}
	public void setAnchorPoint(String anchorPoint) {this.anchorPoint = anchorPoint;}
	
	/**
	 * Stored as a float: a year such as 1984 is exact, but a fractional epoch keeps only about
	 * seven significant digits.
	 */
	public double getRealizationEpoch() {return realizationEpoch;}
	public void setRealizationEpoch(double realizationEpoch) {this.realizationEpoch = (float)realizationEpoch;}
	
	public ValidityDomain getValidityDomain() {return validityDomain;}
	public void setValidityDomain(ValidityDomain validityDomain) {this.validityDomain = validityDomain;}
	
    public Datum() {}
    
    public Datum(int idEPSG, String shortName, String name)
    {
        this.idEPSG = idEPSG;
        this.shortName = shortName;
        this.name = name;
        // The three-argument form leaves an empty anchor point and epoch 0.
        this.anchorPoint = "";
        this.realizationEpoch = 0f;
    }
    
    public Datum(
        int idEPSG,
        String shortName,
        String name,
        String anchorPoint,
        float realizationEpoch) {this(idEPSG, shortName, name); this.anchorPoint = anchorPoint; this.realizationEpoch = realizationEpoch;}
	
	/**
	 * Shared HashMap with no synchronization; put replaces any earlier entry under an equal key
	 * and returns it.
	 */
	public static final Map datums = new HashMap();
	
	public static Object addDatum(Object key, Datum datum) {return datums.put(key, datum);}
	/**
	 * Keys by the boxed EPSG id, so it replaces any entry stored under an equal Integer, including
	 * one added through addDatum(Object, Datum).
	 */
	public static Object addDatum(Datum datum) {return datums.put(new Integer(datum.getIdEPSG()), datum);}
    
    /**
     * Cette méthode est volontairement simpliste : deux datums de même classe sont égaux
     * dès que leur identifiant EPSG ou leur nom correspondent.
     */
    public boolean equals(Object o)
    {
        // Classes must match by name, so a datum never equals an instance of another Datum
        // subclass. After that, a matching id or a matching name is enough: two datums with id
        // 6326 but different names are equal.
        if(o == null || ! this.getClass().getName().equals(o.getClass().getName())) {return false;}
        else
        {
            /*Il suffit que la clé ou le nom correspondent*/
        	if((this.getIdEPSG() == ((Datum)o).getIdEPSG()) || (this.getName() != null && this.getName().equals(((Datum)o).getName()))) {return true;}
            else {return false;}
        }
    }

    /**
     * Two datums equal by id alone or by name alone must hash alike, so the hash depends on the
     * class only, as equals does before the id and the name.
     */
    public int hashCode()
    {
        return this.getClass().getName().hashCode();
    }
    
	public String toString() {return new StringBuffer().append(name).append(" (id=").append(Integer.toString(idEPSG)).append(")").toString();}
}
