package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Ellipsoid;

/**
 * LambertConformalConic_Tangent_CRS décrit un système de référence qui se
 * base sur une projection conique conforme tangente à un parallèle de référence
 * donné.
 * <p>La projection conique tangente fixe le facteur d'échelle k0 sur le
 * parallèle choisi.</p>
 * <p>On rappelle que le facteur d'échelle est obtenu par
 * <br><i>"echelle = (échelle a la projection) / (échelle reelle sur l'ellipsoide)"</i>
 * <br>La valeur <b>df</b> de la distorsion est toujours <i>df = scale - 1</i>.
 * <p>Les latitudes doivent être indiquées en radian.
 * Dans le cas d'un système tangent les paramètres géométriques sont :
 * <ul>
 *  <li>latitude au centre du canevas</li>
 *  <li>échelle au centre du canevas</li>
 *  <li>coordonnées à l'origine du canevas</li>
 * </ul>
 * <p>On retient également :
 * <ul>
 *  <li><i>C</i> : constante</li>
 *  <li><i>n</i> : constante</li>
 *  <li><i>Xs, Ys</i> : coordonnées de référence</li>
 * </ul>
 * @see LambertConformalConicSecant_CRS
 */

public class LambertConformalConicTangent_CRS extends LambertConformalConic_CRS {


    // -------------------
    // Paramètres géométriques du canevas 
    // -------------------
    
    /** Latitude au centre du conique (L0) */
    private double lat0 = Double.NaN;

    public double getLat0() {
        return lat0;
    }

    public void setLat0(double lat0) {
        // Each setter recomputes the projection constants. They stay unset until lat0, k0 and y0
        // are all non-NaN.
        this.lat0 = lat0;
        setProjectionParameters();
    }

    public double getLat0_deg() {
        return lat0*180/Math.PI;
    }

    public void setLat0_deg(double lat0) {
        setLat0(lat0*Math.PI/180);
    }

    public double getLat0_gra() {
        return lat0*200/Math.PI;
    }

    public void setLat0_gra(double lat0) {
        // Gradians to radians, with 200 gon = π rad.
        setLat0(lat0*Math.PI/200);
    }


    /** Facteur d'echelle à l'origine du cone projeté (F0) */
    private double k0 = Double.NaN;
    
    public double getK0() {
        return k0;
    }

    public void setK0(double k0) {
        this.k0 = k0;
        setProjectionParameters();
    }


    /** Abscisse à l'origine du canevas */
    private double x0 = Double.NaN;

    public double getX0() {
        return x0;
    }

    public void setX0(double x0) {
        // x0 becomes Xs directly, independent of the other parameters.
        this.x0 = x0;
        setXs(x0);
    }

    /** Ordonnée au centre */
    private double y0 = Double.NaN;

    public double getY0() {
        return y0;
    }

    public void setY0(double y0) {
        this.y0 = y0;
        setProjectionParameters();
    }



    /**
     * Calcule par la méthode de Newton le parallèle automécoïque situé
     * au sud du parallèle d'origine.
     * @return la latitude en degrés
     */
    public double getLat1_deg(){
        double x;
        double fx,dfx;
        double phia, phib;
        
        Ellipsoid ell = getGeodeticDatum().getEllipsoid();
        
        // phia = 100 only forces the first loop pass. The search starts 0.1 rad (about 5.7°) south
        // of lat0.
        phia = 100;
        phib = lat0-.1;
        
        while (Math.abs(phia - phib)>1e-11) {
            phia = phib;
            x=Math.sqrt(1-ell.getSquareExcentricity()*Math.sin(phia)*Math.sin(phia));
            // Local scale factor f(φ) = n·C·exp(-n·L(φ))·W / (a·cos φ), with W = sqrt(1-e² sin²φ).
            // The loop solves f = 1.
            fx = getN()*getC()* Math.exp(-getN()*ell.latitudeIsometrique(phia))*x/(ell.getSemiMajorAxis()*Math.cos(phia));
            // Derivative f' = f·(sin φ - n) / (W²·cos φ). The update is a Newton step toward f =
            // 1.
            dfx = fx*(Math.sin(phia)-getN())/(x*x*Math.cos(phia));
            phib = phia +(1 - fx)/dfx;
        }
        return(phib*180/Math.PI);
    }
    
    /**
     * Calcule par la méthode de Newton le parallèle automécoïque situé
     * au nord du parallèle d'origine.
     * @return la latitude en degrés
     */
    public double getLat2_deg(){
        double x;
        double fx,dfx;
        double phia, phib;
        
        Ellipsoid ell = getGeodeticDatum().getEllipsoid();
        
        phia = 100;
        // Same Newton search, starting 0.1 rad north of lat0, with a 1e-12 rad stop tolerance.
        phib = lat0+.1;

        while (Math.abs(phia - phib)>1e-12) {
            phia = phib;
            x=Math.sqrt(1-ell.getSquareExcentricity()*Math.sin(phia)*Math.sin(phia));
            fx = getN()*getC()*Math.exp(-getN()*ell.latitudeIsometrique(phia))*x/(ell.getSemiMajorAxis()*Math.cos(phia));
            dfx = fx*(Math.sin(phia)-getN())/(x*x*Math.cos(phia));
            phib = phia + (1 - fx)/dfx;
        }
        return(phib*180/Math.PI);
    }
    
    
    /**
     * Le calcul des paramètres de projection est uniquement réalisé si les
     * paramètres géométriques sont positionnés.
     */
    private void setProjectionParameters(){
        double latIso0, N0;
        // Lambert tangent:
        if(!Double.isNaN(lat0) && !Double.isNaN(k0) && !Double.isNaN(y0)){
            latIso0 = getGeodeticDatum().getEllipsoid().latitudeIsometrique(lat0);
            N0 = getGeodeticDatum().getEllipsoid().grandeNormale(lat0);
            // For a tangent cone n = sin(lat0). For example lat0 = 46.8° gives n ≈ 0.7290.
            setN(Math.sin(lat0));
            // C = k0·N0·exp(n·L0) / tan(lat0). A lat0 of 0 makes tan 0, which gives an infinite C
            // and Ys.
            setC(k0 * N0 * Math.exp(getN() * latIso0) / Math.tan(lat0));
            // Ys = y0 + k0·N0·cot(lat0), the radius of the origin parallel, so the origin lands at
            // northing y0.
            setYs(y0 + k0 * N0 / Math.tan(lat0));
        }
    }


    /**
     * Renvoie une représentation WKT du système de coordonnées
     * @return le texte décrivant le système de coordonnées au format WKT
     */
    @Override
    public String toWKT(){
        // Both standard parallels are derived by the Newton searches above, so n and C must
        // already be set.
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
