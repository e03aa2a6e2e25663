package app.callid;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a birth date written as yyyy-MM-dd.
 */
public class DateParser {

    /**
     * @return the date, or null when the text is not a date in the yyyy-MM-dd format
     */
    public static Calendar parse(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // Non-lenient parsing rejects impossible dates like 1990-02-30. The index check rejects
        // trailing text, so "1990-05-17x" also gives null.
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
