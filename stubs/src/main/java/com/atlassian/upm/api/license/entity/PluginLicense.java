// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    /** The reason the licence is not valid; none when it is valid. */
    Option<LicenseError> getError();

    boolean isActive();

    boolean isAutoRenewal();

    boolean isEmbeddedWithinHostLicense();

    boolean isEnterprise();

    boolean isEvaluation();

    boolean isMaintenanceExpired();

    boolean isSubscription();

    boolean isUnlimitedEdition();

    boolean isUnlimitedNumberOfUsers();

    Organization getOrganization();

    Option<Organization> getPartner();

    Option<Integer> getMaximumNumberOfUsers();
}
