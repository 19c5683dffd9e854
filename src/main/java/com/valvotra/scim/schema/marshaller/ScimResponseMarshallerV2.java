/*
 * Supplies SCIM 2.0 responses, which differ from the shared base only in their Content-Type
 * header.
 */
package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimRequestContext;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;

/**
 * SCIM 2.0 responses, sent as application/scim+json (RFC 7644 section 8.1).
 */
public class ScimResponseMarshallerV2 extends AbstractScimResponseMarshaller {

  /**
   * One immutable map, shared by all instances and returned for every response. Only the media
   * type differs from the 1.1 marshaller.
   */
  static final HashMap<String, List<String>> RESPONSE_HEADERS =
      HashMap.of(HTTP_CONTENT_TYPE, List.of("application/scim+json;charset=UTF-8"));

  public ScimResponseMarshallerV2(ScimRequestContext ctx) {
    super(ctx);
  }

  @Override
  HashMap<String, List<String>> responseHeaders() {
    return RESPONSE_HEADERS;
  }
}
