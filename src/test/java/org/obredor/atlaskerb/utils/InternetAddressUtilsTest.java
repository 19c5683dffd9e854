/*
 * Checks the address rules used by IpRestrictionFilter. Rules are held as one newline-separated
 * string whose entries can be exact addresses, CIDR ranges or regexes anchored at both ends. It
 * also checks which single entries count as valid, and how entries in the older prefix and regex
 * formats are converted or reported.
 */
package org.obredor.atlaskerb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vavr.control.Either;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/** Job 15, IP and user-agent rules: the address rules that IpRestrictionFilter applies. */
@DisplayName("Job 15: IP rules")
class InternetAddressUtilsTest {

    @Test
    void addressMatchesExactCidrOrAnchoredRegexEntry() {
        String rules = "10.1.2.3\n192.168.0.0/24\n^172\\.16\\.[\\d\\.]*$";
        assertTrue(InternetAddressUtils.isAddressPermissionMatch("10.1.2.3", rules));
        assertTrue(InternetAddressUtils.isAddressPermissionMatch("192.168.0.77", rules));
        assertTrue(InternetAddressUtils.isAddressPermissionMatch("172.16.9.9", rules));
        assertFalse(InternetAddressUtils.isAddressPermissionMatch("10.1.2.4", rules));
        assertFalse(InternetAddressUtils.isAddressPermissionMatch("192.168.1.1", rules));
        // The ^ anchor stops 172.16 from matching in the middle of the address.
        assertFalse(InternetAddressUtils.isAddressPermissionMatch("8.172.16.1", rules));
    }

    @Test
    void unanchoredRegexIsNotAValidPermissionAndNeverMatches() {
        // It has ^ but no closing $, which makes it invalid.
        assertTrue(InternetAddressUtils.isNotValidPermission("^10\\..*"));
        assertFalse(InternetAddressUtils.isAddressPermissionMatch("10.0.0.1", "^10\\..*"));
        // An empty entry is still accepted as valid.
        assertTrue(InternetAddressUtils.isValidPermission(""));
    }

    @Test
    void oldPrefixAndRegexFormatsAreConvertedOrReported() {
        // Each line is converted separately, and results come back in input order.
        var converted = InternetAddressUtils.Versioning.convertOldIpRestrictionFormatToVersion5Format(
                "10.0.\n^192\\.168\\..*\n1.2.3.4\nnot an address");
        // The prefix "10.0." becomes an anchored regex matching any further digits and dots.
        assertEquals(Either.right("^10\\.0\\.[\\d\\.]*$"), converted.get(0));
        // An old regex keeps its pattern and gets the $ it was missing.
        assertEquals(Either.right("^192\\.168\\..*$"), converted.get(1));
        assertEquals(Either.right("1.2.3.4"), converted.get(2));
        // A line that is neither an address nor a regex is reported as Left instead of being
        // converted.
        assertTrue(converted.get(3).isLeft());
    }
}
