package fr.solrenor.geodesy;

import java.math.BigDecimal;

/**
 * Cet objet définit les forme et les dimensions géométriques de l'ellipsoïde de référence
 * utilisé pour décrire la forme d'une Terre "idéalisée".
 *
 */
public class Ellipsoid {

    /**
     * Types possibles du second paramètre de définition de l'ellipsoïde.
     */
    public static final int INVERSE_FLATTENING = 0, SEMI_MINOR_AXIS = 1, EXCENTRICITY = 2;
    
	/**
	 * Sphère de référence
	 */
	public static final Ellipsoid SPHERE = new Ellipsoid(7035, "SPHERE", "6371000.0", SEMI_MINOR_AXIS, "6371000.0");

	/**
	 * Ellipsoïde standard
	 */
	public static final Ellipsoid GRS80 = new Ellipsoid(7019, "GRS 1980", "6378137.0", INVERSE_FLATTENING, "298.257222101");

    /**
     * Ellipsoïde Terre de référence pour le GPS
     */
    public static final Ellipsoid WGS84 = new Ellipsoid(7030, "WGS 84", "6378137.0", INVERSE_FLATTENING, "298.257223563");

    /**
     * Cette méthode calcule la latitude isométrique à partir de la latitude géographique et d'une excentricité donnée
     */
	public static final double latitudeIso(double lat, double e) {
	    // ln(tan(π/4 + φ/2)·((1 − e·sinφ)/(1 + e·sinφ))^(e/2)). At φ = 0 it is 0; with e = 0 the
	    // factor is 1 and only the spherical term remains.
	    double v1 = 1.0 - (e * Math.sin(lat)), v2 = 1.0 + (e * Math.sin(lat));
	    return Math.log(Math.tan(Math.PI/4.0 + (lat)/2.0) * Math.pow((v1/v2), e/2.0));
	}
    
    /**
     * Cette méthode calcule la latitude géographique à partir d'une latitude isométrique et d'une excentricité donnée.<br>
     * La méthode de calcul passe par un calcul itératif dont la finesse peut être ajustée pour adapter précision de calcul et rapidité.
     * 
     * @param latIso : latitude isométrique
     * @param e : excentricité de l'ellipsoïde
     * @param epsilon : finesse du calcul itératif (0 = calcul le plus fin)
     * @return : latitude en radians
     */
	public static final double latitude(double latIso, double e, double epsilon) {
	    /*Calcul itératif*/
	    double lat0 = 2.0*Math.atan(Math.exp(latIso)) - Math.PI/2.0;
	    // lati takes the seed 1.0 on the first pass, so lat0 only takes part in the first
	    // comparison. The loop stops once two successive estimates differ by less than epsilon;
	    // with epsilon 0 it needs an exact repeat.
	    double lati = lat0, lati1 = 1.0;
	    while(Math.abs(lati1 - lati) >= epsilon) {
	        lati = lati1;
	        double v1 = 1.0 + e*Math.sin(lati), v2 = 1.0 - e*Math.sin(lati);
	        lati1 = 2.0*Math.atan(Math.pow((v1/v2), e/2.0) * Math.exp(latIso)) - Math.PI/2.0;
	    }
	    return lati1;
	}
	
	/**
	 * Cette méthode calcule la grande normale de l'ellipsoïde au parallèle de la latitude requise.<br>
	 * C'est la longueur du segment qui part du parallèle jusqu'à l'intersection avec l'axe de rotation
	 * en suivant une perpendiculaire à la surface de l'ellipsoïde.
	 * 
	 * @param a : demi grand axe de l'ellipsoïde
	 * @param e2 : carré de l'excentricité première de l'ellipsoïde
	 * @param sinLatitude : sinus de la latitude traitée
	 * @return : grande normale au parallèle
	 */
	public static final double grandeNormale(double a, double e2, double sinLatitude)
	{
		// N = a / sqrt(1 − e²·sin²φ). It equals a on the equator and grows toward the poles: for
		// WGS84 at the pole, a / sqrt(1 − 0.00669438) ≈ 6 399 593.6 m.
		return (a / Math.sqrt(1.0 - e2*sinLatitude*sinLatitude));
	}
    
