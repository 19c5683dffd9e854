/*
 * Wraps an upgrade outcome as a SAL Message whose key is the text with the result code in front,
 * and can also carry the UpgradeResult items behind it. Both constructors format the text the same
 * way; the two-argument one stores an empty list.
 */
package org.obredor.atlaskerb.upgrade.data;

import com.atlassian.sal.api.message.Message;

import io.vavr.collection.List;

import java.io.Serializable;

import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

public class UpgradeMessage implements Message {
    private final KssoUpgradeManager.ResultCode resultCode;
    private final String message;
    private final List<? extends UpgradeResult> upgradeResults;

    public UpgradeMessage(KssoUpgradeManager.ResultCode resultCode, String message) {
        this.resultCode = resultCode;
        // resultCode.name() needs a non-null code; for example, SUCCESS with "Done" gives
        // "[SUCCESS] Done".
        this.message = String.format("[%s] %s", resultCode.name(), message);
        this.upgradeResults = List.empty();
    }

    public UpgradeMessage(KssoUpgradeManager.ResultCode resultCode, String message, List<? extends UpgradeResult> upgradeResults) {
        this.resultCode = resultCode;
        this.message = String.format("[%s] %s", resultCode.name(), message);
        this.upgradeResults = upgradeResults;
    }

    @Override
    public String getKey() {
        return this.message;
    }

    /**
     * No arguments, so the key is the whole text with nothing to substitute.
     */
    @Override
    public Serializable[] getArguments() {
        return new Serializable[0];
    }

    public boolean isSuccess() {
        return this.resultCode == KssoUpgradeManager.ResultCode.SUCCESS;
    }

    public boolean isFailure() {
        return this.resultCode == KssoUpgradeManager.ResultCode.FAILURE;
    }

    public KssoUpgradeManager.ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Returns the prefixed text, the same value as getKey.
     */
    public String getMessage() {
        return message;
    }

    public List<? extends UpgradeResult> getUpgradeResults() {
        return upgradeResults;
    }
}
