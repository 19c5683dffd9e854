/*
 * Holds the four attributes every resource shares and gives them value equality, so two instances
 * with the same id, externalId, created and lastModified are equal and hash alike.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.time.Instant;
import java.util.Objects;

/**
 * Attributes every SCIM resource has: id, optional externalId and the meta timestamps.
 */
public class ScimCommonAttr {
  private final String id;
  private final Option<String> externalId;
  private final Instant created;
  private final Instant lastModified;

  public ScimCommonAttr(String id, Option<String> externalId, Instant created, Instant lastModified) {
    // All four fields are required. A missing externalId must be passed as none, not null; a null
    // here throws NullPointerException.
    this.id = Objects.requireNonNull(id);
    this.externalId = Objects.requireNonNull(externalId);
    this.created = Objects.requireNonNull(created);
    this.lastModified = Objects.requireNonNull(lastModified);
  }

  public String getId() {
    return id;
  }

  public Option<String> getExternalId() {
    return externalId;
  }

  public Instant getCreated() {
    return created;
  }

  public Instant getLastModified() {
    return lastModified;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing with getClass means an instance of a subclass is never equal to a ScimCommonAttr,
    // even with the same fields.
    if (o == null || getClass() != o.getClass()) return false;
    ScimCommonAttr that = (ScimCommonAttr) o;
    // All four fields take part, so two snapshots of one resource that differ only in lastModified
    // are unequal.
    return id.equals(that.id) && externalId.equals(that.externalId)
        && created.equals(that.created) && lastModified.equals(that.lastModified);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal objects always hash alike.
    return Objects.hash(id, externalId, created, lastModified);
  }

  @Override
  public String toString() {
    return "ScimCommonAttr{id='" + id + "', externalId=" + externalId + ", created=" + created
        + ", lastModified=" + lastModified + '}';
  }
}
