package fr.solrenor.geodesy;

/**
 * Cette exception signale des coordonnées en dehors du domaine de validité.
 *
 */
public class OutOfValidityDomainException extends Exception
{
    /**
     * Kept separate from OutOfScopeException and reports coordinates outside a validity domain.
     */
    public OutOfValidityDomainException(String message)
    {
        super(message);
    }
}
