/*
 * Registers the configuration migration as a SAL plugin upgrade task. The task reports the running
 * plugin's build number, delegates the work to KssoUpgradeManager.doUpgrade and hands the
 * resulting messages back to the framework.
 */
package org.obredor.atlaskerb.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KssoUpgradeTask implements PluginUpgradeTask
{
    private static final Logger log = LoggerFactory.getLogger(KssoUpgradeTask.class);

    private final KssoUpgradeManager kssoUpgradeManager;

    @Inject
    public KssoUpgradeTask(KssoUpgradeManager kssoUpgradeManager)
    {
        this.kssoUpgradeManager = kssoUpgradeManager;
    }

    @Override
    public int getBuildNumber()
    {
        // SAL runs the task when this number exceeds the stored build number; when the running
        // version is unknown, the empty version's build number is used.
        return KerbConfManager.getRunningKssoVersion().map(Version::buildNumber).getOrElse(Version.empty().buildNumber());
    }

    @Override
    public String getShortDescription()
    {
        return "Upgrade routine for Obredor SSO Enterprise";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception
    {
        log.info("Running Obredor SSO Enterprise upgrade task...");

        // Each UpgradeMessage is cast to SAL's Message, so any element that is not a Message makes
        // this throw ClassCastException.
        return kssoUpgradeManager.doUpgrade().map(Message.class::cast).toJavaList();
    }

    @Override
    public String getPluginKey()
    {
        return PluginKey.getPluginKey();
    }
}
