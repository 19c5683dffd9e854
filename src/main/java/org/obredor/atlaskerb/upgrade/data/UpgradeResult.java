/*
 * Common read-only view of an upgrade step's outcome, so entry-level and active-objects results
 * can be handled alike.
 */
package org.obredor.atlaskerb.upgrade.data;

import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

public interface UpgradeResult {
    boolean isSuccess();
    boolean isFailure();

    KssoUpgradeManager.ResultCode getResultCode();
    String getMessage();
    String getConfigPageUrl();
    String getConfigPageName();
    String getDataWithErrorMessages();
}
