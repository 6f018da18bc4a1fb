// Stands in for the org.tmatesoft.svn library: dates in Subversion's forms (svn:date "2020-01-31T10:00:00.000000Z").
package org.tmatesoft.svn.core.internal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVNDate extends Date {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    // date, optional time (T or space), optional fraction, optional zone (Z or +hh[:mm])
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private final int microseconds;

    private SVNDate(long time, int microseconds) {
        super(time);
        this.microseconds = microseconds;
    }

    /**
     * Reads svn:date text and the date forms that svn takes ("2020-01-31", "2020-01-31 10:00",
     * "2020-01-31T10:00:00.123456Z", with an optional zone "Z" or "+hh:mm"; without one the local
     * zone). Null for text that is no date.
     */
    public static SVNDate parseDate(String str) {
        if (str == null) {
            return null;
        }
        Matcher m = DATE.matcher(str.trim());
        if (!m.matches()) {
            return null;
        }
        TimeZone zone = TimeZone.getDefault();
        String z = m.group(8);
        if (z != null) {
            if (z.equals("Z")) {
                zone = UTC;
            } else {
                String digits = z.replace(":", "");
                int hours = Integer.parseInt(digits.substring(1, 3));
                int minutes = digits.length() > 3 ? Integer.parseInt(digits.substring(3)) : 0;
                int offset = (hours * 60 + minutes) * 60000 * (digits.charAt(0) == '-' ? -1 : 1);
                zone = new java.util.SimpleTimeZone(offset, z);
            }
        }
        Calendar c = Calendar.getInstance(zone, Locale.ENGLISH);
        c.clear();
        c.setLenient(false);
        c.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        c.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if (m.group(6) != null) {
            c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        int micros = 0;
        if (m.group(7) != null) {
            String fraction = (m.group(7) + "000000").substring(0, 6);
            int value = Integer.parseInt(fraction);
            c.set(Calendar.MILLISECOND, value / 1000);
            micros = value % 1000;
        }
        try {
            return new SVNDate(c.getTimeInMillis(), micros);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** svn:date text of the date, in UTC with six fraction digits. */
    public static String formatDate(Date date) {
        return formatDate(date, true);
    }

    /**
     * svn:date text of the date, in UTC with six fraction digits; without keepMillis the fraction is
     * zero (whole seconds).
     */
    public static String formatDate(Date date, boolean keepMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(UTC);
        long time = date.getTime();
        int millis = (int) Math.floorMod(time, 1000L);
        int micros = date instanceof SVNDate ? ((SVNDate) date).microseconds : 0;
        if (!keepMillis) {
            time -= millis;
            millis = 0;
            micros = 0;
        }
        return format.format(new Date(time)) + String.format(Locale.ENGLISH, ".%03d%03dZ", millis, micros);
    }

    /**
     * The date as svn log prints it, in the local zone: "2020-01-31 11:00:00 +0100 (Fri, 31 Jan 2020)".
     * A null locale means the default one.
     */
    public static String formatHumanDate(Date date, Locale locale) {
        if (date == null) {
            return "(no date)";
        }
        Locale l = locale == null ? Locale.getDefault() : locale;
        SimpleDateFormat main = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", l);
        SimpleDateFormat human = new SimpleDateFormat("EEE, dd MMM yyyy", l);
        return main.format(date) + " (" + human.format(date) + ")";
    }
}
