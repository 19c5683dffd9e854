/*
 * Migrates stored plugin configuration when the running version brings breaking changes and some
 * settings or tokens already exist. doUpgrade first checks isKssoConfigMigrationNeeded, then logs
 * both versions and takes a snapshot. It then runs three steps in a fixed order (IP restrictions,
 * API tokens, CSRF check), each returning an UpgradeMessage. Only when every step succeeds is the
 * running version written to config, so a partial failure leaves the saved version unchanged. The
 * returned message list is consumed by KssoUpgradeTask and ConfigStatusServlet; its last entry
 * tells whether the version write worked.
 */
package org.obredor.atlaskerb.upgrade;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.control.Option;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SnapshotService;
import org.obredor.atlaskerb.apitokens.ApiTokenServiceImpl;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeConfigEntryResult;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KssoUpgradeManager {
    private static final Logger log = LoggerFactory.getLogger(KssoUpgradeManager.class);

    private final KerbConfManager kerbConfManager;
    private final ApiTokenServiceImpl apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final IdpConfManager idpConfManager;
    private final SnapshotService snapshotService;

    @Inject
    public KssoUpgradeManager(KerbConfManager kerbConfManager, ApiTokenServiceImpl apiTokenService,
                              TokenEndpointService tokenEndpointService, IdpConfManager idpConfManager,
                              SnapshotService snapshotService) {
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        this.idpConfManager = idpConfManager;
        this.snapshotService = snapshotService;
    }

    public List<UpgradeMessage> doUpgrade() {
        try {
            log.info("Running upgrade routine of Obredor SSO Enterprise...");

            // When no migration is needed, a single SUCCESS message is returned, with no snapshot
            // and no version write.
            if (isKssoConfigMigrationNeeded()) {
                log.info("Version change indicates update of Obredor SSO Enterprise needed...");

                // The backup is taken before any step touches the config; a snapshot failure is
                // only logged inside, so migration continues without one.
                logVersionsAndSaveSnapshot();

                // All three calls are evaluated eagerly in argument order, so a failing step does
                // not stop the later ones.
                List<UpgradeMessage> upgradeMessages = List.of(
                        updateIpRestrictions(),
                        upgradeApiTokens(),
                        updateCsrfCheck()
                );

                if (upgradeMessages.forAll(UpgradeMessage::isSuccess)) {
                    log.info("Successful upgrade of Obredor SSO Enterprise. Updating version in config...");

                    try {
                        // The version is written only after every step succeeded; otherwise the
                        // saved version stays as it was.
                        kerbConfManager.updateKssoVersionInConfig();
                    } catch (Exception e) {
                        log.error("Encountered an error while updating the version of config...");
                        // Reported as VERSION_CHANGE_FAILURE rather than FAILURE, so callers can
                        // tell "migrated but not recorded" apart from a failed migration.
                        return upgradeMessages.append(new UpgradeMessage(ResultCode.VERSION_CHANGE_FAILURE, "Could not update the configuration version. Please re-try to confirm the update."));
                    }

                    return upgradeMessages.append(new UpgradeMessage(ResultCode.SUCCESS, "Updated version in config"));
                } else {
                    log.warn("Had failures during upgrade of configs in Obredor SSO Enterprise plugin...");
                    // The step messages are returned without a version message, so the caller sees
                    // only the step outcomes.
                    return upgradeMessages;
                }
            }
            else {
                log.info("Config already up to date. Skipping update...");
                return List.of(new UpgradeMessage(ResultCode.SUCCESS, "Configuration is already up to date."));
            }
        }
        catch (Exception e) {
            // Any exception from a step or the version check replaces all step messages with one
            // FAILURE; steps that already ran are not rolled back here.
            String msg = "Encountered an error during upgrade of Obredor SSO Enterprise";
            log.error(msg, e);
            return List.of(new UpgradeMessage(ResultCode.FAILURE, "Encountered an error during upgrade of Obredor SSO Enterprise"));
        }

    }

    /**
     * Each pair maps an older IP list key to its v5 counterpart; the header-username list has only
     * an unblocked pair, giving seven pairs in total.
     */
    public static List<Tuple2<KerbConfManager.KEYS, KerbConfManager.KEYS>> ipRestrictionKeysToUpgrade() {
        return List.of(
                Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_v5_IP_BLOCKEDLIST),
                Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.GLOBAL_v5_IP_UNBLOCKEDLIST),
                Tuple.of(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST, KerbConfManager.KEYS.REST_v5_IP_BLOCKEDLIST),
                Tuple.of(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.REST_v5_IP_UNBLOCKEDLIST),
                Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_v5_IP_BLOCKEDLIST),
                Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.API_TOKEN_v5_IP_UNBLOCKEDLIST),
                Tuple.of(KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST, KerbConfManager.KEYS.HEADER_USERNAME_v5_IP_UNBLOCKEDLIST)
        );
    }

    public boolean isAnyDataConfigured() {
        // Short-circuits on the first source that reports stored data, so a migration is never run
        // when nothing is stored anywhere.
        return kerbConfManager.isAnySettingsConfigured()
                || idpConfManager.isAnySettingsConfigured()
                || idpConfManager.isAnyProvidersSaved()
                || apiTokenService.isAnyApiTokensConfigured()
                || tokenEndpointService.isAnyTokenEndpointsConfigured();
    }

    public boolean isBreakingChangesInNewVersion() {
        return kerbConfManager.isBreakingChangesInNewVersion();
    }

    public static boolean versionBeforeUpgradeHasOldApiTokens(Version savedVersion, Version runningVersion) {
        Version lastVersionBeforeBreakingApiToken = new Version("4.3.0");

        // True only when the saved version is at or below 4.3.0 and the running one is above it;
        // for example, saved 4.2.0 and running 5.0.0 give true, while saved 4.3.1 gives false
        // whatever runs.
        return savedVersion.compareTo(lastVersionBeforeBreakingApiToken) <= 0 && runningVersion.compareTo(lastVersionBeforeBreakingApiToken) > 0;
    }

    public boolean isKssoConfigMigrationNeeded() {
        // Both conditions are required; a breaking version change with no stored data needs no
        // migration.
        return isBreakingChangesInNewVersion() && isAnyDataConfigured();
    }

    @NotNull
    private UpgradeMessage upgradeApiTokens() {

        return apiTokenService.convertOldTokens() ?
                new UpgradeMessage(ResultCode.SUCCESS, "Successfully upgraded Obredor SSO Enterprise API Tokens to new format.") :
                new UpgradeMessage(ResultCode.FAILURE, "Failed to upgrade Obredor SSO Enterprise API Tokens to new format.");
    }

    @NotNull
    private UpgradeMessage updateCsrfCheck() {
        // Starts true, so when the CSRF setting is not in the breaking state the step counts as a
        // success without writing anything.
        boolean status = true;

        if (kerbConfManager.isBreakingCsrfCheck()) {
            status = kerbConfManager.setCsrfOriginCheckEnabled(true);
        }

        return status ?
                new UpgradeMessage(ResultCode.SUCCESS, "Successfully upgraded CSRF origin header check to new format.") :
                new UpgradeMessage(ResultCode.FAILURE, "Failed to upgrade CSRF origin header check to new format.");
    }

    @NotNull
    private UpgradeMessage updateIpRestrictions() {
        // The per-entry results are carried in the message so the status page can list each
        // failing config entry.
        List<UpgradeConfigEntryResult> convertedIpRestrictionsResults = kerbConfManager.convertOldIpRestrictionsToVersion5();

        // forAll on an empty result list is true, so having no IP restrictions to convert counts
        // as success.
        return convertedIpRestrictionsResults.forAll(UpgradeConfigEntryResult::isSuccess) ?
                new UpgradeMessage(ResultCode.SUCCESS, "Successfully upgraded Obredor SSO Enterprise IP restrictions to new format.", convertedIpRestrictionsResults) :
                new UpgradeMessage(ResultCode.FAILURE, "Failed to upgrade Obredor SSO Enterprise IP restrictions to new format.", convertedIpRestrictionsResults);
    }

    private void logVersionsAndSaveSnapshot() {
        Option<Version> runningKssoVersion = KerbConfManager.getRunningKssoVersion();

        // peek logs only when a saved version exists and onEmpty only when none does; the Option
        // itself is returned unchanged for the snapshot label.
        Option<Version> savedKssoVersion = kerbConfManager.getSavedKssoVersion()
                .peek(version -> log.info(
                        "Migrating the Obredor SSO Enterprise configuration from version " + version.stringValue + " to version "
                                + runningKssoVersion.map(Version::stringValue).getOrElse("[unknown version]")))
                .onEmpty(() -> log.info(
                        "Migrating the Obredor SSO Enterprise configuration from unknown version (likely from before 4.3.0) to version "
                                + runningKssoVersion.map(Version::stringValue).getOrElse("[unknown version]")));

        log.info("Preparing for migration: Create a backup of Obredor SSO Enterprise configuration...");
        try {
            // Missing versions appear as "[unknown version]" in the snapshot name.
            snapshotService.createSnapshot("Backup before upgrade of config from version " + savedKssoVersion.map(
                    Version::stringValue).getOrElse("[unknown version]") + " to " + runningKssoVersion.map(Version::stringValue).getOrElse("[unknown version]"));
        } catch (Exception e) {
            log.error("We encountered an error while saving backup: ", e);
        }

    }

    /**
     * Each value string equals its constant name; ConfigStatusServlet checks
     * VERSION_CHANGE_FAILURE by identity, not by this string.
     */
    public enum ResultCode {
        SUCCESS("SUCCESS"),
        FAILURE("FAILURE"),
        VERSION_CHANGE_FAILURE("VERSION_CHANGE_FAILURE"),
        NONE("NONE");

        private final String value;

        ResultCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
