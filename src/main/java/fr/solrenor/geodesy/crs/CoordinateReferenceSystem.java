package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Axis;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe de base des systèmes de référence de coordonnées : un identifiant EPSG, un nom,
 * des remarques et la liste ordonnée de ses axes.
 */
public abstract class CoordinateReferenceSystem {

    private int idEPSG;
    private String name;
    private String remarks;

    /**
     * The order of the axes is the order of the coordinate values.
     */
    private List axis = new ArrayList();

    public int getIdEPSG() {return idEPSG;}
    public void setIdEPSG(int idEPSG) {this.idEPSG = idEPSG;}

    public String getName() {return name;}
    public void setName(String name) {this.name = name;}

    public String getRemarks() {return remarks;}
    public void setRemarks(String remarks) {this.remarks = remarks;}

    /**
     * @return the list of axes itself, so changes made to it change this system
     */
    public List getAxis() {return axis;}

    /**
     * Throws if i is outside 0 to getDimension()-1, or if the list holds something other than an
     * Axis.
     */
    public Axis getAxis(int i) {return (Axis)axis.get(i);}

    public void addAxis(Axis axis) {this.axis.add(axis);}

    /**
     * Counts the axes added so far, so a system without axes has dimension 0.
     */
    public int getDimension() {return axis.size();}

    public abstract String getType();

    public CoordinateReferenceSystem() {}

    public CoordinateReferenceSystem(int idEPSG, String name, String remarks) {
        this.idEPSG = idEPSG;
        this.name = name;
        this.remarks = remarks;
    }
}
