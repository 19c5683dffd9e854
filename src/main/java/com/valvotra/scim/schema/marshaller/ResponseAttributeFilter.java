package com.valvotra.scim.schema.marshaller;

/**
 * Decides which optional attributes go into a response body.
 */
@FunctionalInterface
public interface ResponseAttributeFilter {
  /**
   * True keeps the attribute in the response body.
   */
  boolean accept(String attributeName);
}
