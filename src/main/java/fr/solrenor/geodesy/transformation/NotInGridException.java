/*
 * Checked exception, with a message, for a point outside a grid's bounds.
 */
package fr.solrenor.geodesy.transformation;

public class NotInGridException extends Exception {
  public NotInGridException(String message) {
    super(message);
  }
}
