package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.util.Objects;

/**
 * The attributes of the enterprise user extension that are kept: the manager's id.
 */
public class ScimUserEnterpriseAttrs {
  /**
   * Shared empty instance that none() hands out each time.
   */
  private static final ScimUserEnterpriseAttrs NONE = new ScimUserEnterpriseAttrs(Option.none());

  private final Option<String> managerId;

  public ScimUserEnterpriseAttrs(Option<String> managerId) {
    this.managerId = Objects.requireNonNull(managerId);
  }

  public static ScimUserEnterpriseAttrs none() {
    return NONE;
  }

  /**
   * True when any extension attribute is present.
   */
  public boolean isDefined() {
    // The manager id is the only attribute kept, so this is true exactly when a manager id is
    // present.
    return managerId.isDefined();
  }

  public Option<String> getManagerId() {
    return managerId;
  }

  @Override
  public String toString() {
    return "ScimUserEnterpriseAttrs{managerId=" + managerId + '}';
  }
}
