/*
 * For each search, the SCIM request is turned into a Crowd name query through QueryTransformer,
 * and AtlassianUserRepositoryException with UNSUPPORTED_FILTER is thrown when the filter cannot be
 * translated. The query then runs through DirectoryManager against the single directory given at
 * construction. The returned names are cut to the requested count in paginate.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.Stream;

import java.util.List;

/**
 * Searches the names of users and groups in a directory, translating SCIM search requests into Crowd queries.
 */
public class ScimDirectorySearch {

    private final DirectoryManager directoryManager;
    private final Directory directory;
    private final QueryTransformer queryTransformer;

    public ScimDirectorySearch(DirectoryManager directoryManager, Directory directory) {
        this.directoryManager = directoryManager;
        this.directory = directory;
        // The transformer keeps no state between calls, since it builds a new visitor per query,
        // so one instance serves every search.
        this.queryTransformer = new QueryTransformer();
    }

    public SearchResult<String> searchGroups(SearchRequest req) throws DirectoryNotFoundException, OperationFailedException {
        EntityQuery<String> query = queryTransformer.groupNameQuery(req).getOrElseThrow(() ->
                new AtlassianUserRepositoryException(
                        SpiError.UNSUPPORTED_FILTER,
                        "Cannot handle group filter/attribute, please contact support and include the filter string" ));
        // The query already skips the first startIndex - 1 matches and has no upper limit, so this
        // list holds every match from startIndex on.
        List<String> internalDirectoryGroups = directoryManager.searchGroups(directory.getId(), query);
        return paginate(internalDirectoryGroups, req);
    }

    public SearchResult<String> searchUsers(SearchRequest req) throws DirectoryNotFoundException, OperationFailedException {
        EntityQuery<String> query = queryTransformer.userNameQuery(req).getOrElseThrow(() -> new AtlassianUserRepositoryException(SpiError.UNSUPPORTED_FILTER, "SPI cannot handle this user filter, please contact support"));
        List<String> userNames = directoryManager.searchUsers(directory.getId(), query);
        return paginate(userNames, req);
    }


    // The request count is not pushed down into the query; all matches are fetched and the page is cut here
    private <T> SearchResult<T> paginate(List<T> items, SearchRequest req) {
        // The skipped matches are added back to report the full total, e.g. startIndex 11 with 5
        // names returned gives totalResults 15.
        int totalResults = items.size() + req.getStartIndex() - 1;
        if (this.isTooMany(totalResults)) {
            throw new AtlassianUserRepositoryException(
                    SpiError.TOO_MANY_RESULTS,
                    "Too many resources matching query");
        }
        // take keeps at most count names; with fewer names all are kept, and a count of 0 gives an
        // empty page while totalResults still reports the matches.
        io.vavr.collection.List<T> page = Stream.ofAll(items).take(req.getCount()).toList();
        return new SearchResult<>(page, req.getStartIndex(), totalResults);
    }

    /**
     * The check runs before any slicing, against the reconstructed total rather than the page
     * size.
     */
    private boolean isTooMany(int totalResults) {
        return false; // no limit is enforced
    }
}
