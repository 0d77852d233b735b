package fr.solrenor.geodesy;

/**
 * Cette exception signale des coordonnées en dehors du domaine d'application.
 *
 */
public class OutOfScopeException extends Exception
{
    /**
     * Raised for coordinates outside the area where a computation applies.
     */
    public OutOfScopeException(String message)
    {
        super(message);
    }
}
