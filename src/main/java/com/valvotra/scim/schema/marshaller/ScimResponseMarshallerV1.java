/*
 * Supplies SCIM 1.1 responses that differ from the shared base only in their Content-Type header.
 */
package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimRequestContext;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;

/**
 * SCIM 1.1 responses, sent as application/json.
 */
public class ScimResponseMarshallerV1 extends AbstractScimResponseMarshaller {

  /**
   * Built once and shared by every instance. vavr's HashMap is immutable, so returning it from
   * responseHeaders cannot let a caller change it.
   */
  static final HashMap<String, List<String>> BASE_HEADERS =
      HashMap.of(HTTP_CONTENT_TYPE, List.of("application/json;charset=UTF-8"));

  public ScimResponseMarshallerV1(ScimRequestContext ctx) {
    super(ctx);
  }

  @Override
  HashMap<String, List<String>> responseHeaders() {
    return BASE_HEADERS;
  }
}
