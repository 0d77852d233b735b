package fr.solrenor.geodesy;

/**
 * Axe d'un système de coordonnées, défini par un nom et une unité.
 *
 */

public class Axis {

    /**
     * Axe X des repères cartésiens
     */
    public static final Axis X = new Axis("X", Unit.METER);
    
    /**
     * Axe Y des repères cartésiens
     */
    public static final Axis Y = new Axis("Y", Unit.METER);
    
    /**
     * Axe Z des repères cartésiens
     */
    public static final Axis Z = new Axis("Z", Unit.METER);
    
    /**
     * Axe Longitude des repères géographiques
     */
	public static final Axis LONGITUDE = new Axis("Longitude", Unit.RADIAN);
    
    /**
     * Axe Latitude des repères géographiques
     */
	public static final Axis LATITUDE = new Axis("Latitude", Unit.RADIAN);
    
    /**
     * Axe Hauteur ellipsoïdale (géographiques 3D)
     */
	public static final Axis HEIGHT = new Axis("Height", Unit.METER);

    /**
     * Axe Longitude des repères géographiques en degré (ce type d'axe est approprié pour l'affichage,
     *  mais les opérations se font en valeurs décimales en radian)
     */
	public static final Axis LONGITUDE_DD = new Axis("Longitude", Unit.DEGREE);
    
    /**
     * Axe Latitude des repères géographiques en degré (ce type d'axe est approprié pour l'affichage,
     *  mais les opérations se font en valeurs décimales en radian)
     */
	public static final Axis LATITUDE_DD = new Axis("Latitude", Unit.DEGREE);
	
    /**
     * Axe Longitude des repères géographiques en grade (ce type d'axe est approprié pour l'affichage,
     *  mais les opérations se font en valeurs décimales en radian)
     */
	public static final Axis LONGITUDE_G = new Axis("Longitude", Unit.GRADE);
    
    /**
     * Axe Latitude des repères géographiques en grade (ce type d'axe est approprié pour l'affichage,
     *  mais les opérations se font en valeurs décimales en radian)
     */
	public static final Axis LATITUDE_G = new Axis("Latitude", Unit.GRADE);
    
    /**
     * Axe Est des projections, affichage, etc.
     */
	public static final Axis EASTING = new Axis("Easting", Unit.METER);
    
    /**
     * Axe Nord des projections, affichage, etc.
     */
	public static final Axis NORTHING = new Axis("Northing", Unit.METER);
    
    /**
     * Axe Hauteur orthométrique (par rapport au géoïde)
     */
	public static final Axis ALTITUDE = new Axis("Altitude", Unit.METER);

    /**
     * Axe Hauteur par rapport à l'ellipsoïde de référence
     */
	public static final Axis ELEVATION = new Axis("Elevation", Unit.METER);
    
    /**
     * Nom de l'axe
     */
    private String name;
    
    /**
     * Unité de cet axe
     */
    private Unit unit;
    
    /**
     * Several constants share a name, such as LONGITUDE, LONGITUDE_DD and LONGITUDE_G, so the name
     * alone does not identify an axis; only the unit tells them apart.
     */
    public String getName() {return name;}
    /**
     * The constants are ordinary instances with setters, so changing the name or unit of one
     * changes it for every holder of that constant.
     */
    public void setName(String name) {this.name = name;}
    
    public Unit getUnit() {return unit;}
    public void setUnit(Unit unit) {this.unit = unit;}
    
    /**
     * Leaves name and unit null until the setters are called.
     */
    public Axis() {}
    
    public Axis(String name, Unit unit) {this.name = name; this.unit = unit;}
}
