package fr.solrenor.geodesy;

/**
 * Domaine de validité d'un datum ou d'un système de coordonnées.
 *
 */
public interface ValidityDomain {

    /**
     * Each implementation sets how many coordinate entries it needs, and throws when fewer are
     * given.
     */
    public boolean isInValidityDomain(double[] coord) throws CoordinateDimensionException;
}
