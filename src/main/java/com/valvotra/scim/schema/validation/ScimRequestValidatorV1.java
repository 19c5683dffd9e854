package com.valvotra.scim.schema.validation;

import com.valvotra.scim.ScimVersion;

/**
 * SCIM 1.1 request validation: the shared rules with the 1.0 core schema URN.
 */
public class ScimRequestValidatorV1 extends AbstractRequestValidator implements ScimRequestValidator {

    public ScimRequestValidatorV1() {
        // The version selects the core schema URN that the shared rules expect.
        super(ScimVersion.V1_1);
    }
}
