package com.obvalin.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts: today's date in a pattern, and server (UTC) times in the device's time zone.
 */
public class DateUtils {

    private static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final DateUtils INSTANCE = new DateUtils();

    private DateUtils() {
    }

    public static DateUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Now, in the device's time zone, written with the pattern.
     */
    public String getTodaysDate(String pattern) {
        // A new format each call, since SimpleDateFormat is not thread-safe. The English locale
        // keeps digits ASCII.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" UTC time as the same pattern in the device's time zone; a text that
     * is not in that pattern comes back unchanged.
     */
    public String convertToLocal(String utcDate) {
        SimpleDateFormat utcFormat = new SimpleDateFormat(SERVER_PATTERN, Locale.ENGLISH);
        // Only parsing uses UTC. The output format keeps the default zone, which does the
        // conversion: 10:00:00 becomes 15:30:00 at UTC+5:30.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = utcFormat.parse(utcDate);
            return new SimpleDateFormat(SERVER_PATTERN, Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            // Parsing stops after a valid prefix, so trailing extra text is accepted and dropped.
            return utcDate;
        }
    }
}
