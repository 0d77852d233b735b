package fr.solrenor.geodesy;

/**
 * Arithmétique des nombres complexes, un complexe étant un tableau double[]{réel, imaginaire}.
 *
 */
public final class Algo {

    /**
     * Each operation returns a new array and never changes its arguments.
     */
    public static double[] add(double[] z1, double[] z2) {return new double[]{z1[0] + z2[0], z1[1] + z2[1]};}

    public static double[] multiply(double k, double[] z) {return new double[]{k * z[0], k * z[1]};}

    /**
     * sin(a+ib) = sin a·cosh b + i·cos a·sinh b
     */
    public static double[] sin(double[] z) {return new double[]{Math.sin(z[0]) * cosh(z[1]), Math.cos(z[0]) * sinh(z[1])};}

    /**
     * sinh and cosh delegate to java.lang.Math; sin above builds on them.
     */
    public static double sinh(double x) {return Math.sinh(x);}

    public static double cosh(double x) {return Math.cosh(x);}
}
