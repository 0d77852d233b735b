package fr.solrenor.geodesy;

/**
 * Cette exception est lancée par les objets validityDomain à la réception de coordonnées
 * de dimension incompatible avec le validityDomain.
 *
 */
public class CoordinateDimensionException extends Exception
{
    /**
     * Raised when a coordinate array has fewer entries than the domain has axes.
     */
    public CoordinateDimensionException(String message)
    {
        super(message);
    }
}
