/*
 * Renders SCIM 1.0 error bodies as an "Errors" array of objects, each carrying a description and a
 * code. The code is the response code's intValue turned into a string, and the headers are the V1
 * response marshaller's base headers.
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

public class ScimErrorMarshallerV1 extends AbstractErrorMarshaller {



  @Override
  HashMap<String, List<String>> responseHeaders() {
    return ScimResponseMarshallerV1.BASE_HEADERS;
  }

  @Override
  JSONObject errorJson(ScimResponseCode code, Option<ScimErrorType> scimType, String detail) {
    return new JSONObject().put(
        "Errors",
        new JSONArray().put(
            new JSONObject()
                .put("description", detail)
                .put("code", String.valueOf(code.intValue()))
        )
    );
  }

  /**
   * Each validation error becomes its own entry and every entry shares the same code: two errors
   * with a code whose intValue is 400 give two objects, both with code "400". An empty sequence
   * gives an empty Errors array.
   */
  @Override
  JSONObject errorJson(ScimResponseCode code, Seq<ValidationError> validationErrors) {
    return new JSONObject()
        .put("Errors",
            validationErrors
                .map(ve -> new JSONObject()
                    .put("description", ve.getDescription())
                    .put("code", String.valueOf(code.intValue()))
                )
                .foldLeft(new JSONArray(), JSONArray::put));
  }

}
