/*
 * Maps IP-restriction configuration keys to the relative page name and the displayed title of the
 * configuration page where each key is edited, and looks up either one for a single key. Both
 * tables hold the same seven keys in the same order; a key present in only one table is found by
 * only that lookup.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.control.Option;

import org.obredor.atlaskerb.KerbConfManager.KEYS;

public class PageNameUtils {

    /**
     * Several keys share one page, so page names repeat, but each key appears once, so find
     * returns its only entry.
     */
    public static List<Tuple2<KEYS, String>> getConfigPageNamesOfIpRestrictionKeys() {
        return List.of(
                Tuple.of(KEYS.API_TOKEN_v5_IP_BLOCKEDLIST, "api-tokens-main"),
                Tuple.of(KEYS.API_TOKEN_v5_IP_UNBLOCKEDLIST, "api-tokens-main"),
                Tuple.of(KEYS.GLOBAL_v5_IP_BLOCKEDLIST, "iprestrict"),
                Tuple.of(KEYS.GLOBAL_v5_IP_UNBLOCKEDLIST, "iprestrict"),
                Tuple.of(KEYS.REST_v5_IP_UNBLOCKEDLIST, "iprestrict"),
                Tuple.of(KEYS.REST_v5_IP_BLOCKEDLIST, "iprestrict"),
                Tuple.of(KEYS.HEADER_USERNAME_v5_IP_UNBLOCKEDLIST, "usernameFromHeader")
        );
    }

    public static List<Tuple2<KEYS, String>> getConfigPageTitlesOfKeys() {
        return List.of(
                Tuple.of(KEYS.API_TOKEN_v5_IP_BLOCKEDLIST, "Configure Api Tokens"),
                Tuple.of(KEYS.API_TOKEN_v5_IP_UNBLOCKEDLIST, "Configure Api Tokens"),
                Tuple.of(KEYS.GLOBAL_v5_IP_BLOCKEDLIST, "Kerberos Client IP restrictions"),
                Tuple.of(KEYS.GLOBAL_v5_IP_UNBLOCKEDLIST, "Kerberos Client IP restrictions"),
                Tuple.of(KEYS.REST_v5_IP_UNBLOCKEDLIST, "Kerberos Client IP restrictions"),
                Tuple.of(KEYS.REST_v5_IP_BLOCKEDLIST, "Kerberos Client IP restrictions"),
                Tuple.of(KEYS.HEADER_USERNAME_v5_IP_UNBLOCKEDLIST, "HTTP header authentication")
        );
    }

    /**
     * Keys are compared with ==, and a key missing from the table gives an empty Option.
     */
    public static Option<String> getConfigPageTitle(final KEYS key) {
        return getConfigPageTitlesOfKeys().find(keyAndRelativeUrl -> keyAndRelativeUrl._1() == key).map(Tuple2::_2);
    }

    public static Option<String> getConfigPageRelativeUrl(final KEYS key) {
        return getConfigPageNamesOfIpRestrictionKeys().find(keyAndPageName -> keyAndPageName._1() == key).map(Tuple2::_2);
    }
}
