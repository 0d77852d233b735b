package fr.solrenor.formats.shapefile;

/**
 * Shape type codes, written as the first int of each shape's content; the read methods expect it
 * already consumed.
 */
public interface ShapeType {
    
  int NULL_SHAPE = 0;
  int POINT = 1;
  int POLY_LINE = 3;
  int POLYGON = 5;
  int MULTI_POINT = 8;
  int POINT_Z = 11;
  int POLY_LINE_Z = 13;
  int POLYGON_Z = 15;
  int MULTI_POINT_Z = 18;
  int POINT_M = 21;
  int POLY_LINE_M = 23;
  int POLYGON_M = 25;
  int MULTI_POINT_M = 28;
  int MULTI_PATCH = 31;
  
  /** 
   * NO_DATA est la valeur que l'on obtient si l'on récupère des valeurs M quand 
   * la géométrie ne contient pas ces valeurs
   * NO_DATA est différent de NaN et est plus pratique à détecter (Double.NaN est différent de Double.NaN!)
   */
  double NO_DATA = -1.0*1e99;
}
