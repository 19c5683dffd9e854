/*
 * Immutable entry of a group's member list: the member's id, an optional display name and the
 * resource it points to, which is users unless another resource is given. The type string comes
 * from that resource. Equality and hashing compare all three fields, so the same id with a
 * different display name counts as a different entry.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import java.util.Objects;

/**
 * A member of a group: a user or a nested group.
 */
public class ScimGroupMember implements ScimMembership {
  private final String value;
  private final String display;
  private final ScimResource resource;

  /**
   * A user member.
   */
  public ScimGroupMember(String value, String display) {
    this(value, display, ScimResource.USERS);
  }

  public ScimGroupMember(String value, String display, ScimResource resource) {
    this.value = Objects.requireNonNull(value);
    // Display may be null; equals and hashCode allow for that by going through Objects.equals and
    // Objects.hash.
    this.display = display;
    this.resource = Objects.requireNonNull(resource);
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String getDisplay() {
    return display;
  }

  /**
   * "User" or "Group".
   */
  @Override
  public String getType() {
    return resource.typeString();
  }

  @Override
  public ScimResource getResource() {
    return resource;
  }

  public boolean isGroup() {
    return resource == ScimResource.GROUPS;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ScimGroupMember that = (ScimGroupMember) o;
    return value.equals(that.value) && Objects.equals(display, that.display) && resource == that.resource;
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, display, resource);
  }

  @Override
  public String toString() {
    return "ScimGroupMember{value='" + value + "', display='" + display + "', resource=" + resource + '}';
  }
}
