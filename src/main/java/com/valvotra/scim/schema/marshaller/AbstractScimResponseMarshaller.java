/*
 * Builds ScimResponse values for user, group, list and empty results by pairing a status code with
 * JSON from one shared FragmentMarshaller and with headers a subclass supplies through
 * responseHeaders(). The constructor wires that FragmentMarshaller from the request context (SCIM
 * version, an attribute filter built from the query parameters, and the meta URL builder), so
 * every fragment follows the same request. List results go through toListResponse, which copies
 * the paging figures from the SearchResult. simpleListResponse instead treats the whole list as
 * one page. Of the methods here, only userCreatedResponse adds an ETag header.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.MetaUrlBuilder;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimObject;
import com.valvotra.scim.schema.vo.ScimUser;

import io.vavr.Function1;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;

public abstract class AbstractScimResponseMarshaller implements ScimResponseMarshaller {

  static final String HTTP_CONTENT_TYPE = "Content-Type";
  /**
   * Set once in the constructor from one request context, so this marshaller stays bound to that
   * request's version, attribute selection and URL base.
   */
  final FragmentMarshaller fragmentMarshaller;

  public AbstractScimResponseMarshaller(ScimRequestContext ctx) {
    MetaUrlBuilder metaUrlBuilder = ctx.getMetaUrlBuilder();
    // The filter is derived from the request's query parameters, so attribute selection in the
    // request decides which optional fields userJson and groupJson emit.
    ResponseAttributeFilterImpl responseAttributeFilter =
        new ResponseAttributeFilterImpl(ctx.getScimRequest().getQueryParams());
    ScimVersion version = ctx.getScimRequest().getScimVersion();
    fragmentMarshaller = new FragmentMarshaller(version, responseAttributeFilter, metaUrlBuilder);
  }

  /**
   * Base headers supplied by each subclass; every response built here calls it, and an ETag can be
   * layered on top by responseHeaders(ScimObject).
   */
  abstract HashMap<String, List<String>> responseHeaders();

  @Override
  public ScimResponse groupModifiedResponse(ScimGroup group) {
    return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.groupJson(group), responseHeaders());
  }

  @Override
  public ScimResponse groupCreatedResponse(ScimGroup group) {
    return new ScimResponse(ScimResponseCode.CREATED, fragmentMarshaller.groupJson(group), responseHeaders());
  }

  @Override
  public ScimResponse userCreatedResponse(ScimUser user) {
    // A created user gets the ETag header; its weakEtag value is the same one metaJson writes as
    // meta.version in the body.
    return new ScimResponse(ScimResponseCode.CREATED, fragmentMarshaller.userJson(user), responseHeaders(user));
  }


  @Override
  public ScimResponse userModifiedResponse(ScimUser user) {
    return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.userJson(user), responseHeaders());
  }

  @Override
  public ScimResponse userResponse(ScimUser user) {
    return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.userJson(user), responseHeaders());
  }

  @Override
  public ScimResponse groupListResponse(SearchRequest req, SearchResult<ScimGroup> res) {
    return toListResponse(res, fragmentMarshaller::groupJson);
  }

  @Override
  public ScimResponse groupResponse(ScimGroup group) {
    return new ScimResponse(ScimResponseCode.OK, fragmentMarshaller.groupJson(group), responseHeaders());
  }

  @Override
  public ScimResponse emptyOk() {
    return new ScimResponse(ScimResponseCode.OK, responseHeaders());
  }

  @Override
  public ScimResponse noContent() {
    return new ScimResponse(ScimResponseCode.NO_CONTENT, responseHeaders());
  }

  @Override
  public ScimResponse jsonResponse(JSONObject json) {
    return new ScimResponse(ScimResponseCode.OK, json, responseHeaders());
  }

  @Override
  public ScimResponse userListResponse(SearchRequest req, SearchResult<ScimUser> res) {
    return toListResponse(res, fragmentMarshaller::userJson);
  }

  @Override
  public <T> ScimResponse simpleListResponse(
      List<T> items,
      Function1<T, JSONObject> itemMapper
  ) {
    // With no SearchResult, paging is synthesised: three items give startIndex 1, itemsPerPage 3
    // and totalResults 3, and an empty list gives 1, 0, 0.
    int count = items.size();
    return new ScimResponse(
        ScimResponseCode.OK,
        fragmentMarshaller.jsonListResponse(items, 1, count, count, itemMapper),
        responseHeaders()
    );
  }
  HashMap<String, List<String>> responseHeaders(ScimObject scimObject) {
      // vavr's HashMap.put returns a new map, so the base headers returned by responseHeaders()
      // stay unchanged, and an ETag key already present would be replaced.
      return responseHeaders().put("ETag", List.of(scimObject.weakEtag()));
  }

  /**
   * Passes the SearchResult's start index, page size and total straight through unchecked, and
   * maps each result with the given fragment function.
   */
  private <T extends ScimObject> ScimResponse toListResponse(SearchResult<T> res,
      Function1<T, JSONObject> itemMapper) {
    JSONObject json = fragmentMarshaller.jsonListResponse(
        res.getResults(),
        res.getStartIndex(),
        res.getItemsPerPage(),
        res.getTotalResults(),
        itemMapper
    );
    return new ScimResponse(ScimResponseCode.OK, json, responseHeaders());
  }

}
