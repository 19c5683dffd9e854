/*
 * Reads the IP restriction settings once and builds three filters from them: global, REST and API
 * token. Each section has a restriction type, which defaults to UNRESTRICTED when the setting is
 * absent, plus blocked and unblocked lists parsed from newline-separated text. The REST filter is
 * an InheritingFilter that receives the global filter. The global and API token filters take no
 * parent. The final fields are assigned only in this constructor, so later settings changes are
 * not reflected in an existing instance.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import io.vavr.control.Option;

import org.obredor.atlaskerb.utils.ListParseUtils;

public class IpRestrictionConfig {

    private final String[] customDisabledUserAgents;

    private final KerbConfManager.IpRestrictionType globalRestrictionType;
    private String[] oldGlobalIpBlockedlist;
    private String[] oldGlobalIpUnblockedlist;
    private final String[] globalIpBlockedlist;
    private final String[] globalIpUnblockedlist;
    private final IpRestrictionFilter globalFilter;

    private final KerbConfManager.IpRestrictionType restRestrictionType;
    private String[] oldRestIpBlockedlist;
    private String[] oldRestIpUnblockedlist;
    private final String[] restIpBlockedlist;
    private final String[] restIpUnblockedlist;
    private final IpRestrictionFilter restFilter;

    private final KerbConfManager.IpRestrictionType apiTokenRestrictionType;
    private String[] oldApiTokenIpBlockedList;
    private String[] oldApiTokenIpUnblockedList;
    private final String[] apiTokenIpBlockedList;
    private final String[] apiTokenIpUnblockedList;
    private final IpRestrictionFilter apiTokenFilter;

    /**
     * Each setting is cast to String, so every key must hold a String or be absent, or a
     * ClassCastException ends construction.
     */
    public IpRestrictionConfig(PluginSettings settings) {
        customDisabledUserAgents = ListParseUtils.parseArrayFromNewlines(
                (String) settings.get(KerbConfManager.KEYS.CUSTOM_DISABLED_USER_AGENTS.key));

        // Option.of turns a missing setting into None, which yields UNRESTRICTED. A present value
        // goes through getValueByNameOrAlias, and the default is not applied to it.
        globalRestrictionType = Option.of((String) settings.get(KerbConfManager.KEYS.GLOBAL_IP_RESTRICTION_TYPE.key))
                .map(KerbConfManager.IpRestrictionType::getValueByNameOrAlias)
                .getOrElse(KerbConfManager.IpRestrictionType.UNRESTRICTED);

        globalIpBlockedlist = ListParseUtils.parseArrayFromNewlines(
                (String) settings.get(KerbConfManager.KEYS.GLOBAL_v5_IP_BLOCKEDLIST.key));

        globalIpUnblockedlist = ListParseUtils.parseArrayFromNewlines(
                (String) settings.get(KerbConfManager.KEYS.GLOBAL_v5_IP_UNBLOCKEDLIST.key));

        // The unblocked list is passed before the blocked list, the reverse of the order in which
        // the two are read above.
        globalFilter = new IpRestrictionFilter(
                globalIpUnblockedlist,
                globalIpBlockedlist,
                globalRestrictionType);

        restRestrictionType = Option.of((String) settings.get(KerbConfManager.KEYS.REST_IP_RESTRICTION_TYPE.key))
                .map(KerbConfManager.IpRestrictionType::getValueByNameOrAlias)
                .getOrElse(KerbConfManager.IpRestrictionType.UNRESTRICTED);

        restIpBlockedlist = ListParseUtils.parseArrayFromNewlines(
                (String) settings.get(KerbConfManager.KEYS.REST_v5_IP_BLOCKEDLIST.key));

        restIpUnblockedlist = ListParseUtils.parseArrayFromNewlines(
                (String) settings.get(KerbConfManager.KEYS.REST_v5_IP_UNBLOCKEDLIST.key));

        // Only the REST filter gets the global filter as parent. How its own lists combine with
        // the parent's is decided inside InheritingFilter.
        restFilter = new IpRestrictionFilter.InheritingFilter(
                restIpUnblockedlist,
                restIpBlockedlist,
                restRestrictionType,
                globalFilter);

        apiTokenRestrictionType = Option.of((String) settings.get(KerbConfManager.KEYS.API_TOKEN_IP_RESTRICTION_TYPE.key))
                .map(KerbConfManager.IpRestrictionType::getValueByNameOrAlias)
                .getOrElse(KerbConfManager.IpRestrictionType.UNRESTRICTED);

        apiTokenIpBlockedList = ListParseUtils.parseArrayFromNewlines(
                (String) settings.get(KerbConfManager.KEYS.API_TOKEN_v5_IP_BLOCKEDLIST.key));

        apiTokenIpUnblockedList = ListParseUtils.parseArrayFromNewlines(
                (String) settings.get(KerbConfManager.KEYS.API_TOKEN_v5_IP_UNBLOCKEDLIST.key));

        // Unlike REST, the API token filter is built from its own settings alone, with no link to
        // the global filter.
        apiTokenFilter = new IpRestrictionFilter(
                apiTokenIpUnblockedList,
                apiTokenIpBlockedList,
                apiTokenRestrictionType);
    }

    /**
     * The getters return the stored arrays and filters themselves, not copies.
     */
    public String[] getCustomDisabledUserAgents() {
        return customDisabledUserAgents;
    }

    public IpRestrictionFilter globalIpFilter() {
        return globalFilter;
    }

    public String[] getGlobalIpBlockedList() {
        return globalIpBlockedlist;
    }

    public String[] getGlobalIpUnblockedList() {
        return globalIpUnblockedlist;
    }

    public KerbConfManager.IpRestrictionType getGlobalRestrictionType() {
        return globalRestrictionType;
    }

    public IpRestrictionFilter restIpFilter() {
        return restFilter;
    }

    public KerbConfManager.IpRestrictionType getRestRestrictionType() {
        return restRestrictionType;
    }

    public String[] getRestIpBlockedList() {
        return restIpBlockedlist;
    }

    public String[] getRestIpUnblockedList() {
        return restIpUnblockedlist;
    }

    public KerbConfManager.IpRestrictionType getApiTokenRestrictionType() {
        return apiTokenRestrictionType;
    }

    public String[] getApiTokenIpBlockedList() {
        return apiTokenIpBlockedList;
    }

    public String[] getApiTokenIpUnblockedList() {
        return apiTokenIpUnblockedList;
    }

    public IpRestrictionFilter getApiTokenFilter() {
        return apiTokenFilter;
    }
}
