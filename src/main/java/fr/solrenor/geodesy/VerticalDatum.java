package fr.solrenor.geodesy;

/**
 * Cet objet définit le référentiel vertical (référence des altitudes).
 *
 */
public class VerticalDatum extends Datum {

    public VerticalDatum() {}

    /**
     * All three values are passed unchanged to the Datum constructor.
     */
    public VerticalDatum(int idEPSG, String shortName, String name) {super(idEPSG, shortName, name);}
}
