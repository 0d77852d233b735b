/*
 * Describes a vertical reference system with an ALTITUDE axis tied to a VerticalDatum, and checks
 * whether the height in a 3D coordinate lies in that datum's validity domain.
 */
package fr.solrenor.geodesy.crs;

import fr.solrenor.geodesy.Axis;
import fr.solrenor.geodesy.CoordinateDimensionException;
import fr.solrenor.geodesy.Datum;
import fr.solrenor.geodesy.VerticalDatum;

/**
 * <P>Vertical_CRS
 */
public class Vertical_CRS extends CoordinateReferenceSystem {
  

  private VerticalDatum verticalDatum;
  public VerticalDatum getVerticalDatum() { return verticalDatum; }
  public void setVerticalDatum(VerticalDatum verticalDatum) { 
    this.verticalDatum = verticalDatum; 
    // Registers the datum under its EPSG id so that setVerticalDatumId can find it later; the
    // four-argument constructor assigns the field without registering.
    Datum.addDatum(new Integer(verticalDatum.getIdEPSG()), verticalDatum);
  }
  public int getVerticalDatumId() { return verticalDatum.getIdEPSG(); }
  public void setVerticalDatumId(int idEPSG) { 
    // Yields null if no datum has this id, and the cast fails if the datum stored under the id is
    // not a VerticalDatum.
    verticalDatum = (VerticalDatum)Datum.datums.get(new Integer(idEPSG));
  }
 

  // ******************* //
  // *** Constructeurs *** //
  // ******************* //
  
  public Vertical_CRS() {
    super();
    addAxis(Axis.ALTITUDE);
  }
  
  public Vertical_CRS(int idEPSG, String name, String remarks, VerticalDatum verticalDatum) {
    super(idEPSG, name, remarks);
    this.verticalDatum = verticalDatum;
    addAxis(Axis.ALTITUDE);
  }

  public String getType() { return "Vertical"; }
  

  public boolean isInValidityDomain(double[] coord) throws CoordinateDimensionException {
    // Only the third value, the height, is checked, so 2D input throws an exception rather than
    // passing.
    if (coord.length < 3) 
      throw new CoordinateDimensionException("ValidityDomain of a Vertical_CRS is only checked for 3D coordinates");
    // la hauteur est la troisieme coordonnee
    return getVerticalDatum().getValidityDomain().isInValidityDomain(new double[] { coord[2] });
  }

}
