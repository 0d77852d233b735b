package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Axis;
import fr.solrenor.geodesy.Datum;
import fr.solrenor.geodesy.GeodeticDatum;
import fr.solrenor.geodesy.PrimeMeridian;
import fr.solrenor.geodesy.Unit;

/**
 *  Classe qui représente un système de référence géographique.<br>
 * Les coordonnées correspondantes peuvent s'exprimer en décimal, sexagésimal, ou grade.<br><br>
 * <h1>Mathématiques</h1>
 * Un système de coordonnée "géographique" est un système 2D (λ,φ) dans un
 *  datum géodésique, en longitude et latitude.<br>
 * On peut ajouter à ces deux composantes une troisième dimension, la hauteur h en mètre.<br>
 * Les conversions suivantes sont offertes par cet objet :
 *   <ul><li>Coordonnées géographiques (2D (λ,φ) ou 3D (λ,φ,h)) -> coordonnées géocentriques XYZ</li>
 *      <li>Conversion inverse, par itérations jusqu'à une tolérance donnée</li></ul>
 * @see Geodetic_CRS
 */
public class Geographic_CRS extends Geodetic_CRS {

    /**
     * Default CRS: 2D WGS 84 with longitude first, then latitude, both in decimal degrees.
     * 63266405 is passed through as the EPSG id.
     */
    public static final Geographic_CRS DEFAULT = new Geographic_CRS(
            63266405,
            "WGS 84 (deg)", 
            "Used by the GPS satellite navigation system.\nRecommended coordinate axis representation for computer interchange.",
            GeodeticDatum.WGS84, 
            new Axis[]{Axis.LONGITUDE_DD, Axis.LATITUDE_DD}
    );
    
    
    
    // ------------------
    // Accesseurs et modificateurs
    // ------------------

    @Override
    public Axis getFirstAxis(){
        return getAxis(0);
    }
    
    @Override
    public void setFirstAxis(String unit){
        // The order of tests matters. "DMSH" must come before "DMS", and both before "D", because
        // startsWith("D") matches all three. Any unmatched prefix leaves axis 0 unchanged. A null
        // unit throws NullPointerException.
        if(unit.toUpperCase().startsWith("DMSH")){
            getAxis().set(0, new Axis("Longitude", Unit.DMSH));
        } else if(unit.toUpperCase().startsWith("DMS")){
            getAxis().set(0, new Axis("Longitude", Unit.DMS));
        } else if(unit.toUpperCase().startsWith("D")){
            getAxis().set(0, Axis.LONGITUDE_DD);
        } else if(unit.toUpperCase().startsWith("G")){
            getAxis().set(0, Axis.LONGITUDE_G);
        } else if(unit.toUpperCase().startsWith("R")){
            getAxis().set(0, Axis.LONGITUDE);
        } else if(unit.toUpperCase().startsWith("°")){
            getAxis().set(0, Axis.LONGITUDE_DD);
        }
    }
    
    @Override
    public Axis getSecondAxis(){
        return getAxis(1);
    }
    
    @Override
    public void setSecondAxis(String unit){
        // Same prefix order as setFirstAxis, applied to axis 1 (latitude).
        if(unit.toUpperCase().startsWith("DMSH")){
            getAxis().set(1, new Axis("Latitude", Unit.DMSH));
        } else if(unit.toUpperCase().startsWith("DMS")){
            getAxis().set(1, new Axis("Latitude", Unit.DMS));
        } else if(unit.toUpperCase().startsWith("D")){
            getAxis().set(1, Axis.LATITUDE_DD);
        } else if(unit.toUpperCase().startsWith("G")){
            getAxis().set(1, Axis.LATITUDE_G);
        } else if(unit.toUpperCase().startsWith("R")){
            getAxis().set(1, Axis.LATITUDE);
        } else if(unit.toUpperCase().startsWith("°")){
            getAxis().set(1, Axis.LATITUDE_DD);
        }
    }
    
    @Override
    public Axis getThirdAxis(){
        return getAxis(2);
    }
    
    @Override
    public void setThirdAxis(String unit){
        // The unit argument is ignored. Axis.HEIGHT is appended after the two existing axes, once.
        if(getAxis().size() == 2) getAxis().add(Axis.HEIGHT);
    }
    
