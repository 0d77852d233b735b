package fr.solrenor.geodesy;

/**
 * A named prime meridian whose offset from Greenwich is kept in its own unit. Every conversion
 * goes through that unit's SI factor.
 */
public class PrimeMeridian {
    
    public final static PrimeMeridian GREENWICH = 
            new PrimeMeridian(8901, "Greenwich", 0, Unit.RADIAN);
    public final static PrimeMeridian PARIS = 
            new PrimeMeridian(8903, "Paris", 8414.025, Unit.SECOND);
    public final static PrimeMeridian LISBON = 
            new PrimeMeridian(8902, "Lisbon", -9.0754862, Unit.DEGREE);

    private int idEPSG;
    private String name;
    private double greenwichLongitude; // valeur par rapport au méridien de Greenwich (exprimée dans unit)
    private Unit unit;

    public int getIdEPSG() {
        return idEPSG;
    }

    public void setIdEPSG(int idEPSG) {
        this.idEPSG = idEPSG;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getGreenwichLongitude() {
        return this.greenwichLongitude;
    }

    /**
     * Changes only the value. It stays in whatever unit is already set.
     */
    public void setGreenwichLongitude(double greenwichLongitude) {
        this.greenwichLongitude = greenwichLongitude;
    }
         
    /**
     * Get the longitude from Greenwich meridian in RADIAN (SI unit) 
     * @return longitude in RADIAN
     */
    public double getGreenwichLongitudeInRadian() {
        // Requires a unit to be set, and the no-argument constructor leaves it null.
        return this.greenwichLongitude*unit.getSIvalue();
    }
    /**
     * Get the longitude from Greenwich meridian in an arbitrary unit 
     * @param unit The unit in which the longitude is expressed 
     * @return longitude in the given unit
     */
    public double getGreenwichLongitude(Unit unit) {
        // Converts through SI. With SECOND and DEGREE factors in the usual 1:3600 ratio, PARIS
        // gives 8414.025 / 3600 ≈ 2.3372 degrees.
        return this.greenwichLongitude*this.unit.getSIvalue()/unit.getSIvalue();
    }
    
    /**
     * Set the longitude from Greenwich meridian
     * @param greenwichLongitude longitude value 
     * @param unit the unit
     */
    public void setGreenwichLongitude(double greenwichLongitude, Unit unit) {
        this.greenwichLongitude = greenwichLongitude;
        this.unit = unit;
    }

    public Unit getUnit() {
        return this.unit;
    }
    
    public void setUnit(Unit unit) {
        this.unit = unit;
    }
    
    public PrimeMeridian() {
        
    }
    
    public PrimeMeridian(int idEPSG, String name, double greenwichLongitude, Unit unit) {
        this.idEPSG = idEPSG;
        this.name = name;
        this.greenwichLongitude = greenwichLongitude;
        this.unit = unit;
    }
    
    public String toString() {
        return name;
    }
    
}
