/*
 * Formats instants, dates and elapsed times as display strings. Most elapsed-time output goes
 * through formatDuration, which picks one unit (day, hour, minute or second) and truncates to a
 * whole number of it. The formatSince overloads measure against the current clock and feed
 * formatDuration, and the fixed-pattern formatters use the JVM default time zone.
 */
package org.obredor.atlaskerb;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class DateTool {
    private static final long SECOND = 1000;
    private static final long MINUTE = SECOND * 60;
    private static final long HOUR = MINUTE * 60;
    private static final long DAY = HOUR * 24;
    /**
     * DateTimeFormatter is immutable, so this one instance is shared by all calls. The zone is
     * what lets it format an Instant, which has no date or time fields without one.
     */
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    public String formatInstant(Instant instant) {
        try {
            return dtf.format(instant);
        } catch (DateTimeException e) {
            return "N/A";
        }
    }
    
    public String formatDateFull(Date date) {
        try {
            return dtf.format(date.toInstant());
        } catch (DateTimeException e) {
            return "N/A";    
        }
    }

    public String formatDate(long date) {
        return formatDate(new Date(date));
    }

    /**
     * Creating a new SimpleDateFormat on each call means no instance of this non-thread-safe class
     * is shared between threads.
     */
    public String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public String formatTime(long date) {
        return formatTime(new Date(date));
    }

    public String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }

    /**
     * True only when strictly more than the given minutes have passed; for example, minutes 5
     * means more than 300000 ms.
     */
    public boolean moreMinutesSince(int minutes, Date date) {
        return System.currentTimeMillis() - date.getTime() > minutes * SECOND * 60;
    }

    public String formatSince(Date date) {
        return formatSince(date.getTime());
    }

    public String formatSince(long time) {
        long l = System.currentTimeMillis() - time;
        return formatDuration(l) + " ago";
    }

    /**
     * Unlike the long and Date overloads, this one returns the duration without the " ago" suffix.
     */
    public String formatSince(Instant instant) {
        Duration duration = Duration.between(instant, Instant.now());
        return formatDuration(duration.toMillis());
    }

    /**
     * Below 10 seconds only milliseconds are shown, e.g. "9999ms". Otherwise the result is whole
     * seconds plus the leftover milliseconds, so 12345000000 ns gives "12s 345ms".
     */
    public String formatShortDurationNanos(long duration) {
        long millis = TimeUnit.NANOSECONDS.toMillis(duration);
        if (millis < 10000) {
            return millis + "ms";
        }
        long seconds = TimeUnit.NANOSECONDS.toSeconds(duration);
        long remainder = TimeUnit.NANOSECONDS.toMillis(duration - TimeUnit.SECONDS.toNanos(seconds));
        return String.format("%ds %dms", seconds, remainder);
    }

    public String formatDurationSeconds(long seconds) {
        return formatDuration(seconds * SECOND);
    }

    /**
     * Truncating division picks the largest unit that fits. For example, 90000 ms gives "1
     * minute", exactly 3600000 ms fails the hour test and gives "60 minutes", and 86400000 gives
     * "1 day". Zero or negative values fall through to seconds, so -5000 gives "-5 seconds". The
     * "s" is appended for every number except 1.
     */
    @NotNull
    public String formatDuration(long l) {
        long number;
        String time;
        StringBuilder sb = new StringBuilder();

        if (l >= DAY) {
            number = l/DAY;
            time = "day";
        } else if (l > HOUR) { //fixme: is > correct?
            number = l/HOUR;
            time = "hour";
        } else if (l > MINUTE) {
            number = l/MINUTE;
            time = "minute";
        } else {
            number = l/SECOND;
            time = "second";
        }

        sb.append(number).append(" ").append(time);
        if (number != 1) sb.append("s");
        return sb.toString();
    }

}
