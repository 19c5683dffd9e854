/*
 * Turns three kinds of failure into ScimResponse objects: a status with a message, a sequence of
 * validation errors, and an SpiError. Every response carries the headers from responseHeaders(),
 * and the status code is also passed to errorJson so the body can repeat it.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;

/**
 * Base of the versioned error marshallers; subclasses supply the headers and the body shape.
 */
public abstract class AbstractErrorMarshaller implements ScimErrorMarshaller {

  abstract HashMap<String, List<String>> responseHeaders();

  abstract JSONObject errorJson(ScimResponseCode code, Option<ScimErrorType> scimType, String detail);

  abstract JSONObject errorJson(ScimResponseCode code, Seq<ValidationError> validationErrors);

  @Override
  public ScimResponse errorResponse(ScimResponseCode code, String detail) {
    // A plain detail message has no scimType, so none is passed.
    return new ScimResponse(code, errorJson(code, Option.none(), detail), responseHeaders());
  }

  @Override
  public ScimResponse errorResponse(ScimResponseCode code, Seq<ValidationError> validationErrors) {
    return new ScimResponse(code, errorJson(code, validationErrors), responseHeaders());
  }

  @Override
  public ScimResponse errorResponse(SpiError spiError) {
    ScimResponseCode code = spiError.getResponseCode();
    // The SpiError supplies the status, the optional scimType and the description, which feed the
    // same errorJson overload used for plain messages.
    return new ScimResponse(code, errorJson(code, spiError.getScimType(), spiError.getDescription()), responseHeaders());
  }
}
