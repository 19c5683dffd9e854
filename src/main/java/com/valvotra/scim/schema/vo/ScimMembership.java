package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

/**
 * One entry of a multi-valued membership attribute (a group's "members" or a user's "groups"):
 * the SCIM id of the other side, its display name, its "type" and the resource it points to.
 */
public interface ScimMembership {
  /**
   * The SCIM id of the user or group on the other side.
   */
  String getValue();

  String getDisplay();

  String getType();

  ScimResource getResource();
}
