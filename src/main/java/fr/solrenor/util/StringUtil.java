package fr.solrenor.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {
    
    // in France, generaly 2°41'35,48" E or W
    // in Paris, longitude 2°20'26,085" E
    // in Lisbon, longitude 9°4'31,7503" W
    public final static Pattern DMSH = Pattern.compile("[\\s]*[\\d]+([°]([\\s]*[\\d]+([\']([\\s]*[\\d]+([\\.,][\\d]+)?([\\\"])?)?)?)?)?[\\s]*[NSEWO]?[\\s]*");
    
    /**
     * Convert an angle dms representation to a decimal angle (DD) representation<br>
     * dms pattern : 
     *    <ul><li>degrees followed by <b>'°'</b></li>
     *        <li>[ minutes followed by <b>'</b> ]</li>
     *        <li>[ seconds, with an optional decimal part ('.' or ','), optionally followed by <b>\"</b> ]</li>
     *        <li>[ North or South or East or West (O) letter ]</li>
     *    </ul>
     * 
     * S, W and O letters give a negative result.<br>
     * This Pattern is defined in {@link #DMSH DMSH} field
     * @param dmshString The string to convert
     * @return the result in degrees as a double : NaN if the string does not fullfill the required conditions
     */    
    public static double DMSH2DD(String dmshString) {
        // matches() must cover the whole string, so any extra text yields NaN.
        Matcher m = DMSH.matcher(dmshString);
        // Each part is optional only after the previous one, so "2°20" without its quote matches
        // and reads as 2°20'.
        if(m.matches()) {
            // Splitting on blanks, symbols and hemisphere letters leaves only the numbers, once the
            // leading blanks are trimmed. The decimal comma stays inside the seconds token:
            // 2°20'26,085" E gives 2, 20 and 26,085.
            String[] ts = dmshString.trim().split("[\\s°'\\\"NSEWO]+");
            // The pattern allows no leading minus sign, so a negative angle must be written with
            // S, W or O.
            double dd = 0, mm = 0, ss = 0;
            // Any S, W or O in the string, in either case, makes the result negative.
            double sign = (dmshString.matches(".*[sSwWoO].*")) ? -1d : 1d;
            dd = Double.parseDouble(ts[0]);
            if(ts.length > 1) mm = Double.parseDouble(ts[1]);
            // the pattern accepts a comma as decimal separator for seconds
            if(ts.length > 2) ss = Double.parseDouble(ts[2].replace(',', '.'));
            // For the example above: 2 + 20/60 + 26.085/3600 ≈ 2.340579 degrees.
            return sign*(dd + mm/60d + ss/3600d);
        }
        else {
            return Double.NaN;
        }
    }

    /**
     * Date format day/month/year hour:minute:second, as 25/12/2006 14:05:00
     */
    public final static DateFormat JMAHMS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    public static String getCurrentDate(DateFormat dateFormat) {
        return dateFormat.format(new Date());
    }

    /**
     * Format a number with the given number of decimals and a '.' as decimal separator
     */
    public static String format(double value, int decimals) {
        // With decimals 0 the pattern is "#0" and the value is rounded to a whole number.
        // DecimalFormat rounds half-even, so format(0.125, 2) gives "0.12" and format(2.5, 3)
        // gives "2.500".
        StringBuffer pattern = new StringBuffer(decimals > 0 ? "#0." : "#0");
        for(int i=0; i<decimals; i++) pattern.append('0');
        // Locale.ENGLISH fixes '.' as separator whatever the default locale, so DMSH2DD reads the
        // output back.
        return new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(Locale.ENGLISH)).format(value);
    }

    /**
     * Convert a decimal angle (DD) to its dmsh representation, as 2°20'14.02500" E,
     * that {@link #DMSH2DD(String) DMSH2DD} reads back
     * @param dd the angle in degrees
     * @param positive letter of a positive angle (N or E)
     * @param negative letter of a negative angle (S or W)
     * @param secondDecimals number of decimals of the seconds
     */
    public static String DD2DMSH(double dd, char positive, char negative, int secondDecimals) {
        // the seconds are rounded first, so that the rounding carries to minutes and degrees
        double scale = Math.pow(10, secondDecimals);
        // For example, 2.3372291667 with 5 decimals gives 8414.02500 s, written as 2°20'14.02500".
        // A value of 59.9999999" rounds to 60" here and carries into the minutes.
        double ss = Math.rint(Math.abs(dd)*3600d*scale)/scale;
        // Truncating casts are exact here because ss is never negative.
        int deg = (int)(ss/3600d);
        ss -= deg*3600d;
        int min = (int)(ss/60d);
        ss -= min*60d;
        // The letter follows the sign of dd, so a tiny negative angle that rounds to zero still
        // gives 0°0'0" W.
        return deg + "°" + min + "'" + format(ss, secondDecimals) + "\" " + (dd < 0 ? negative : positive);
    }
}
