/*
 * Represents a stored group: the shared common attributes handed to ScimObject, plus a required
 * display name and member list.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.collection.List;

import java.util.Objects;

/**
 * SCIM group resource.
 */
public class ScimGroup extends ScimObject {
  private final String displayName;
  private final List<ScimGroupMember> members;

  public ScimGroup(ScimCommonAttr commonAttr, String displayName, List<ScimGroupMember> members) {
    super(commonAttr);
    // Both are required. A group with no members must be given an empty list, because null throws
    // NullPointerException.
    this.displayName = Objects.requireNonNull(displayName);
    this.members = Objects.requireNonNull(members);
  }

  public String getDisplayName() {
    return displayName;
  }

  public List<ScimGroupMember> getMembers() {
    return members;
  }

  @Override
  public ScimResource getResourceType() {
    // Every instance reports GROUPS as its resource type.
    return ScimResource.GROUPS;
  }

  @Override
  public String toString() {
    // The inherited commonAttr field is printed under the name scimCommon.
    return "ScimGroup{displayName='" + displayName + "', members=" + members + ", scimCommon=" + commonAttr + '}';
  }
}
