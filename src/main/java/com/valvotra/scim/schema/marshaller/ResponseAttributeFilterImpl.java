package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimQueryParams;

import io.vavr.collection.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Applies the "attributes" and "excludedAttributes" query parameters (RFC 7644 section 3.9).
 * Names are compared case-insensitively; a core schema URN prefix is ignored, and naming a
 * sub-attribute ("name.givenName") or an extension attribute ("urn:...:User:manager") keeps its
 * parent.
 */
public class ResponseAttributeFilterImpl implements ResponseAttributeFilter {
  /**
   * These are lower case because names are lower-cased before the prefix check.
   */
  private static final List<String> CORE_PREFIXES = List.of(
      "urn:ietf:params:scim:schemas:core:2.0:user:",
      "urn:ietf:params:scim:schemas:core:2.0:group:",
      "urn:scim:schemas:core:1.0:");

  private final List<String> attributes;
  private final List<String> excludedAttributes;

  public ResponseAttributeFilterImpl(ScimQueryParams queryParams) {
    this.attributes = queryParams.attributes().map(ResponseAttributeFilterImpl::normalize);
    this.excludedAttributes = queryParams.excludedAttributes().map(ResponseAttributeFilterImpl::normalize);
  }

  private static String normalize(String name) {
    String lower = StringUtils.lowerCase(name);
    // Strips only the first matching prefix. "urn:ietf:params:scim:schemas:core:2.0:User:userName"
    // becomes "username".
    return CORE_PREFIXES.find(lower::startsWith).map(p -> lower.substring(p.length())).getOrElse(lower);
  }

  @Override
  public boolean accept(String attributeName) {
    String name = StringUtils.lowerCase(attributeName);
    // attributes wins: when it is given, excludedAttributes is ignored.
    if (!attributes.isEmpty()) {
      // A request for "name.givenName" keeps "name", and a request for an extension attribute
      // keeps its URN.
      return attributes.exists(a -> a.equals(name) || a.startsWith(name + ".") || a.startsWith(name + ":"));
    }
    return !excludedAttributes.contains(name);
  }
}
