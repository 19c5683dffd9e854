/*
 * Registers three OIDC providers in the shared host's IdpConfManager, asks DiscoverIdpHelper which
 * of them a login name should be sent to, and then removes the providers again. Each provider uses
 * a different redirect policy: a known email domain, membership of a user group, or a domain match
 * on a disabled provider. Results are compared as sets of ids, so their order does not matter.
 */
package org.obredor.atlaskerb.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

import testsupport.Host;

/** Which identity providers a login by user name is sent to, by each provider's redirect policy (job 8). */
class DiscoverIdpHelperTest {

    @Test
    void providersAreFoundByKnownDomainOrGroup() {
        // This is the shared host's manager, so anything added here stays visible to other tests
        // in the same JVM until it is removed.
        IdpConfManager manager = Host.bean(IdpConfManager.class);
        manager.addIdpConfiguration(oidc("bydomain").setName("By domain")
                .setRedirectPolicy(IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN).setKnownDomains(new LinkedHashSet<>(List.of("example.com"))).build());
        manager.addIdpConfiguration(oidc("bygroup").setName("By group")
                .setRedirectPolicy(IdpConfiguration.RedirectPolicy.USER_GROUP).setRedirectGroups(Set.of("administrators")).build());
        // Its domain is the same as "bydomain", so if it ever appeared in a result, that would
        // show disabled providers are not being filtered out.
        manager.addIdpConfiguration(oidc("offdomain").setName("Disabled")
                .setRedirectPolicy(IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN).setKnownDomains(new LinkedHashSet<>(List.of("example.com")))
                .setEnabled(false).build());
        try {
            // The helper is built from the host's live beans, so the group lookup uses the host's
            // own user directory.
            DiscoverIdpHelper helper = new DiscoverIdpHelper(Host.bean(HostAppFactory.class).getInstance(), Host.bean(UserLookupService.class), manager);
            // The expected domain match ignores case ("EXAMPLE.com" against "example.com") and
            // leaves out the disabled provider.
            assertEquals(Set.of("bydomain"), ids(helper.discoverIdpProviders("carol@EXAMPLE.com")));
            // The test expects the user "admin" to be found only through the administrators group
            // of "bygroup".
            assertEquals(Set.of("bygroup"), ids(helper.discoverIdpProviders("admin")));
            // A bare name has no domain, and "bob" is not expected to be in the group.
            assertTrue(helper.discoverIdpProviders("bob").isEmpty());
            assertTrue(helper.discoverIdpProviders("bob@other.org").isEmpty());
            assertTrue(helper.discoverIdpProviders(null).isEmpty());
        } finally {
            // Runs even when an assertion fails, so no provider is left behind on the shared host.
            for (String id : List.of("bydomain", "bygroup", "offdomain")) {
                manager.removeIdentityProvider(id);
            }
        }
    }

    private static IdpConfigurationBuilder.Oidc oidc(String id) {
        // Every provider here is a GENERIC OIDC provider with only the "openid" scope.
        return IdpConfigurationBuilder.oidc(id, IdpConfiguration.Kind.GENERIC).setScopes(Set.of("openid"));
    }

    private static Set<String> ids(List<IdpConfiguration> providers) {
        return providers.stream().map(IdpConfiguration::getId).collect(Collectors.toSet());
    }
}
