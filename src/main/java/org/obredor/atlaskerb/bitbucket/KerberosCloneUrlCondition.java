/*
 * Decides whether a Kerberos clone-URL web item is shown. Nothing is shown while Kerberos SCM URLs
 * are disabled. Otherwise an item with no priority parameter is always shown, while one with a
 * priority parameter shows only when "high" matches Kerberos being the default, or "low" matches
 * it not being the default. init must run first, because shouldDisplay reads the priority that
 * init stores.
 */
package org.obredor.atlaskerb.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;

@Scanned
public class KerberosCloneUrlCondition implements Condition {
    private final KerbConfManager kerbConfManager;
    private String priority;

    @Inject
    public KerberosCloneUrlCondition(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    public void init(Map<String, String> map) {
        this.priority = map.get("priority");
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        if (!kerbConfManager.isBitbucketKerberosScmUrlsEnabled())
            return false;

        if (priority == null)
            return true;

        boolean isDefault = kerbConfManager.isBitbucketKerberosScmUrlsDefault();
        if (isDefault) {
            return "high".equals(priority);
        } else {
            return "low".equals(priority);
        }
    }
}
