/*
 * Renders SCIM 2.0 error bodies as a single object carrying the Error message schema, the status
 * as a string, a detail text and, when known, a scimType. The headers are shared with the V2
 * response marshaller.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;

public class ScimErrorMarshallerV2 extends AbstractErrorMarshaller implements ScimErrorMarshaller {


  @Override
  HashMap<String, List<String>> responseHeaders() {
    return ScimResponseMarshallerV2.RESPONSE_HEADERS;
  }

  @Override
  JSONObject errorJson(ScimResponseCode code, Option<ScimErrorType> scimType, String detail) {
    String status = code.stringValue();
    JSONObject json =
        new JSONObject().put("schemas", new JSONArray()
            .put("urn:ietf:params:scim:api:messages:2.0:Error"))
            .put("status", status)
            .put("detail", detail);
    // scimType is written only when one is given; otherwise the key is absent.
    scimType.peek(t -> json.put("scimType", t.stringValue()));
    return json;
  }

  @Override
  JSONObject errorJson(ScimResponseCode code, Seq<ValidationError> validationErrors) {
    // only the first validation error is reported in a SCIM 2.0 error response
    ValidationError head = validationErrors.head();
    // Because head() is taken first, an empty validationErrors sequence throws before any JSON is
    // built. In this path scimType is always written, taken from the first error's type.
    return
        new JSONObject()
            .put("schemas", new JSONArray()
                .put("urn:ietf:params:scim:api:messages:2.0:Error"))
            .put("status", code.stringValue())
            .put("detail", head.getDescription())
            .put("scimType", head.getErrorType().stringValue());
  }

}
