package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimVersion;

/**
 * Picks the marshallers for a request's SCIM version.
 */
public class ScimResponseMarshallerFactory {

  private ScimResponseMarshallerFactory() {
  }

  public static ScimErrorMarshaller errorMarshaller(ScimVersion version) {
    // fold takes the SCIM 1.1 constructor first, then the 2.0 one.
    return version.fold(ScimErrorMarshallerV1::new, ScimErrorMarshallerV2::new);
  }

  /**
   * Response marshaller that applies the request's attribute selection.
   */
  public static ScimResponseMarshaller responseMarshaller(ScimRequestContext ctx) {
    return ctx.getScimRequest().getScimVersion().fold(
        () -> new ScimResponseMarshallerV1(ctx),
        () -> new ScimResponseMarshallerV2(ctx));
  }

  /**
   * Fragment marshaller that writes every attribute, whatever the query parameters ask for.
   */
  public static FragmentMarshaller nonFilteringFragmentMarshaller(ScimRequestContext ctx) {
    // The accept-all filter ignores attributes and excludedAttributes.
    return new FragmentMarshaller(ctx.getScimRequest().getScimVersion(), attributeName -> true, ctx.getMetaUrlBuilder());
  }
}