    /**
     * Calcule le tableau des coefficients de la série donnant l'abscisse curviligne sur l'arc de méridien,
     * à partir de l'excentricité de l'ellipsoïde.
     */
	public static final double[] coeffArcMeridien(double e) {
	    // The coefficients are dimensionless, so the abscissa they give must be multiplied by the
	    // semi-major axis to become a length. With e = 0 the array is {1, 0, 0, 0, 0}.
	    double e2 = e*e, e4 = e2*e2, e6 = e4*e2, e8 = e4*e4;
	   
	    double[] res = new double[5];
	    res[0] = 1.0 - (1.0/4.0)*e2 - (3.0/64.0)*e4 - (5.0/256.0)*e6 - (175.0/16384.0)*e8;
	    res[1] = - (3.0/8.0)*e2 - (3.0/32.0)*e4 - (45.0/1024.0)*e6 - (105.0/4096.0)*e8;
	    res[2] = (15.0/256.0)*e4 + (45.0/1024.0)*e6 + (525.0/16384.0)*e8;
	    res[3] = - e6*35.0/3072.0 - e8*175.0/12288.0;
	    res[4] = (315.0/131072.0)*e8;
	    return res;
	}
	     
    /**
     * Calcul de l'abscisse curviligne sur l'arc de méridien en fonction de la latitude (en radian).
     * Il est fait usage d'un tableau représentant les coefficients de la série,
     * calculé au préalable par coeffArcMeridien.
     */
	public static final double abscisseCurv(double latitude, double[] coeff) {
	    // coeff must hold at least five entries, as built by coeffArcMeridien. With the e = 0
	    // coefficients the result is the latitude itself.
	    return coeff[0]*latitude + coeff[1]*Math.sin(2*latitude) + coeff[2]*Math.sin(4*latitude) + coeff[3]*Math.sin(6*latitude) + coeff[4]*Math.sin(8*latitude);
	}
	
	private int idEPSG;
	public int getIdEPSG() {return idEPSG;}
	public void setIdEPSG(int idEPSG) {this.idEPSG = idEPSG;}
	
	/**
	 * Nom de la description de l'ellipsoïde suivant le système EPSG
	 */
	private String name;
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	
	/**
	 * Valeur précise du demi grand axe.
	 */
	private BigDecimal preciseSemiMajorAxis;
	/**
	 * BigDecimal keeps the scale of the text it was built from, so "6378137.0" comes back
	 * unchanged.
	 */
	public String getSemiMajorAxisAsString() {return preciseSemiMajorAxis.toString();}
	public void setSemiMajorAxisAsString(String semiMajorAxis) {this.preciseSemiMajorAxis = new BigDecimal(semiMajorAxis); initDoubleParameters();}
	
	/**
	 * Cette propriété précise de quel type de deuxième paramètre il s'agit en valeur "0", "1" ou "2":
	 * <ul>
	 *  <li>0 : inverse flattening</li>
	 *  <li>1 : semi minor axis (demi petit axe)</li>
	 *  <li>2 : excentricity (excentricité)</li>
	 * </ul>
	 * @see Ellipsoid#INVERSE_FLATTENING
	 * @see Ellipsoid#SEMI_MINOR_AXIS
	 * @see Ellipsoid#EXCENTRICITY
	 */
	
	private int secondParameterDefinition = -1;
	public String getSecondParameterDefinition() {
		// Each returned label maps back to the same code through setSecondParameterDefinition.
		if(secondParameterDefinition == INVERSE_FLATTENING) {return "InverseFlattening";}
		else if(secondParameterDefinition == SEMI_MINOR_AXIS) {return "SemiMinorAxis";}
		else if(secondParameterDefinition == EXCENTRICITY) {return "Excentricity";}
		else {return "Undefined Second Parameter";}
	}

	public void setSecondParameterDefinition(String secondParameterDefinition) {
	    // Matching ignores case and goes in order: a leading "INV" wins, then "MINOR" or "PETIT",
	    // then "EXC". Any other text falls back to inverse flattening.
	    if(secondParameterDefinition.toUpperCase().startsWith("INV")) {this.secondParameterDefinition = INVERSE_FLATTENING;}
	    else if(secondParameterDefinition.toUpperCase().indexOf("MINOR") != -1) {this.secondParameterDefinition = SEMI_MINOR_AXIS;}
	    else if(secondParameterDefinition.toUpperCase().indexOf("PETIT") != -1) {this.secondParameterDefinition = SEMI_MINOR_AXIS;}
	    else if(secondParameterDefinition.toUpperCase().indexOf("EXC") != -1) {this.secondParameterDefinition = EXCENTRICITY;}
	    else {this.secondParameterDefinition = INVERSE_FLATTENING;}
	    // Recomputes only if the semi-major axis and the second parameter are already set.
	    initDoubleParameters();
	}
	
