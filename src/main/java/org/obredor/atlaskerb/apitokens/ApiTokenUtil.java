/*
 * Static helpers for API tokens: a per-token view object for templates, a fixed set of duration
 * choices, the permission levels, millisecond and day conversions, and validation of durations and
 * token prefixes. Durations are milliseconds throughout, and -1 means the token never expires.
 * DatePair and Validation both read the same durationOptionsDays list, so editing that list
 * changes both the offered choices and what validation accepts.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.KerbConfManager;

public class ApiTokenUtil {

    /**
     * Immutable snapshot of one token. The username and the active flag are resolved once, when
     * the object is built, and are not refreshed later.
     */
    public static class ApiTokenRepresentation{
        private final int id;
        private final String alias;
        private final String username;
        private final long createdAt, validFor;
        private final boolean active;

        public ApiTokenRepresentation(ApiTokenObject t, UserManager userManager, KerbConfManager kerbConfManager, ApiTokenService apiTokenService) {

            this.id = t.getID();
            this.alias = t.getAlias();
            this.validFor = t.getValidFor();
            this.createdAt = t.getCreatedAt();
            Option<String> maybeUserKey = Option.of(t.getUserKey());
            // The chain goes key, then UserKey, then profile, then username. A null key
            // (None.toTry fails), a null profile (getUsername throws inside mapTry) or any lookup
            // exception all give "N/A".
            this.username = maybeUserKey
                    .toTry()
                    .mapTry(UserKey::new)
                    .mapTry(userManager::getUserProfile)
                    .mapTry(UserProfile::getUsername).getOrElse("N/A");
            this.active = apiTokenService.isTokenActive(String.valueOf(t.getID()));
        }

        public boolean isActive() {
            return active;
        }

        /**
         * A negative validFor means no expiry. Otherwise createdAt + validFor is formatted with
         * the caller's pattern; for example, createdAt 0 and validFor 30 days format the instant
         * 2592000000 ms.
         */
        public String getExpiryDate(String dateformat){
            if(this.validFor < 0) return "Never";
            return new SimpleDateFormat(dateformat)
                    .format(new Date(createdAt + validFor));
        }

        /**
         * Only a positive validFor can expire, and only once the current time has passed createdAt
         * + validFor.
         */
        public boolean isExpired(){
            return validFor > 0 && System.currentTimeMillis() > createdAt + validFor;
        }

        public int getId() {
            return id;
        }

        public String getAlias() {
            return alias;
        }

        public String getUsername() {
            return username;
        }

        public long getValidFor() {
            return validFor;
        }
    }

    public static class DatePair {

        private final Long duration;
        private final String englishDuration;

        /**
         * Milliseconds in one day: 24 × 60 × 60 × 1000.
         */
        static final long day = 86400000L;

        private DatePair(Long duration, String englishDuration) {
            this.duration = duration;
            this.englishDuration = englishDuration;
        }

        public Long getDuration() {
            return duration;
        }

        /**
         * -1 is passed through unchanged. Other values use integer division, so 90 × day gives 90.
         */
        public Long getDurationAsDays() {
            if (duration == -1) return duration;

            return duration / day;
        }

        public String getEnglishDuration() {
            return englishDuration;
        }



        /**
         * The 180-day and 360-day choices are built from 30-day months. Forever is stored as -1.
         * The getters return this shared Arrays.asList directly.
         */
        static final List<DatePair> durationOptionsDays = Arrays.asList(
                new DatePair(30 * day, "30 Days"),
                new DatePair(90 * day, "90 Days"),
                new DatePair(6 * 30 * day, "180 Days"),
                new DatePair(12 * 30 * day, "360 Days"),
                new DatePair(-1L, "Forever"));

        /**
         * With no limit (-1), the whole list, including Forever, is returned. Otherwise Forever is
         * dropped and only durations up to the limit remain. A limit of 100 days keeps 30 and 90
         * Days; a limit under 30 days yields an empty list.
         */
        public static List<DatePair> getDurationOptionsRestricted(long maximumDurationRestriction){
            if(maximumDurationRestriction == -1) return durationOptionsDays;
            return durationOptionsDays.stream()
                    .filter(d -> d.duration != -1)
                    .filter(d -> d.duration <= maximumDurationRestriction)
                    .collect(Collectors.toList());
        }

        public static List<DatePair> getDurationOptions(){
            return durationOptionsDays;
        }
    }

    public enum TokenUserPermission{
        NO_USERS, ALL_USERS, USER_GROUPS
    }

    public static class Time {

        /**
         *
         * @param days days
         * @return the number of millis in days
         */
        public static long convertDaysToMillis(long days){
            return TimeUnit.DAYS.toMillis(days);
        }

        /**
         * A non-numeric string gives a failed Try. An overly large day count does not fail,
         * because TimeUnit saturates to Long.MAX_VALUE.
         */
        public static Try<Long> convertDaysToMillis(String days){
            return Try.of(() -> Long.parseLong(days))
                    .mapTry(TimeUnit.DAYS::toMillis);
        }

        /**
         * Days are truncated, so 129600000 ms (1.5 days) gives "1".
         */
        public static String convertMillisToDays(long millis){
            if(millis == -1) return "Forever";
            return String.valueOf(TimeUnit.MILLISECONDS.toDays(millis));
        }


        /**
         * A negative validFor is returned as is, as a marker for no expiry. Otherwise the result
         * is the milliseconds remaining, which turns negative once the token has expired.
         */
        public static long calculateTimeUntilExpiry(ApiTokenObject apiTokenObject){
            if(apiTokenObject.getValidFor() < 0)
                return apiTokenObject.getValidFor();
            return apiTokenObject.getCreatedAt() + apiTokenObject.getValidFor() - System.currentTimeMillis();
        }

        public static String getExpiryDateTime(long createdAt, long validFor){
            if(validFor < 0) return "Never";

            // The minute-precision pattern is formatted in the JVM's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
                    .format(new Date(createdAt + validFor));
        }
    }

    public static class Validation {

        public static final String TOKEN_PREFIX = "API_TOKEN_";

        public static Try<Long> tryParseTokenTimeLimit(String tokenTimeLimit){
            return Try.of(() -> Long.parseLong(tokenTimeLimit));
        }

        /**
         * A duration passes if it equals one of the listed options (which includes -1), or if it
         * lies in (0, 31104000000] ms, that is, up to 360 days. So 1 ms is valid, while 0 and -5
         * are not.
         */
        public static boolean isValidDuration(long d){
            return DatePair.durationOptionsDays.stream().anyMatch(dp -> dp.duration == d) || (
                    d <= Time.convertDaysToMillis(360) && d > 0
            );
        }

        /**
         * An unparseable string gives false rather than an exception.
         */
        public static boolean validTokenTimeLimit(String tokenTimeLimit){
            return tryParseTokenTimeLimit(tokenTimeLimit)
                    .mapTry(Validation::isValidDuration)
                    .getOrElse(false);
        }

        public static boolean isValidDurationRestricted(long duration, long maximumDurationRestriction){
            // A finite limit rejects -1 and anything above it: a 90-day duration with a 30-day
            // limit gives false. A -1 limit accepts every valid duration.
            return isValidDuration(duration) && ((duration != -1 && duration <= maximumDurationRestriction) || maximumDurationRestriction == -1);
        }

        public static String removePrefixFromApiToken(String token){
            if(apiTokenHasPrefix(token))
                return token.substring(TOKEN_PREFIX.length());
            return token;
        }

        public static boolean apiTokenHasPrefix(String apiToken){
            // A null token gives false. The token must be strictly longer than the prefix, so
            // "API_TOKEN_" on its own has no prefix and is returned unchanged by
            // removePrefixFromApiToken.
            return Option.of(apiToken)
                    .filter(token -> token.length() > TOKEN_PREFIX.length())
                    .map(token -> token.substring(0, TOKEN_PREFIX.length()))
                    .map(prefixFromToken -> prefixFromToken.equals(TOKEN_PREFIX))
                    .getOrElse(false);
        }
    }

}
