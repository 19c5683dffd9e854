/*
 * Describes the outcome of upgrading one old configuration entry: its key, a message and the page
 * where it can be set again. It is mapped to and from JSON through the annotated fields and
 * getters. Success and failure are both found by comparing the result code, so a code that is
 * neither makes both report false.
 */
package org.obredor.atlaskerb.upgrade.data;

import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

@JsonMapping.JsonMapper
public final class UpgradeConfigEntryResult implements UpgradeResult {
    @JsonMapping.JsonProperty("resultCode")
    private final KssoUpgradeManager.ResultCode resultCode;
    @JsonMapping.JsonProperty("message")
    private final String message;
    @JsonMapping.JsonProperty("oldConfigurationKey")
    private final KerbConfManager.KEYS oldConfigurationKey;
    @JsonMapping.JsonProperty("configPageUrl")
    private final String configPageUrl;
    @JsonMapping.JsonProperty("configPageName")
    private final String configPageName;
    @JsonMapping.JsonProperty("dataWithErrorMessages")
    private final String dataWithErrorMessages;

    /**
     * Builds a result in code: dataWithErrorMessages is always null, and configPageName is kept as
     * given, even when null, unlike the JSON constructor.
     */
    public UpgradeConfigEntryResult(KssoUpgradeManager.ResultCode resultCode, String message, KerbConfManager.KEYS configurationKey, String configPageUrl, String configPageName) {
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = configurationKey;
        this.configPageUrl = configPageUrl;
        this.configPageName = configPageName;
        this.dataWithErrorMessages = null;
    }

    /**
     * Leaves every field null; being private, it can be reached only from inside this class or
     * through reflection.
     */
    private UpgradeConfigEntryResult() {
        this.resultCode = null;
        this.message = null;
        this.oldConfigurationKey = null;
        this.configPageUrl = null;
        this.configPageName = null;
        this.dataWithErrorMessages = null;
    }

    /**
     * Constructor whose parameters are bound by JSON property name, and the only path that sets
     * dataWithErrorMessages.
     */
    public UpgradeConfigEntryResult(@JsonMapping.JsonProperty("resultCode") KssoUpgradeManager.ResultCode resultCode, @JsonMapping.JsonProperty("message") String message, @JsonMapping.JsonProperty("oldConfigurationKey") KerbConfManager.KEYS oldConfigurationKey, @JsonMapping.JsonProperty("configPageUrl") String configPageUrl, @JsonMapping.JsonProperty("configPageName") String configPageName, @JsonMapping.JsonProperty("dataWithErrorMessages") String dataWithErrorMessages) {
        this.resultCode = resultCode;
        this.message = message;
        this.oldConfigurationKey = oldConfigurationKey;
        this.configPageUrl = configPageUrl;
        // The fallback text is built before the null check, so oldConfigurationKey.name() runs on
        // every call and the key must not be null; a null page name becomes a support message that
        // quotes the key name.
        this.configPageName = Option.of(configPageName).getOrElse(
                "Could not find the relevant configuration page. Configuration key: " + oldConfigurationKey.name() + ". Contact support to get help with this."
        );
        this.dataWithErrorMessages = dataWithErrorMessages;
    }

    @Override
    public boolean isSuccess() {
        return this.resultCode == KssoUpgradeManager.ResultCode.SUCCESS;
    }

    @Override
    public boolean isFailure() {
        return this.resultCode == KssoUpgradeManager.ResultCode.FAILURE;
    }

    @Override
    @JsonMapping.JsonProperty("resultCode")
    public KssoUpgradeManager.ResultCode getResultCode() {
        return this.resultCode;
    }

    @Override
    @JsonMapping.JsonProperty("message")
    public String getMessage() {
        return this.message;
    }

    @Override
    @JsonMapping.JsonProperty("configPageUrl")
    public String getConfigPageUrl() {
        return this.configPageUrl;
    }

    @Override
    @JsonMapping.JsonProperty("configPageName")
    public String getConfigPageName() {
        return this.configPageName;
    }

    @JsonMapping.JsonProperty("oldConfigurationKey")
    public KerbConfManager.KEYS getOldConfigurationKey() {
        return this.oldConfigurationKey;
    }

    /**
     * Trims surrounding whitespace on read; a null value stays null under StringUtils.trim.
     */
    @Override
    @JsonMapping.JsonProperty("dataWithErrorMessages")
    public String getDataWithErrorMessages() {
        return StringUtils.trim(this.dataWithErrorMessages);
    }
}