	/**
	 * Valeur précise du second paramètre de l'ellipsoïde
	 */
	private BigDecimal preciseSecondParameter;
	
	/**
	 * Le setter fixe la valeur précise du second paramètre de l'ellipsoïde, puis recalcule les valeurs double.
	 */
	public String getSecondParameterAsString() {return preciseSecondParameter.toString();}
	/**
	 * Text that is not a decimal number makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	public void setSecondParameterAsString(String preciseSecondParameter) {this.preciseSecondParameter = new BigDecimal(preciseSecondParameter); initDoubleParameters();}

	/**
	 * C'est ici que l'on peut placer toutes les indications concernant d'éventuelles particularités de l'ellipsoïde.
	 */
	private String remarks;
	public String getRemarks() {return remarks;}
	public void setRemarks(String remarks) {this.remarks = remarks;}
	
	public Ellipsoid() {}
    
	public Ellipsoid(int idEPSG, String name, String semiMajorAxis, int secondParameterDefinition, String secondParameter)
	{
	    this.idEPSG = idEPSG;
	    this.name = name;
	    // The semi-major axis and the definition code must be set before
	    // setSecondParameterAsString, so that its call to initDoubleParameters has all three
	    // values.
	    this.preciseSemiMajorAxis = new BigDecimal(semiMajorAxis);
	    this.secondParameterDefinition = secondParameterDefinition;
		this.setSecondParameterAsString(secondParameter);
	    // Repeats the computation already done by the setter and gives the same values.
	    this.initDoubleParameters();
	}
	public Ellipsoid(
    	int idEPSG,
    	String name,
        String semiMajorAxis,
        int secondParameterDefinition,
        String secondParameter,
        String remarks
    ) {this.idEPSG = idEPSG; this.name = name; this.preciseSemiMajorAxis = new BigDecimal(semiMajorAxis); this.secondParameterDefinition = secondParameterDefinition; setSecondParameterAsString(secondParameter); this.remarks = remarks; initDoubleParameters();}
	
	/**
	 * Cette méthode "non publique" sert à assigner les valeurs double correspondant à celles en type BigDecimal
	 * au préalable par les set. Elle crée et modifie les valeurs correspondant au couple paramètre1/paramètre2
	 * suivant le type du second paramètre défini par secondParameterDefinition. Elle prend en compte le fait
	 * que les propriétés de l'objet ne sont pas forcément initialisées l'une après l'autre. Aussi elle ne fait 
	 * des calculs que lorsque tous les paramètres sont définis.
	 */
	private void initDoubleParameters()
	{
	    // -1 marks an unset definition. Until all three values are known, the double fields keep
	    // their previous values (0.0 on a new instance).
	    if(preciseSemiMajorAxis == null || preciseSecondParameter == null || secondParameterDefinition == -1) {return;}
	    else
	    {
	        a = preciseSemiMajorAxis.doubleValue();
	        if(secondParameterDefinition == INVERSE_FLATTENING)
	        {
	            invf = preciseSecondParameter.doubleValue();
	            f = 1.0/invf;
	            b = a - a/invf;
	            // e² = (2 − f)·f. WGS84: f ≈ 0.0033528, e² ≈ 0.00669438, b ≈ 6 356 752.314 m.
	            e2 = (2.0 - 1.0/invf) / invf;
	            e = Math.sqrt(e2);
	        }
	        else if(secondParameterDefinition == SEMI_MINOR_AXIS)
	        {
	            b = preciseSecondParameter.doubleValue();
            	f = 1.0 - b/a;
            	// b = a makes a − b = 0 and invf = +Infinity, as for SPHERE; f, e and e² are then
            	// 0.
            	invf = a / (a-b);
            	e2 = 1.0 - b*b/(a*a);
            	e = Math.sqrt((a*a - b*b)/(a*a));
	        }
	        else if(secondParameterDefinition == EXCENTRICITY)
	        {
				e = preciseSecondParameter.doubleValue();
            	// The square is taken in BigDecimal before conversion, so e² keeps the full
            	// precision of the given value.
            	e2 = preciseSecondParameter.multiply(preciseSecondParameter).doubleValue();
            	b = a * Math.sqrt(1.0 - e2);
            	f = 1 - Math.sqrt(1 - e2);
            	invf = 1 / (1 - Math.sqrt(1 - e2));
	        }
	        else
	        {
	            /*Permet de définir une sphère*/
	            b = preciseSemiMajorAxis.doubleValue(); /*b=a*/
	            // Any definition code other than 0, 1 or 2 lands here and gives a sphere of radius
	            // a.
	            f = 0.0;
	            invf = Double.POSITIVE_INFINITY;
            	e = 0.0;
	            e2 = 0.0;
	        }
	    }
	}
	
