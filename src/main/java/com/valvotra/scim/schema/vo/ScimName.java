/*
 * Immutable name value where only the formatted form is mandatory; the family and given names may
 * be null and are exposed as Option, so callers must handle their absence.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.util.Objects;

/**
 * A person's name; "formatted" is the full name formatted for display.
 */
public class ScimName {

  private final String formatted;
  private final String familyName;
  private final String givenName;


  public ScimName(String formatted) {
    this(formatted, null, null);
  }

  public ScimName(String formatted, String familyName, String givenName) {
    // A null formatted name fails here with NullPointerException, which lets equals call
    // formatted.equals without a null check.
    this.formatted = Objects.requireNonNull(formatted);
    this.familyName = familyName;
    this.givenName = givenName;
  }

  public String getFormatted() {
    return formatted;
  }

  public Option<String> getFamilyName() {
    return Option.of(familyName);
  }

  public Option<String> getGivenName() {
    return Option.of(givenName);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ScimName scimName = (ScimName) o;
    // Two names are equal only when all three parts match, with absent parts counting as equal to
    // each other.
    return formatted.equals(scimName.formatted) &&
        Objects.equals(familyName, scimName.familyName) &&
        Objects.equals(givenName, scimName.givenName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(formatted, familyName, givenName);
  }

  @Override
  public String toString() {
    return "ScimName{" +
        "formatted='" + formatted + '\'' +
        ", familyName='" + familyName + '\'' +
        ", givenName='" + givenName + '\'' +
        '}';
  }
}
