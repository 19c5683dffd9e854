/*
 * Holds the fixed outcome of an upgrade step as a result code, a message and a config page name,
 * exposed through the UpgradeResult interface.
 */
package org.obredor.atlaskerb.upgrade.data;

import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

public class UpgradeActiveObjectsResult implements UpgradeResult {
    private final KssoUpgradeManager.ResultCode resultCode;
    private final String message;
    private final String configPageName;

    public UpgradeActiveObjectsResult(KssoUpgradeManager.ResultCode resultCode, String message, String configPageName) {
        this.resultCode = resultCode;
        this.message = message;
        this.configPageName = configPageName;
    }

    /**
     * Compares the code by identity; a null or any other code makes both isSuccess and isFailure
     * false.
     */
    @Override
    public boolean isSuccess() {
        return this.resultCode == KssoUpgradeManager.ResultCode.SUCCESS;
    }

    @Override
    public KssoUpgradeManager.ResultCode getResultCode() {
        return this.resultCode;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Always null, since this result type stores no config page URL, so callers must cope with a
     * missing link.
     */
    @Override
    public String getConfigPageUrl() {
        return null;
    }

    @Override
    public boolean isFailure() {
        return this.resultCode == KssoUpgradeManager.ResultCode.FAILURE;
    }

    @Override
    public String getConfigPageName() {
        return this.configPageName;
    }

    /**
     * Always null, as this type keeps no error data.
     */
    @Override
    public String getDataWithErrorMessages() {
        return null;
    }
}
