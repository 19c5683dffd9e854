/*
 * Serves SCIM 1.0 requests by wiring the version 1 validator and error marshaller into the shared
 * service. The user and group operations delegate unchanged to the base class. The discovery
 * endpoints build their JSON here: a fixed service provider configuration, a schema list loaded
 * from two classpath resources, and a fixed list of the two resource types. Each discovery
 * response goes through the marshaller chosen for the request context.
 */
package com.valvotra.scim.service;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV1;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.validation.ScimRequestValidatorV1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 *
 * The version 1 SCIM services.
 *
 * Most operations delegate to the shared implementations;
 * patching is not supported.
 *
 */
public class ScimServiceV1 extends AbstractScimService {

    public ScimServiceV1() {
        // These two objects decide how the inherited operations validate requests and format
        // errors.
        super(new ScimRequestValidatorV1(), new ScimErrorMarshallerV1());
    }


    @Override
    public ScimResponse getUsers(ScimRequestContext ctx) {
        // Plain delegation; the behaviour is entirely that of AbstractScimService.
        return super.getUsers(ctx);
    }


    @Override
    public ScimResponse getGroups(ScimRequestContext ctx) {
        return super.getGroups(ctx);
    }

    @Override
    public ScimResponse getGroupById(ScimRequestContext ctx) {
        return super.getGroupById(ctx);
    }

    @Override
    public ScimResponse getUserById(ScimRequestContext ctx) {
        return super.getUserById(ctx);
    }

    @Override
    public ScimResponse createUser(ScimRequestContext ctx) {
        return super.createUser(ctx);
    }

    @Override
    public ScimResponse createGroup(ScimRequestContext ctx) {
        return super.createGroup(ctx);
    }

    @Override
    public ScimResponse replaceGroup(ScimRequestContext ctx) {
        return super.replaceGroup(ctx);
    }

    @Override
    public ScimResponse replaceUser(ScimRequestContext ctx) {
        return super.replaceUser(ctx);
    }

    public ScimResponse patchUser(ScimRequestContext ctx) {
        // PATCH is not offered in version 1, and calling this throws UnsupportedOperationException
        // rather than returning a SCIM error, matching the configuration below that reports patch
        // as unsupported.
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public ScimResponse deleteUser(ScimRequestContext ctx) {
        return super.deleteUser(ctx);
    }

    @Override
    public ScimResponse deleteGroup(ScimRequestContext ctx) {
        return super.deleteGroup(ctx);
    }

    public ScimResponse getServiceProviderConfigs(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        // The configuration is rebuilt on each call and uses the context only to pick the
        // marshaller. Patch, bulk, sort, etag, password change and XML are reported unsupported,
        // with zero bulk limits, and filtering is reported supported with maxResults -1; the OAuth
        // bearer token is the only scheme listed and is marked primary.
        JSONObject config = new JSONObject()
                .put("schemas", new JSONArray().put("urn:scim:schemas:core:1.0"))
                .put("documentationUrl", "https://docs.example/wiki/")
                .put("patch", new JSONObject().put("supported", false))
                .put("bulk", new JSONObject()
                        .put("supported", false)
                        .put("maxOperations", 0)
                        .put("maxPayloadSize", 0)
                )
                .put("filter", new JSONObject()
                        .put("supported", true)
                        .put("maxResults", -1)
                )
                .put("changePassword", new JSONObject().put("supported", false))
                .put("sort", new JSONObject().put("supported", false))
                .put("etag", new JSONObject().put("supported", false))
                .put("xmlDataFormat", new JSONObject().put("supported", false))
                .put("authenticationSchemes", new JSONArray()
                        .put(new JSONObject()
                                .put("type", "bearertoken")
                                .put("name", "OAuth Bearer Token")
                                .put("description", "Authentication Scheme using the OAuth Bearer Token Standard")
                                .put("primary", true)
                        )
                );

        return marshaller.jsonResponse(config);
    }


    public ScimResponse getSchemas(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        try {
            // The nested try-with-resources closes both streams, the groups stream first, whether
            // building the response succeeds or throws.
            try(InputStream usersInputstream = getClass().getResourceAsStream("/schemas/schema-users-v1.json")) {
                try(InputStream groupsInputstream = getClass().getResourceAsStream("/schemas/schema-groups-v1.json")) {

                    // Each resource is read whole as UTF-8 text and parsed into a JSON object that
                    // goes into the response unchanged.
                    JSONObject userSchema = new JSONObject(IOUtils.toString(usersInputstream, StandardCharsets.UTF_8.displayName()));
                    JSONObject groupSchema = new JSONObject(IOUtils.toString(groupsInputstream, StandardCharsets.UTF_8.displayName()));

                    // totalResults is fixed at 2 to match the two schemas placed in Resources, so
                    // adding a schema means updating both.
                    JSONObject schemas = new JSONObject()
                            .put("schemas", new JSONArray()
                                    .put("urn:scim:schemas:core:1.0")
                                    .put("urn:scim:schemas:core:1.0:ListResponse"))
                            .put("totalResults", 2)
                            .put("Resources", new JSONArray()
                                    .put(userSchema)
                                    .put(groupSchema));

                    return marshaller.jsonResponse(schemas);
                }
            }
        } catch (IOException e) {
            // A read failure on a bundled file becomes an unchecked exception, so the caller gets
            // no SCIM error response.
            throw new RuntimeException("Couldn't read internal schema file", e);
        }
    }


    public ScimResponse getResourceTypes(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        // As in getSchemas, totalResults 2 must track the number of entries in Resources; both
        // resource types share the core 1.0 schema URN.
        JSONObject resourceTypes = new JSONObject()
                .put("schemas", new JSONArray().put("urn:scim:schemas:core:1.0"))
                .put("totalResults", 2)
                .put("Resources", new JSONArray()
                        .put(new JSONObject()
                                .put("schema", "urn:scim:schemas:core:1.0")
                                .put("name", "User")
                                .put("endpoint", "/Users")
                        )
                        .put(new JSONObject()
                                .put("schema", "urn:scim:schemas:core:1.0")
                                .put("name", "Group")
                                .put("endpoint", "/Groups")
                        )
                );


        return marshaller.jsonResponse(resourceTypes);
    }


}
