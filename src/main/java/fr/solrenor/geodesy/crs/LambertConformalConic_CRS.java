package fr.solrenor.geodesy.crs;

/**
 * LambertConformalConic_CRS décrit un système de référence qui se
 *  base sur une projection conique conforme : le facteur d'échelle local en un
 *  point est le même dans toutes les directions.
 * <p> On rappelle que le facteur d'échelle est obtenu par
 * <br><i>"echelle = (échelle à la projection) / (échelle reelle sur l'ellipsoide)"</i>
 * <br>La valeur <b>df</b> de la distorsion est toujours <i>df = scale - 1</i>.
 * @see LambertConformalConicTangent_CRS
 * @see LambertConformalConicSecant_CRS
 */
public abstract class LambertConformalConic_CRS extends Projected_CRS {

    /** Longitude au centre (l0), qui est un méridien parallèle à l'axe y  */
    private double lon0;
    
    /** constante de la projection (Lambert n) */
    private double n;
    
    /** constante de la projection (Lambert C) */
    private double C;
    
    /** abscisse sur la projection de la référence au centre */
    private double  xs;
    
    /** ordonnée sur la projection de la référence au centre */
    private double ys;
    
    
    // -------------------
    // headers
    // -------------------


    @Override
    public int getCanevas(){
        return CONIC;
    }
         

    @Override
    public int getProjectionProperty(){
        return CONFORMAL;
    }
         
    
    /**
     * Renvoi la disposition des axes définis positivement
     * @return la propriété d'axe
     */
    @Override
    public int getAspect(){
        return DIRECT;
    }


    // -------------------
    // Paramètres géométriques du canevas 
    // -------------------

    public double getLon0() {
        return lon0;
    }

    public void setLon0(double lon0) {
        // lon0 is read directly by the forward and inverse formulas, so no constant needs
        // recomputing.
        this.lon0 = lon0;
    }

    public double getLon0_deg() {
        return lon0*180/Math.PI;
    }

    public void setLon0_deg(double lon0) {
        // Degrees to radians.
        this.lon0 = lon0*Math.PI/180;
    }

    public double getLon0_gra() {
        return lon0*200/Math.PI;
    }

    public void setLon0_gra(double lon0) {
        this.lon0 = lon0*Math.PI/200;
    }


    // -------------------
    // Paramètres géométriques de la projection 
    // -------------------

    public double getN() {
        return n;
    }

    public void setN(double n) {
        this.n = n;
    }

    public double getC() {
        return C;
    }

    public void setC(double C) {
        this.C = C;
    }

    public double getXs() {
        return xs;
    }

    public void setXs(double xs) {
        this.xs = xs;
    }

    public double getYs() {
        return ys;
    }

    public void setYs(double ys) {
        this.ys = ys;
    }
    
    
    //-------------------
    // Calculs des données projetées
    //-------------------
    
    /** 
     * Transforme les données planes en coordonnées géographiques.
     * @param coordinates coordonnées planes dans les unités du système
     * @return les valeurs géographiques de la longitude et
     *  de la latitude en radian
     */
    @Override
    public double[] toStandardGeographicCoordinates(double[] coordinates){
        
        double[] stCoord = new double[coordinates.length];
        for(int i=0;i<coordinates.length;i++){
            // Plane coordinates are converted to SI (metres) before the inverse formulas.
            stCoord[i] = coordinates[i]*getAxis(i).getUnit().getSIvalue();
        }
        
        double xs = getXs();
        double ys = getYs();
        double x = stCoord[0];
        double y = stCoord[1];
        
        // R is the distance from the cone apex (xs, ys).
        double R = Math.sqrt( (x-xs)*(x-xs) + (y-ys)*(y-ys) );
        // Uses atan, not atan2, so the result is only meaningful for |γ| < π/2 with the point on
        // the y < ys side.
        double g = Math.atan( (x-xs)/(ys-y) );
        // Inverse of the forward relation θ = n·(λ - λ0).
        double lon  = lon0 + g/n;
        // Inverse of R = C·exp(-n·L). It gives the isometric latitude, which the ellipsoid turns
        // back into a latitude.
        double latIso = -1./n*Math.log(Math.abs(R/C));
        double lat = getGeodeticDatum().getEllipsoid().latitude(latIso);
        
        // Only longitude and latitude are returned, in radians relative to lon0's meridian. Any
        // third input value is dropped.
        return new double[] {lon, lat};
    }

    
    /**
     * Donne les coordonnées de projection à partir de coordonnées
     * géographiques en radian
     * @param coordinates l'ordre des coordonnées est longitude latitude
     * @return les coordonnées x et y de la projection dans les unités du système
     */
    @Override
    public double[] fromStandardGeographicCoordinates(double[] coordinates){
        double x, y;
        double latIso;
        
        // Données utiles
        latIso = getGeodeticDatum().getEllipsoid().latitudeIsometrique(coordinates[1]);
        
        // Calculs de projection 
        x = xs + C*Math.exp(-n*latIso)*Math.sin(n*(coordinates[0]-lon0));
        // y = ys - R·cos(n·(λ-λ0)). Northing grows as R shrinks toward the apex.
        y = ys - C*Math.exp(-n*latIso)*Math.cos(n*(coordinates[0]-lon0));
        
        // Réponse
        double[] plani = new double[]{x, y};
        for(int i=0; i<2; i++){
            // Metres are divided by each axis's SI value. Only the first two axes are used.
            plani[i] /= getAxis(i).getUnit().getSIvalue();
        }
        return plani;
    }
}
