/*
 * Decides whether a remote address may connect, using an unblocked list, a blocked list and a
 * restriction mode; the nested subclass lets a filter with no restriction of its own defer to a
 * parent filter, so filters can form a chain.
 */
package org.obredor.atlaskerb;

import org.obredor.atlaskerb.utils.InternetAddressUtils;

public class IpRestrictionFilter {

    private final String[] unblockedlist;
    private final String[] blockedlist;
    final KerbConfManager.IpRestrictionType restrictionType;


    IpRestrictionFilter(String[] unblockedlist, String[] blockedlist, KerbConfManager.IpRestrictionType restrictionType) {
        this.unblockedlist = unblockedlist;
        this.blockedlist = blockedlist;
        this.restrictionType = restrictionType;
    }

    public boolean isRemoteAddressEnabled(String remoteAddr) {
        if(restrictionType==KerbConfManager.IpRestrictionType.UNRESTRICTED) {
            return true;
        }
        boolean unblocked = InternetAddressUtils.isAddressPermissionMatch(remoteAddr, unblockedlist);
        boolean blocked = InternetAddressUtils.isAddressPermissionMatch(remoteAddr, blockedlist);

        if(restrictionType==KerbConfManager.IpRestrictionType.BLOCKEDLIST) {
            // In blocked-list mode an address passes unless it is blocked, and a match on the
            // unblocked list overrides the block, so an address on both lists passes.
            return !blocked || unblocked;
        } else if(restrictionType==KerbConfManager.IpRestrictionType.UNBLOCKEDLIST) {
            // In unblocked-list mode the address must match the unblocked list and not the blocked
            // list, so an address on both lists is refused.
            return unblocked && !blocked;
        } else {
            // Can only happen because of programming errors
            return true;
        }
    }

    public static class InheritingFilter extends IpRestrictionFilter {

        private final IpRestrictionFilter parentFilter;

        public InheritingFilter(String[] unblockedlist, String[] blockedlist, KerbConfManager.IpRestrictionType restrictionType, IpRestrictionFilter parentFilter) {
            super(unblockedlist, blockedlist, restrictionType);
            this.parentFilter = parentFilter;
        }

        @Override
        public boolean isRemoteAddressEnabled(String remoteAddr) {
            // Here UNRESTRICTED means inherit rather than allow all: the decision goes to the
            // parent, which may itself inherit.
            if (restrictionType == KerbConfManager.IpRestrictionType.UNRESTRICTED) {
                return parentFilter.isRemoteAddressEnabled(remoteAddr);
            }
            return super.isRemoteAddressEnabled(remoteAddr);
        }
    }
}
