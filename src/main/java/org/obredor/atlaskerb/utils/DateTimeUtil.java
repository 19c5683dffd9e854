/*
 * Parses ISO-8601 date-time text leniently into a ZonedDateTime and reformats it into several
 * display patterns. When the input cannot be read, it returns an empty Option instead of throwing.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtil {

    public static Option<ZonedDateTime> parseISOString(String isoString) {
        // All three parse attempts run eagerly because orElse takes Try values that are already
        // built; the first success wins, and text with no offset is read as UTC. Null or
        // unparseable input fails all three and yields none.
        return Try.of(() -> ZonedDateTime.parse(isoString))
                .orElse(Try.of(() -> OffsetDateTime.parse(isoString).toZonedDateTime()))
                .orElse(Try.of(() -> LocalDateTime.parse(isoString).atOffset(ZoneOffset.UTC).toZonedDateTime()))
                .toOption();
    }

    /**
     * Shared path for the public formatters; month and day names follow the JVM default locale,
     * since the patterns are built without one.
     */
    private static Option<String> formatString(String isoString, DateTimeFormatter dateTimeFormatter) {
        return parseISOString(isoString)
                .map(localDate -> localDate.format(dateTimeFormatter));
    }

    public static Option<String> getDateTimeString(String isoString) {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");
        return formatString(isoString, formatter);
    }

    public static Option<String> getDateString(String isoString) {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
        return formatString(isoString, formatter);
    }

    public static Option<String> getDetailedDateTimeString(String isoString) {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy HH:mm:ss z");
        return formatString(isoString, formatter);
    }

    public static Option<String> getISODateString(String isoString) {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return formatString(isoString, formatter);
    }

}
