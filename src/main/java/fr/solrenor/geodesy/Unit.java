package fr.solrenor.geodesy;

/**
 * Unité de mesure, définie par un nom, un symbole et sa valeur dans l'unité SI
 * (le radian pour les angles, le mètre pour les longueurs).
 *
 */
public class Unit {

    public static final Unit METER = new Unit("meter", "m", 1.0);
    public static final Unit RADIAN = new Unit("radian", "rad", 1.0);
    /**
     * SIvalue is the size of one unit in radians or metres. For example, 90 degrees times π/180
     * gives π/2.
     */
    public static final Unit DEGREE = new Unit("degree", "°", Math.PI/180.0);
    public static final Unit GRADE = new Unit("grade", "gr", Math.PI/200.0);
    /**
     * A second is 1/3600 degree, hence π/(180·3600) = π/648000.
     */
    public static final Unit SECOND = new Unit("second", "\"", Math.PI/648000.0);

    /**
     * Degrés sexagésimaux (saisis et affichés en degrés, minutes, secondes), calculés en degrés
     */
    public static final Unit DMS = new Unit("dms", "°", Math.PI/180.0);

    /**
     * Degrés sexagésimaux suivis de l'hémisphère (N, S, E, W), calculés en degrés
     */
    public static final Unit DMSH = new Unit("dmsh", "°", Math.PI/180.0);

    private String name;
    private String symbol;
    private double SIvalue;

    public String getName() {return name;}

    public String getSymbol() {return symbol;}

    public double getSIvalue() {return SIvalue;}

    /**
     * SIvalue is not checked. GaussLaborde_CRS multiplies by it on the way into SI and divides by
     * it on the way back, so it must not be zero.
     */
    public Unit(String name, String symbol, double SIvalue) {this.name = name; this.symbol = symbol; this.SIvalue = SIvalue;}
}
