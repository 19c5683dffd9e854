/*
 * Immutable entry of a user's groups attribute: the group's id, an optional display name and
 * whether the membership is direct or through a nested group, direct unless given. The resource is
 * always groups and the type string comes from the enum. Equality and hashing compare id, display
 * and membership type.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import java.util.Objects;

/**
 * A group the user belongs to, from the user's "groups" attribute.
 */
public class ScimUserGroup implements ScimMembership {
  private final String value;
  private final String display;
  private final Type type;

  public ScimUserGroup(String value, String display) {
    this(value, display, Type.DIRECT);
  }

  public ScimUserGroup(String value, String display, Type type) {
    this.value = Objects.requireNonNull(value);
    // Display may be null and stays null; only value and type are required and rejected when null.
    this.display = display;
    this.type = Objects.requireNonNull(type);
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
   * "direct" or "indirect" (RFC 7643 section 4.1.2).
   */
  @Override
  public String getType() {
    return type.typeString;
  }

  @Override
  public ScimResource getResource() {
    return ScimResource.GROUPS;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ScimUserGroup that = (ScimUserGroup) o;
    // Two entries for the same group that differ only in direct versus indirect are not equal, so
    // a set can hold both.
    return value.equals(that.value) && Objects.equals(display, that.display) && type == that.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, display, type);
  }

  @Override
  public String toString() {
    return "ScimUserGroup{value='" + value + "', display='" + display + "', type=" + type + '}';
  }

  /**
   * Whether the membership is direct or comes through a nested group.
   */
  public enum Type {
    DIRECT("direct"),
    INDIRECT("indirect");

    private final String typeString;

    Type(String typeString) {
      this.typeString = typeString;
    }

    /**
     * @throws IllegalArgumentException for any value other than "direct" or "indirect"
     */
    public static Type fromTypeString(String value) {
      // Matching ignores case, so "Direct" and "INDIRECT" both parse; a null value matches neither
      // constant and falls through to the exception.
      for (Type type : values()) {
        if (type.typeString.equalsIgnoreCase(value)) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown membership type: " + value);
    }
  }
}
