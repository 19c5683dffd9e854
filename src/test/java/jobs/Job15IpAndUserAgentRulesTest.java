/*
 * Tests address and user-agent rules: iprestrict page posts save global and REST lists, and the
 * page's "Address allowed" lines show the verdict for the caller's address. The proxy rule decides
 * whether X-Forwarded-For supplies that address, which the token address test also relies on.
 * Other tests cover rejection of an invalid list and custom disabled user agents. The after-each
 * hook resets all three restriction types, the proxy header, custom agents and tokens.
 */
package jobs;

import static jobs.OpsPages.adminPost;
import static jobs.OpsPages.withToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.KerbConfManager.IpRestrictionType;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;

import testsupport.Host;

@DisplayName("Job 15: IP and user-agent rules")
class Job15IpAndUserAgentRulesTest {
    private static final String IPS = Host.PLUGIN + "/iprestrict";
    private final Host.Client admin = Host.client().login("admin", "admin");

    @AfterEach
    void reset() {
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        conf.setGlobalIpRestrictionType(IpRestrictionType.UNRESTRICTED);
        conf.setRestIpRestrictionType(IpRestrictionType.UNRESTRICTED);
        conf.setApiTokenIpRestrictionType(IpRestrictionType.UNRESTRICTED);
        // A null preferred header undoes the proxy-ip-rule posts made by the tests.
        conf.setPreferredProxyHeader(null);
        conf.setCustomDisabledUserAgents(new String[0]);
        conf.setApiTokensEnabled(false);
        Host.bean(KerbConfManager.class).setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.NO_USERS);
        ApiTokenService tokens = Host.bean(ApiTokenService.class);
        tokens.findAllTokens().forEach(tokens::delete);
        Host.licensed(false);
    }

    @Test
    void savedAddressRulesDecideForTheCallersAddressAndTheProxyRuleChoosesThatAddress() {
        HttpResponse<String> saved = adminPost(admin, "iprestrict", "iprestrict", "1", "global_type", "UNBLOCKEDLIST",
                "global_unblockedlist", "10.0.0.0/8", "global_blockedlist", "",
                "rest_type", "UNRESTRICTED", "rest_unblockedlist", "", "rest_blockedlist", "");
        // A valid save redirects with 302.
        assertEquals(302, saved.statusCode(), saved.body());

        String page = admin.get(IPS, "X-Forwarded-For", "10.1.2.3").body();
        assertTrue(page.contains("Address allowed (global): false"), page);
        assertTrue(page.contains("Address allowed (REST): false"), "REST rules fall back to the global ones: " + page);

        // forwarded "YES" makes X-Forwarded-For supply the caller's address.
        assertEquals(200, adminPost(admin, "proxy-ip-rule", "forwarded", "YES").statusCode());
        page = admin.get(IPS, "X-Forwarded-For", "192.168.1.1, 10.1.2.3").body();
        assertTrue(page.contains("Address allowed (global): true"), "the last forwarded address counts: " + page);
        assertTrue(admin.get(IPS, "X-Forwarded-For", "10.1.2.3, 192.168.1.1").body().contains("Address allowed (global): false"));

        adminPost(admin, "iprestrict", "iprestrict", "1", "global_type", "UNBLOCKEDLIST", "global_unblockedlist", "10.0.0.0/8",
                "global_blockedlist", "", "rest_type", "BLOCKEDLIST", "rest_unblockedlist", "", "rest_blockedlist", "10.1.0.0/16");
        page = admin.get(IPS, "X-Forwarded-For", "192.168.5.5").body();
        assertTrue(page.contains("Address allowed (REST): true"), "own REST rules replace the global ones: " + page);
        assertTrue(page.contains("Address allowed (global): false"), page);
        assertTrue(admin.get(IPS, "X-Forwarded-For", "10.1.0.1").body().contains("Address allowed (REST): false"));
    }

    @Test
    void apiTokenAddressRuleUsesTheForwardedAddressOnlyBehindTheProxyRule() {
        Host.licensed(true);
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        conf.setApiTokensEnabled(true);
        conf.setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission.ALL_USERS);
        adminPost(admin, "api-tokens-main", "setIpRestrictions", "1", "ipRestrictionType", "BLOCKEDLIST",
                "token_ip_unblockedlist", "", "token_ip_blockedlist", "10.6.6.6");
        String token = Host.bean(ApiTokenService.class).addToken(OpsPages.userKey("carol"), "ci", 86_400_000L);
        String path = "/rest/ksso/1.0/user/tokens";

        // Without the proxy rule the header is ignored, so the blocked address in it does not stop
        // the call.
        assertEquals(200, withToken("carol", token, path, "X-Forwarded-For", "10.6.6.6").statusCode());
        adminPost(admin, "proxy-ip-rule", "forwarded", "YES");
        assertEquals(401, withToken("carol", token, path, "X-Forwarded-For", "10.6.6.6").statusCode());
        assertEquals(200, withToken("carol", token, path, "X-Forwarded-For", "10.6.6.7").statusCode());
        String proxyPage = admin.get(Host.PLUGIN + "/proxy-ip-rule", "X-Forwarded-For", "10.6.6.6").body();
        // The proxy page reports isRemoteAddressEnabled as false once forwarded addresses are in
        // use.
        assertTrue(proxyPage.contains("<td>isRemoteAddressEnabled</td><td>false"), proxyPage);
    }

    @Test
    void invalidListIsShownWithItsErrorAndNotStored() {
        // "^10\\..*" is neither an address nor a range, so the save is rejected.
        HttpResponse<String> rejected = adminPost(admin, "iprestrict", "iprestrict", "1", "global_type", "BLOCKEDLIST",
                "global_unblockedlist", "", "global_blockedlist", "^10\\..*",
                "rest_type", "UNRESTRICTED", "rest_unblockedlist", "", "rest_blockedlist", "");
        // A rejected save re-renders the page with 200 instead of redirecting.
        assertEquals(200, rejected.statusCode());
        assertTrue(rejected.body().contains("Invalid global list"), rejected.body());
        // The stored global blocked list stays empty, so the failed save wrote nothing.
        assertEquals(0, Host.bean(KerbConfManager.class).getIpRestrictionConfig().getGlobalIpBlockedList().length);
        assertTrue(admin.get(IPS).body().contains("Address allowed (global): true"), "nothing is blocked");
    }

    @Test
    void customUserAgentsAreDisabledNextToTheBuiltInOnes() {
        // The page token comes from SamlIdps.token; the text holds one agent entry per line.
        assertEquals(302, admin.post(Host.PLUGIN + "/useragentrestrict", Map.of("krb_token",
                SamlIdps.token(admin, Host.PLUGIN + "/useragentrestrict"),
                "disabledUserAgentsText", "curl/\nBadBot")).statusCode());
        // The textarea echoes the entries in the order saved.
        assertTrue(admin.get(Host.PLUGIN + "/useragentrestrict").body().contains("curl/\nBadBot</textarea>"));

        KerbConfManager conf = Host.bean(KerbConfManager.class);
        // An agent is disabled when it contains a custom entry: "curl/" matches "curl/8.4.0" and
        // "BadBot" matches later in the string.
        assertFalse(conf.isUserAgentEnabled("curl/8.4.0"));
        assertFalse(conf.isUserAgentEnabled("Mozilla/5.0 BadBot"));
        assertFalse(conf.isUserAgentEnabled("Java/17.0.2"), "built-in list");
        assertTrue(conf.isUserAgentEnabled("Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0"));
        // The custom-list check ignores the built-in list, so a Java agent passes it even though
        // isUserAgentEnabled refuses it.
        assertTrue(conf.isUserAgentEnabledByCustomList("Java/17.0.2"));
    }
}
