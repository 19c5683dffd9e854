/*
 * Immutable SCIM user resource built on the common attributes passed to ScimObject. userName and
 * groups must be present, while email, name and enterprise attributes may be null and are returned
 * as stored. It reports its resource type as USERS and can turn itself into a group-member
 * reference.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.collection.List;

import java.util.Objects;

public class ScimUser extends ScimObject {

  private final String userName;
  private final String email;
  private final boolean active;
  private final List<ScimUserGroup> groups;
  private final ScimUserEnterpriseAttrs enterpriseAttr;
  private final ScimName name;


  public ScimUser(
                  ScimCommonAttr commonAttr, ScimName name, String userName, String email,
                  boolean active, ScimUserEnterpriseAttrs enterpriseAttrs,
                  List<ScimUserGroup> groups) {
    super(commonAttr);
    // Only userName and groups are null-checked; a null in either throws NullPointerException at
    // construction.
    this.userName = Objects.requireNonNull(userName);
    this.groups = Objects.requireNonNull(groups);
    this.email = email;
    this.name = name;
    this.active = active;
    this.enterpriseAttr = enterpriseAttrs;
  }


  public String getUserName() {
    return userName;
  }

  public String getEmail() {
    return email;
  }

  public ScimName getName() {
    return name;
  }

  public List<ScimUserGroup> getGroups() {
    return groups;
  }

  public boolean isActive() {
    return active;
  }

  public ScimUserEnterpriseAttrs getEnterpriseAttr() {
    return enterpriseAttr;
  }


  public ScimGroupMember toScimGroupMember() {
    // The member reference pairs the id from the common attributes with the userName.
    return new ScimGroupMember(commonAttr.getId(), userName);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ScimUser scimUser = (ScimUser) o;
    // Equality and hash cover the common attributes, userName, email, name and active; groups and
    // enterprise attributes are not compared, so users that differ only there are equal.
    return commonAttr.equals(scimUser.commonAttr) &&
        userName.equals(scimUser.userName) &&
        Objects.equals(email, scimUser.email) &&
        Objects.equals(name, scimUser.name) &&
        active == scimUser.active;
  }

  @Override
  public int hashCode() {
    return Objects.hash(commonAttr, userName, email, name, active);
  }

  @Override
  public ScimResource getResourceType() {
    return ScimResource.USERS;
  }

  @Override
  public String toString() {
    return "ScimUser{" +
        "userName='" + userName + '\'' +
        ", email='" + email + '\'' +
        ", name='" + name + '\'' +
        ", active='" + active + '\'' +
        ", groups=" + groups +
        ", scimCommon=" + commonAttr +
        '}';
  }
}
