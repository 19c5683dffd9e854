package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.Seq;

/**
 * Builds SCIM error responses in the body shape of one SCIM version.
 */
public interface ScimErrorMarshaller {

  ScimResponse errorResponse(ScimResponseCode code, String detail);

  /**
   * All the given validation errors go into one response.
   */
  ScimResponse errorResponse(ScimResponseCode code, Seq<ValidationError> validationErrors);

  /**
   * The status, scimType and detail come from the SPI error.
   */
  ScimResponse errorResponse(SpiError spiError);
}
