/*
 * Declares the success responses a SCIM endpoint can send: single users and groups in read,
 * created and modified forms, paged lists built from a SearchRequest and its SearchResult, empty
 * replies, raw JSON, and plain lists mapped one item at a time.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimUser;

import io.vavr.Function1;
import io.vavr.collection.List;

/**
 * Builds the successful SCIM responses of one request.
 */
public interface ScimResponseMarshaller {

  ScimResponse userResponse(ScimUser user);

  ScimResponse userCreatedResponse(ScimUser user);

  ScimResponse userModifiedResponse(ScimUser user);

  /**
   * Takes the request as well as the result; the request holds the startIndex, count and filter
   * that were asked for.
   */
  ScimResponse userListResponse(SearchRequest req, SearchResult<ScimUser> res);

  ScimResponse groupResponse(ScimGroup group);

  ScimResponse groupCreatedResponse(ScimGroup group);

  ScimResponse groupModifiedResponse(ScimGroup group);

  ScimResponse groupListResponse(SearchRequest req, SearchResult<ScimGroup> res);

  ScimResponse emptyOk();

  ScimResponse noContent();

  ScimResponse jsonResponse(JSONObject json);

  <T> ScimResponse simpleListResponse(List<T> items, Function1<T, JSONObject> itemMapper);
}
