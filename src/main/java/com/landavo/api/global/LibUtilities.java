/*
 * Static helpers that check user input, format calendars and cent amounts, and parse the server's
 * date-time text. dateFormat is the formatter shared by the output methods, and dateFromDBDateTime
 * reverses DB_DATE_TIME_FORMAT. The only state is the two compiled patterns.
 */
package com.landavo.api.global;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class LibUtilities {

    /** The form in which the server writes dates and times. */
    public static final String DB_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern DIGITS = Pattern.compile("^[0-9]+$");

    public static boolean stringIsNullOrEmptyOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean validateEmailAddress(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** A password must be at least 4 characters long. */
    public static boolean validatePassword(String password) {
        return password != null && password.length() >= 4;
    }

    public static boolean isValidDigitOnly(String value) {
        return value != null && DIGITS.matcher(value).matches();
    }

    /**
     * A null calendar gives an empty string. A new SimpleDateFormat is made on each call, so no
     * instance of that non-thread-safe class is shared. Taking the calendar's time zone makes the
     * text show the calendar's own wall-clock time.
     */
    public static String dateFormat(Calendar calendar, String pattern) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** Null when the text is not a server date and time. */
    public static GregorianCalendar dateFromDBDateTime(String dateTime) {
        if (stringIsNullOrEmptyOrBlank(dateTime)) {
            return null;
        }
        try {
            GregorianCalendar calendar = new GregorianCalendar();
            // Parsed with Locale.US in the device's default zone. parse(String) reads from the
            // start of the text, so anything after the seconds is ignored; text it cannot parse
            // returns null.
            calendar.setTime(new SimpleDateFormat(DB_DATE_TIME_FORMAT, Locale.US).parse(dateTime));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** 1250 cents gives "12.50". */
    public static String centToString(long cents) {
        // Whole units come from the division and the cents are padded to two digits: 7 gives
        // "0.07" and 100 gives "1.00".
        return String.format(Locale.US, "%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    public static String toLogDateString(GregorianCalendar calendar) {
        return dateFormat(calendar, "yyyy-MM-dd HH:mm:ss");
    }

    public static String toDisplayDateString(GregorianCalendar calendar) {
        return dateFormat(calendar, "dd MMM yyyy");
    }
}
