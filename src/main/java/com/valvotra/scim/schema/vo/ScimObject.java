package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.control.Option;

import java.time.Instant;
import java.util.Objects;

/**
 * Base of the SCIM resources; holds the common attributes.
 */
public abstract class ScimObject {

  protected final ScimCommonAttr commonAttr;

  protected ScimObject(ScimCommonAttr commonAttr) {
    // Must not be null, since every getter here reads through it.
    this.commonAttr = Objects.requireNonNull(commonAttr);
  }

  public String getId() {
    return commonAttr.getId();
  }

  public Option<String> getExternalId() {
    return commonAttr.getExternalId();
  }

  public Instant getCreated() {
    return commonAttr.getCreated();
  }

  public Instant getLastModified() {
    return commonAttr.getLastModified();
  }

  public abstract ScimResource getResourceType();

  /**
   * Weak entity tag (RFC 7232) that changes whenever the resource is modified, for example
   * W/"1700000000000".
   */
  public String weakEtag() {
    // The tag depends only on lastModified in milliseconds, so two changes within one millisecond
    // give the same tag.
    return "W/\"" + getLastModified().toEpochMilli() + "\"";
  }
}
