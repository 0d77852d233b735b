package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Axis;
import fr.solrenor.geodesy.CoordinateDimensionException;
import fr.solrenor.geodesy.Datum;
import fr.solrenor.geodesy.GeodeticDatum;

/**
 * Système de référence de coordonnées basé sur un datum géodésique.<br>
 * Ses coordonnées se convertissent vers et depuis les coordonnées géographiques standard :
 * longitude et latitude en radian (longitude comptée depuis le méridien d'origine du datum)
 * et hauteur en mètre.
 * @see Geographic_CRS
 */
public abstract class Geodetic_CRS extends CoordinateReferenceSystem {

    private GeodeticDatum geodeticDatum;

    public GeodeticDatum getGeodeticDatum() {return geodeticDatum;}
    public void setGeodeticDatum(GeodeticDatum geodeticDatum) {this.geodeticDatum = geodeticDatum;}

    /**
     * Throws NullPointerException while no datum is set.
     */
    public int getGeodeticDatumId() {return geodeticDatum.getIdEPSG();}
    /**
     * The datum must already be registered in Datum.datums.
     */
    public void setGeodeticDatumId(int idEPSG) {geodeticDatum = (GeodeticDatum)Datum.datums.get(new Integer(idEPSG));}

    public Geodetic_CRS() {}

    public Geodetic_CRS(int idEPSG, String name, String remarks, GeodeticDatum datum) {
        super(idEPSG, name, remarks);
        this.geodeticDatum = datum;
    }

    public abstract Axis getFirstAxis();
    public abstract void setFirstAxis(String unit);
    public abstract Axis getSecondAxis();
    public abstract void setSecondAxis(String unit);
    public abstract Axis getThirdAxis();
    public abstract void setThirdAxis(String unit);
    public abstract Datum getVerticalDatum();
    public abstract void setVerticalDatum(Datum datum);

    /**
     * @param coordinates coordonnées dans les unités du système
     * @return longitude et latitude en radian, et éventuellement la hauteur en mètre
     */
    public abstract double[] toStandardGeographicCoordinates(double[] coordinates);

    /**
     * @param coordinates longitude et latitude en radian, et éventuellement la hauteur en mètre
     * @return les coordonnées dans les unités du système
     */
    public abstract double[] fromStandardGeographicCoordinates(double[] coordinates);

    /**
     * Tells whether a point, in standard geographic coordinates (radians), lies in the validity
     * domain of the geodetic datum, which is given in degrees.
     */
    public boolean isInValidityDomain(double lon, double lat) throws CoordinateDimensionException {
        // Longitude comes first, so a Domain1D tests only the longitude. For example, 0.0523599
        // and 0.811578 rad are tested as 3 and 46.5.
        return geodeticDatum.getValidityDomain().isInValidityDomain(new double[]{lon*180/Math.PI, lat*180/Math.PI});
    }

    /**
     * @return the DATUM part of the WKT description
     */
    public String toWKT() {
        // Rebuilt from the datum on each call, for example DATUM["RGF93",SPHEROID["GRS
        // 1980",6378137.0,298.257222101]].
        return "DATUM[\"" + geodeticDatum.getShortName() + "\",SPHEROID[\"" + geodeticDatum.getEllipsoid().getName() + "\"," + geodeticDatum.getEllipsoid().getSemiMajorAxisAsString() + "," + geodeticDatum.getEllipsoid().getInverseAplatissement() + "]]";
    }
}