    @Override
    public Datum getVerticalDatum(){
        // A geographic CRS has a vertical datum only when it is 3D, and it is then the geodetic
        // datum itself.
        if(getDimension()==3) 
            return getGeodeticDatum();
        else
            return null;
    }
    
    /**
     * Does nothing, because the vertical datum always comes from the geodetic datum.
     */
    @Override
    public void setVerticalDatum(Datum datum){}
    

    // ------------------
    // Constructeurs
    // ------------------
    
    /**
     * Construit un système de référence géographique minimum
     */
    public Geographic_CRS(){
        // Minimal CRS: longitude then latitude in decimal degrees, with no height axis.
        addAxis(Axis.LONGITUDE_DD);
        addAxis(Axis.LATITUDE_DD);
    }

    public Geographic_CRS(
        int idEPSG,
        String name, 
        String remarks, 
        GeodeticDatum datum, 
        Axis[] axis){
        super(idEPSG, name, remarks, datum);
        // Axes are appended in array order, and that order is the order of the coordinate values.
        for(int i=0; i<axis.length; i++) getAxis().add(axis[i]);
    }
    
    
    // ------------------
    // Contenu implémenté
    // ------------------

    @Override
    public String getType(){
        return "Geographic";
    }
    
    /**
     * Donne les coordonnées géocentriques à partir de coordonnées géographiques
     * @param coordinates coordonnées géographiques dans les unités du système,
     * dans l'ordre : longitude, latitude et éventuellement hauteur
     * @return coordonnées géocentriques
     */
    public double[] toStandardGeocentricCoordinates(double[] coordinates){
        // Converts to SI first: radians for the angles, metres for the height.
        double[] sGeogCoord = toStandardGeographicCoordinates(coordinates);
        // Adds the prime meridian offset so the longitude is measured from Greenwich before the
        // trigonometry.
        double lon = sGeogCoord[0]+getGeodeticDatum().getPrimeMeridian().getGreenwichLongitudeInRadian();
        double lat = sGeogCoord[1];
        // A 2D input is treated as lying on the ellipsoid (h = 0).
        double height = coordinates.length==3 ? sGeogCoord[2] : 0.;
        // N is the radius of curvature in the prime vertical at this latitude. With lat = lon = h
        // = 0 this gives X = N, Y = 0, Z = 0.
        double N = getGeodeticDatum().getEllipsoid().grandeNormale(lat);
        double X = (N+height)*Math.cos(lat)*Math.cos(lon);
        double Y = (N+height)*Math.cos(lat)*Math.sin(lon);
        // The polar component uses N(1-e²) instead of N.
        double Z = (((N*(1-getGeodeticDatum().getEllipsoid().getSquareExcentricity()))+height))*Math.sin(lat);
        return new double[]{X, Y, Z};
    }

    
    @Override
    public double[] toStandardGeographicCoordinates(double[] coordinates){
        double[] stCoord = new double[coordinates.length];
        for(int i=0;i<coordinates.length;i++){
            // Each value is scaled by its own axis unit. If a unit's SI value is π/180, then 90
            // becomes π/2. Every index must have a matching axis.
            stCoord[i] = coordinates[i]*getAxis(i).getUnit().getSIvalue();
        }
        return stCoord;
    }
    