	/**
	 * Pour être plus rapides, les calculs utilisent les valeurs double suivantes,
	 * dérivées des valeurs "précises" exposées précédemment.
	 */
	private double a; public double getSemiMajorAxis() {return a;}

	private double b; public double getSemiMinorAxe() {return b;}

	/**
	 * f, invf, e and e2 are written only by initDoubleParameters, which keeps them consistent with
	 * each other.
	 */
	double f; public double getAplatissement() {return f;}

	double invf; public double getInverseAplatissement() {return invf;}

	double e; public double getExcentricity() {return e;}

	double e2; public double getSquareExcentricity() {return e2;}

	/**
	 * Cette méthode calcule la deuxième excentricité à partir des différentes valeurs possibles du second paramètre de l'ellipsoïde.
	 */
	public double getSecondExcentricity()
	{
		if(secondParameterDefinition == INVERSE_FLATTENING)
		{
            // e'² = f(2 − f)/(1 − f)² = e²/(1 − e²). WGS84: e'² ≈ 0.0067395, e' ≈ 0.0820944.
            double deuxiemeExcentriciteCarre = f*(2-f) / ((1-f)*(1-f));
            return Math.sqrt(deuxiemeExcentriciteCarre);
		}
		else if(secondParameterDefinition == SEMI_MINOR_AXIS)
		{
		    return Math.sqrt((a*a - b*b)/(b*b));
		}
		else if(secondParameterDefinition == EXCENTRICITY)
		{
		    return Math.sqrt(e*e / (1.0 - e*e));
		}
		else {return 0.0;}
	}
    
    /**
     * Same formula as the static grandeNormale, using this ellipsoid's a and e².
     */
    public final double grandeNormale(double latitude) {return (a / Math.sqrt(1.0 - e2*Math.sin(latitude)*Math.sin(latitude)));}
    
	public String toString() {return this.name;}
	public String toStringAll()
	{
		StringBuffer sb = new StringBuffer().append(name).append(" (Demi grand axe = ").append(preciseSemiMajorAxis.toString()).append(" | ");
		if(secondParameterDefinition == SEMI_MINOR_AXIS) {sb.append("Demi petit axe = ").append(preciseSecondParameter.toString()).append(")");}
		else if(secondParameterDefinition == INVERSE_FLATTENING) {sb.append("Aplatissement = 1/").append(preciseSecondParameter.toString()).append(")");}
		else if(secondParameterDefinition == EXCENTRICITY) {sb.append("Excentricite = ").append(preciseSecondParameter.toString()).append(")");}
		return sb.toString();
	}
    
    /**
     * Cette méthode calcule la latitude isométrique en fonction de la latitude géographique.<br>
     * Elle utilise l'excentricité adéquate de l'ellipsoïde (première excentricité). 
     */
    public final double latitudeIsometrique(double latitude)
    {
        double v1 = 1.0 - (e * Math.sin(latitude)), v2 = 1.0 + (e * Math.sin(latitude));
        return Math.log(Math.tan((Math.PI/4.0) + (latitude/2.0)) * Math.pow((v1/v2), e/2.0));
    }
    
    /**
     * Cette méthode calcule la latitude géographique à partir de sa latitude isométrique sur cet ellipsoïde.<br>
     * Elle fonctionne par calcul itératif jusqu'à ce que deux itérations successives diffèrent de moins de eps.
     */
    public final double latitude(double latitudeIso, double eps)
    {
        /*Calcul itératif*/
        double lat0 = 2.0*Math.atan(Math.exp(latitudeIso)) - Math.PI/2.0;
        // lati takes the seed 1000 on the first pass, so the first comparison is between lat0 and
        // 1000, and the loop runs at least once for any practical eps.
        double lati = lat0; double lati1 = 1000;
        while(Math.abs(lati1 - lati) >= eps)
        {
            lati = lati1;
            double v1 = 1.0 + e*Math.sin(lati), v2 = 1.0 - e*Math.sin(lati);
            lati1 = 2.0*Math.atan(Math.pow((v1/v2), e/2.0) * Math.exp(latitudeIso)) - Math.PI/2.0;
        }
        return lati1;
    }
    /**
     * The default tolerance of 1e-11 rad is about 0.06 mm on the ground (1e-11 × 6.4e6 m).
     */
    public final double latitude(double latitudeIsometrique) {return latitude(latitudeIsometrique, 1e-11);}
}
