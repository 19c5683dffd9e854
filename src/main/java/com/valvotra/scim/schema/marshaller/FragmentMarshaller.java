/*
 * Converts SCIM value objects into JSON fragments, choosing schema URNs and some fields by SCIM
 * version. userJson and groupJson always write schemas, id and meta, and ask the
 * ResponseAttributeFilter about the optional attributes. The nested parts come from emails, name,
 * membershipListJson with membership, and metaJson. jsonListResponse wraps items in a list
 * envelope through a caller-supplied mapper, which lets response marshallers reuse userJson and
 * groupJson for lists. String choices use version.fold, while extra fields depend on a direct
 * comparison with V2_0.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.MetaUrlBuilder;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimMembership;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimObject;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;

import io.vavr.Function1;
import io.vavr.collection.List;

import java.time.format.DateTimeFormatter;

public class FragmentMarshaller {

  private final ScimVersion version;
  private final ResponseAttributeFilter responseAttributeFilter;
  private final MetaUrlBuilder metaUrlBuilder;

  public FragmentMarshaller(
      ScimVersion version,
      ResponseAttributeFilter responseAttributeFilter,
      MetaUrlBuilder metaUrlBuilder
  ) {
    this.version = version;
    this.responseAttributeFilter = responseAttributeFilter;
    this.metaUrlBuilder = metaUrlBuilder;
  }

  public JSONObject userJson(ScimUser user) {
    String primarySchema = version.fold(
        () -> "urn:scim:schemas:core:1.0",
        () -> "urn:ietf:params:scim:schemas:core:2.0:User"
    );
    // The enterprise URN is needed twice: it is listed in schemas and it is the key of the
    // extension object written below.
    String enterpriseSchema = version.fold(
        () -> "urn:scim:schemas:extension:enterprise:1.0",
        () -> "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User"
    );
    // schemas always lists the enterprise URN, even for users without enterprise attributes.
    JSONObject json =
        new JSONObject()
            .put("schemas", new JSONArray()
                .put(primarySchema)
                .put(enterpriseSchema))
            .put("id", user.getId());
    // externalId bypasses the filter and is written whenever the user has one.
    user.getExternalId().peek(externalId -> json.put("externalId", externalId));
    if (responseAttributeFilter.accept("userName")) {
      json.put("userName", user.getUserName());
    }
    if (responseAttributeFilter.accept("emails")) {
      json.put("emails", emails(user.getEmail()));
    }
    if (responseAttributeFilter.accept("name")) {
      json.put("name", name(user.getName()));
    }
    if (responseAttributeFilter.accept("active")) {
      json.put("active", user.isActive());
    }
    if (responseAttributeFilter.accept("groups")) {
      json.put("groups", membershipListJson(user.getGroups()));
    }

    ScimUserEnterpriseAttrs enterpriseAttrs = user.getEnterpriseAttr();
    // The extension object is written only when the attributes are defined, the filter accepts the
    // URN itself as an attribute name, and a manager id is present; otherwise the key is absent.
    // $ref is relative, for example "../<users endpoint>/m1" for manager id m1.
    if (enterpriseAttrs.isDefined() && responseAttributeFilter.accept(enterpriseSchema)) {
      enterpriseAttrs.getManagerId().peek(managerId -> {
        json.put(
            enterpriseSchema,
            new JSONObject()
                .put(
                    "manager",
                    new JSONObject()
                        .put("value", managerId)
                        .put("$ref",
                            String.format("../%s/%s", ScimResource.USERS.endpointValue(version), managerId))
                )
        );
      });
    }
    // meta is written regardless of the attribute filter.
    json.put("meta", metaJson(user));
    return json;
  }

  public <T> JSONObject jsonListResponse(
      List<T> items,
      int startIndex,
      int itemsPerPage,
      int totalResults,
      Function1<T, JSONObject> itemMapper
  ) {
    // Items are mapped, then folded into the Resources array in list order. An empty list gives an
    // empty array, while the counts are written exactly as passed.
    return
        new JSONObject()
            .put("schemas", new JSONArray()
                .put(version.fold(
                    () -> "urn:scim:schemas:core:1.0",
                    () -> "urn:ietf:params:scim:api:messages:2.0:ListResponse"
                )))
            .put("totalResults", totalResults)
            .put("itemsPerPage", itemsPerPage)
            .put("startIndex", startIndex)
            .put("Resources", items
                .map(itemMapper)
                .foldLeft(new JSONArray(), JSONArray::put));
  }

  public JSONArray emails(String email) {
    // The single address is wrapped as a one-element array with primary set to true and type set
    // to work.
    return new JSONArray().put(new JSONObject()
        .put("primary", true)
        .put("value", email)
        .put("type", "work"));
  }

  public JSONObject name(ScimName name) {
    // formatted is always written, while givenName and familyName appear only when present.
    JSONObject json = new JSONObject()
        .put("formatted", name.getFormatted());
    name.getGivenName().peek(givenName -> json.put("givenName", givenName));
    name.getFamilyName().peek(familyName -> json.put("familyName", familyName));
    return json;
  }

  public JSONObject metaJson(ScimObject scimObject) {
    // DateTimeFormatter.format throws if the value lacks the instant fields ISO_INSTANT needs, so
    // created and lastModified must be instant-like.
    DateTimeFormatter dtf = DateTimeFormatter.ISO_INSTANT;
    JSONObject meta = new JSONObject()
        .put("created", dtf.format(scimObject.getCreated()))
        .put("lastModified", dtf.format(scimObject.getLastModified()))
        .put("location", metaUrlBuilder.url(scimObject.getResourceType(), scimObject.getId()))
        .put("version", scimObject.weakEtag());
    // resourceType appears in meta only for SCIM 2.0.
    if (version == ScimVersion.V2_0) {
      meta.put("resourceType", scimObject.getResourceType().typeString());
    }
    return meta;
  }

  public JSONObject groupJson(ScimGroup group) {
    String schema = version.fold(
        () -> "urn:scim:schemas:core:1.0",
        () -> "urn:ietf:params:scim:schemas:core:2.0:Group"
    );
    JSONObject json =
        new JSONObject()
            .put("schemas", new JSONArray().put(schema))
            .put("id", group.getId());
    if (responseAttributeFilter.accept("displayName")) {
      json.put("displayName", group.getDisplayName());
    }
    if (responseAttributeFilter.accept("members")) {
      json.put("members", membershipListJson(group.getMembers()));
    }
    json.put("meta", metaJson(group));
    return json;
  }

  public JSONArray membershipListJson(List<? extends ScimMembership> memberships) {
    // The fold keeps membership order and yields an empty array for no memberships.
    return memberships.foldLeft(
        new JSONArray(),
        (arr, membership) -> arr.put(membership(membership)));
  }

  public JSONObject membership(ScimMembership membership) {
    JSONObject json = new JSONObject()
        .put("value", membership.getValue())
        .put("display", membership.getDisplay());
    // type and $ref are added only for SCIM 2.0, with $ref built by the meta URL builder from the
    // membership's resource and value.
    if (version == ScimVersion.V2_0) {
      json = json
          .put("type", membership.getType())
          .put("$ref", metaUrlBuilder.url(membership.getResource(), membership.getValue()));
    }
    return json;
  }

}
