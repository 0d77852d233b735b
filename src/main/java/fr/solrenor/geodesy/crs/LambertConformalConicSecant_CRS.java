package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Ellipsoid;

/**
 * LambertConformalConic_Secant_CRS décrit un système de référence qui se
 * base sur une projection conique conforme sécante à deux parallèles de
 * référence donnés.
 * <p>La projection conique sécante permet à deux parallèles d'être à l'échelle
 * ce qui réduit l'amplitude du facteur d'échelle sur d'autres parallèles.<p>
 * <p>On rappelle que le facteur d'échelle est obtenu par
 * <br><i>"echelle = (échelle a la projection) / (échelle reelle sur l'ellipsoide)"</i>
 * <br>La valeur <b>df</b> de la distorsion est toujours <i>df = scale - 1</i>.
 * <p>Les latitudes doivent être indiquées en radian.
 * Dans le cas d'un système secant les paramètres géométriques sont :
 * <ul>
 *  <li>lat0 <br> la latitude au centre du canevas, l'origine du système </li>
 *  <li>lat1 <br> latitude du premier parallèle standard</li>
 *  <li>lat2 <br> latitude du second parallèle standard</li>
 *  <li>x0 <br>l'abscisse à l'origine du canevas</li>
 *  <li>y0 <br>l'ordonnée à l'origine du canevas</li>
 * </ul>
 * @see LambertConformalConicTangent_CRS
 */

public class LambertConformalConicSecant_CRS extends LambertConformalConic_CRS {


    // -------------------
    // Paramètres géométriques du canevas 
    // -------------------
    
    /** Latitude au centre du conique (L0) */
    private double lat0 = Double.NaN;

    public double getLat0() {
        return lat0;
    }

    public void setLat0(double lat0) {
        // Each setter recomputes the projection constants. They stay unset until lat0, lat1, lat2
        // and y0 are all non-NaN, so the setters can be called in any order.
        this.lat0 = lat0;
        setProjectionParameters();
    }

    public double getLat0_deg() {
        return lat0*180/Math.PI;
    }

    public void setLat0_deg(double lat0) {
        // Degrees to radians, e.g. 46.5° gives about 0.8116 rad.
        setLat0(lat0*Math.PI/180);
    }

    public double getLat0_gra() {
        return lat0*200/Math.PI;
    }

    public void setLat0_gra(double lat0) {
        // Gradians to radians, with 200 gon = π rad. For example 52 gon gives about 0.8168 rad.
        setLat0(lat0*Math.PI/200);
    }


    /** Latitude du parallèle N°1 (P1) */
    private double lat1 = Double.NaN;

    public double getLat1() {
        return lat1;
    }

    public void setLat1(double lat1) {
        this.lat1 = lat1;
        setProjectionParameters();
    }

    public double getLat1_deg() {
        return lat1*180/Math.PI;
    }

    public void setLat1_deg(double lat1) {
        setLat1(lat1*Math.PI/180);
    }

    public double getLat1_gra() {
        return lat1*200/Math.PI;
    }

    public void setLat1_gra(double lat1) {
        setLat1(lat1*Math.PI/200);
    }


    /** Latitude du parallèle N°2 (P2) */
    private double lat2 = Double.NaN;

    public double getLat2() {
        return lat2;
    }

    public void setLat2(double lat2) {
        this.lat2 = lat2;
        setProjectionParameters();
    }

    public double getLat2_deg() {
        return lat2*180/Math.PI;
    }

    public void setLat2_deg(double lat2) {
        setLat2(lat2*Math.PI/180);
    }

    public double getLat2_gra() {
        return lat2*200/Math.PI;
    }

    public void setLat2_gra(double lat2) {
        setLat2(lat2*Math.PI/200);
    }


    /** Abscisse à l'origine du canevas */
    private double x0 = Double.NaN;

    public double getX0() {
        return x0;
    }

    public void setX0(double x0) {
        // x0 becomes Xs directly, with no dependence on the other parameters, so it is not guarded
        // by the NaN check.
        this.x0 = x0;
        setXs(x0);
    }

    /** Ordonnée à l'origine du canevas */
    private double y0 = Double.NaN;

    public double getY0() {
        return y0;
    }

    public void setY0(double y0) {
        // y0 is needed because Ys depends on it.
        this.y0 = y0;
        setProjectionParameters();
    }

    /**
     * Le calcul des paramètres de projection est uniquement réalisé si les
     * paramètres géométriques sont positionnés.
     */
    private void setProjectionParameters(){
        double latIso0, latIso1, latIso2, cos1, cos2, N1, N2;
        // Any parameter still NaN leaves n, C and Ys untouched.
        if(!Double.isNaN(lat0) && !Double.isNaN(lat1) && !Double.isNaN(lat2) && !Double.isNaN(y0)){
            Ellipsoid ell = getGeodeticDatum().getEllipsoid();
            latIso0 = ell.latitudeIsometrique(lat0);
            latIso1 = ell.latitudeIsometrique(lat1);
            latIso2 = ell.latitudeIsometrique(lat2);
            cos1 = Math.cos(lat1);
            cos2 = Math.cos(lat2);
            N1 = ell.grandeNormale(lat1);
            N2 = ell.grandeNormale(lat2);
            // Cone constant n = ln(N2·cos2 / N1·cos1) / (L1 - L2), where L is the isometric
            // latitude. Equal standard parallels give 0/0, so n becomes NaN.
            setN(Math.log(N2*cos2/(N1*cos1))/(latIso1-latIso2));
            // C is chosen so that the first standard parallel is at true scale.
            setC(N1*cos1/getN()*Math.exp(getN()*latIso1));
            // At the pole the origin is the cone apex. exp(-n·L0) tends to 0 there, so Ys is
            // simply y0.
            if(Math.abs(lat0-Math.PI/2)<1e-12){
                setYs(y0);
            } else {
                // Ys = y0 + C·exp(-n·L0) places the origin parallel at northing y0.
                setYs(y0 + getC()*Math.exp(-getN() * latIso0));
            }            
        }
    }


    /**
     * Renvoie une représentation WKT du système de coordonnées
     * @return le texte décrivant le système de coordonnées au format WKT
     */
    @Override
    public String toWKT(){
        // Latitudes and longitudes are written in degrees.
        return super.toWKT() + 
                "PROJECTION[\"Lambert_Conformal_Conic\"]," + 
                "PARAMETER[\"standard_parallel_1\"," + getLat1_deg() + "]," +
                "PARAMETER[\"standard_parallel_2\"," + getLat2_deg() + "]," +
                "PARAMETER[\"latitude_of_origin\"," + getLat0_deg() + "]," +
                "PARAMETER[\"central_meridian\"," + getLon0_deg() + "]," + 
                "PARAMETER[\"false_easting\"," + getX0() + "]," +
                "PARAMETER[\"false_northing\"," + getY0() + "]," +
                "UNIT[\"" + getFirstAxis().getUnit().getName().toUpperCase() + "\"," + getFirstAxis().getUnit().getSIvalue() +"]]";
    }
}