    /**
     * Donne les coordonnées géographiques (longitude, latitude, hauteur) à
     * partir de coordonnées géocentriques (x, y et z).
     * Toutes les coordonnées doivent être en SI.
     * @param geocentricCoordinates coordonnées géocentriques X, Y et Z
     * @param epsilon la tolérance de convergence du calcul itératif de la latitude
     * @return la longitude, latitude et hauteur associées
     */
    public double[] fromStandardGeocentricCoordinates(double[] geocentricCoordinates, double epsilon){
        double X = geocentricCoordinates[0];
        double Y = geocentricCoordinates[1];
        double Z = geocentricCoordinates[2];
        double a = getGeodeticDatum().getEllipsoid().getSemiMajorAxis();
        double e2 = getGeodeticDatum().getEllipsoid().getSquareExcentricity();
        
        // latitude calculée, pour calculer l'estimation de la normale
        double lon = Math.atan2(Y, X)-getGeodeticDatum().getPrimeMeridian().getGreenwichLongitudeInRadian(); // longitude
        double XY2 = Math.sqrt(X*X+Y*Y);
        double XYZ2 = Math.sqrt(X*X+Y*Y+Z*Z);
        // First latitude estimate, used only to decide whether the loop below runs.
        double lat0 = Math.atan( Z / ( XY2*(1-(a*e2 / XYZ2)) ) ); // latitude
        
        // estimation de la latitude
        double lati = lat0;
        // Because lati1 starts at 0, a first estimate within epsilon of the equator skips the loop
        // and gives latitude 0. Otherwise the first pass starts from 0.
        double lati1 = 0; // latitude corrigee
        double exp1,exp2;
        while (Math.abs(lati1-lati)>epsilon) {
            lati = lati1;
            exp1 = a*e2*Math.cos(lati);
            exp2 = Math.sqrt(1-e2*Math.sin(lati)*Math.sin(lati));
            // Fixed-point step tan φ = (Z/p) / (1 - e²·N·cos φ / p), with p = XY2 and N =
            // a/sqrt(1-e² sin²φ). It stops when two successive values differ by at most epsilon.
            lati1 = Math.atan(Z/XY2/(1-exp1/(XY2*exp2)));
        }
        double lat = lati1;
        
        // altitude (issue de la latitude calculée et de l'estimation de la normale
        double height = XY2/Math.cos(lat) - a/Math.sqrt(1 - e2*Math.sin(lat) * Math.sin(lat));
        
        // réponse
        return fromStandardGeographicCoordinates(new double[]{lon, lat, height});
    }
    
    
    /**
     * Donne les coordonnées géographiques (longitude, latitude, hauteur) à
     * partir de coordonnées géocentriques (x, y et z).
     * Toutes les coordonnées doivent être en SI.
     * @param geocentricCoordinates coordonnées géocentriques X, Y et Z
     * @return la longitude, latitude et hauteur associées
     */
    public double[] fromStandardGeocentricCoordinates(double[] geocentricCoordinates){
        // 1e-11 rad of latitude is about 6.4e-5 m on an ellipsoid with a ≈ 6.378e6 m.
        return fromStandardGeocentricCoordinates(geocentricCoordinates, 1e-11);
    }
    
    /**
     * Donne les coordonnées dans les unités du système de référence
     * @param coordinates de points dans les unités standard où l'ordre des
     * coordonnées est la longitude en radian, la latitude en radian et la hauteur en mètre
     * @return les coordonnées converties
     */
    public double[] fromStandardGeographicCoordinates(double[] coordinates){
        // A datum change always gives three values: only those the CRS has axes for are kept.
        double[] stCoord = new double[Math.min(coordinates.length, getAxis().size())];
        for(int i=0; i<stCoord.length; i++){
            // Inverse of the scaling in toStandardGeographicCoordinates: SI values are divided by
            // each axis's SI value.
            stCoord[i] = coordinates[i] / getAxis(i).getUnit().getSIvalue();
        }
        return stCoord;
    }
    
    // -------------------
    // Les format de sortie
    // -------------------


    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        // Datum
        sb.append("Datum = "+getGeodeticDatum().getName()+"\n");
        sb.append("   Ellipsoid = "+getGeodeticDatum().getEllipsoid().getName()+"\n");
        PrimeMeridian pm = getGeodeticDatum().getPrimeMeridian();
        // The prime meridian line is written only when it is not at Greenwich.
        if(pm.getGreenwichLongitude()!=0){
            sb.append("   Meridian = "+pm.getName()+"\n");
        }
        // The dimension is the axis count. Only the first axis's unit symbol is shown.
        sb.append("Geographic "+getAxis().size()+"D ("+getAxis(0).getUnit().getSymbol()+")");
        return sb.toString();
    }
    
    @Override
    public String toWKT(){
        // PRIMEM is written in degrees. UNIT is taken from the first axis only.
        return "GEOGCS[\"" + getName() + "\"," + super.toWKT() + ",PRIMEM[\"" + getGeodeticDatum().getPrimeMeridian().getName() + "\"," + getGeodeticDatum().getPrimeMeridian().getGreenwichLongitudeInRadian() * 180 / Math.PI + "],UNIT[\"" + getFirstAxis().getUnit().getName() + "\"," + getFirstAxis().getUnit().getSIvalue() +"]]";
    }
}
