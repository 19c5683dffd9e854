/*
 * Fixed snapshot of one managed group checked for one user: whether the IdP sent its name, whether
 * the host application has it, and whether the user is already a member. GroupEvaluation compares
 * the two membership flags to decide adds and removes.
 */
package org.obredor.atlaskerb.identityproviders;

public class GroupResult {
    private final String name;
    private final boolean idpGroupMember;
    private final boolean existingGroup;
    private final boolean userInGroup;

    /**
     * Flags are computed once by ResponseEvaluator.evaluateGroups, so later membership changes are
     * not reflected.
     */
    public GroupResult(String name, boolean idpGroupMember, boolean existingGroup, boolean userInGroup) {
        this.name = name;
        this.idpGroupMember = idpGroupMember;
        this.existingGroup = existingGroup;
        this.userInGroup = userInGroup;
    }

    public String getName() {
        return name;
    }

    public boolean isIdpGroupMember() {
        return idpGroupMember;
    }

    public boolean isExistingGroup() {
        return existingGroup;
    }

    public boolean isUserInGroup() {
        return userInGroup;
    }

    @Override
    public String toString() {
        return "GroupResult{" +
                "name='" + name + '\'' +
                ", idpGroupMember=" + idpGroupMember +
                ", existingGroup=" + existingGroup +
                ", userInGroup=" + userInGroup +
                '}';
    }
}
