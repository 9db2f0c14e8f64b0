package com.dorralin.common.v1_4_14.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Time helpers of the time-series tasks. Times are epoch milliseconds on the UTC calendar.
 */
public final class TimeUtils {

    /** strftime directives and their java.time pattern letters. */
    private static final Map<Character, String> DIRECTIVES = Map.ofEntries(
            Map.entry('Y', "uuuu"), Map.entry('y', "uu"), Map.entry('m', "MM"), Map.entry('d', "dd"),
            Map.entry('H', "HH"), Map.entry('I', "hh"), Map.entry('p', "a"), Map.entry('M', "mm"),
            Map.entry('S', "ss"), Map.entry('f', "SSSSSS"), Map.entry('j', "DDD"), Map.entry('b', "MMM"),
            Map.entry('B', "MMMM"), Map.entry('a', "EEE"), Map.entry('A', "EEEE"), Map.entry('z', "xx"));

    private TimeUtils() {
    }

    /** A new calendar in UTC. */
    public static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
    }

    /**
     * Parses text written with a strftime-style format into epoch milliseconds. The text must give
     * a full date; a missing time is midnight, and a missing offset is UTC.
     */
    public static long parseDate(String text, String strftimeFormat) {
        TemporalAccessor parsed = formatter(strftimeFormat).parse(text);
        LocalDate date = parsed.query(TemporalQueries.localDate());
        LocalTime time = parsed.query(TemporalQueries.localTime());
        ZoneOffset offset = parsed.query(TemporalQueries.offset());
        return LocalDateTime.of(date, time == null ? LocalTime.MIDNIGHT : time)
                .toInstant(offset == null ? ZoneOffset.UTC : offset).toEpochMilli();
    }

    private static DateTimeFormatter formatter(String strftimeFormat) {
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive();
        for (int i = 0; i < strftimeFormat.length(); i++) {
            char c = strftimeFormat.charAt(i);
            if (c != '%' || i + 1 == strftimeFormat.length()) {
                builder.appendLiteral(c);
                continue;
            }
            char directive = strftimeFormat.charAt(++i);
            String letters = DIRECTIVES.get(directive);
            if (directive == '%') {
                builder.appendLiteral('%');
            } else if (letters == null) {
                throw new IllegalArgumentException("Unsupported date format directive %" + directive + " in [" + strftimeFormat + "].");
            } else {
                builder.appendPattern(letters);
            }
        }
        return builder.toFormatter(Locale.ROOT);
    }
}
