/*
 * Declares the transactional service behind the restriction page. It adds, finds and deletes
 * restricted endpoint entities, checks and expands relative paths, returns all endpoints as a JSON
 * string, and restores endpoints from Properties. Results use Vavr types, so callers branch on
 * Either, Try and Option.
 */
package org.obredor.atlaskerb.restapi.access;

import com.atlassian.activeobjects.tx.Transactional;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.List;
import java.util.Properties;

@Transactional
public interface TokenEndpointService {
    public Either<Throwable, RestrictAPIEndpoint> addRestApiTokenEndpoint(String relativeUrl);

    void deleteRestApiTokenEndpoint(RestrictAPIEndpoint restApiEndpoint);

    List<RestrictAPIEndpoint> findAllRestApiTokenEndpoints();

    /**
     * The servlet passes the raw removeRestUrl parameter here, so the id arrives as a string.
     */
    Option<RestrictAPIEndpoint> findRestApiTokenEndpointById(String id);

    Option<RestrictAPIEndpoint> findRestApiTokenEndpointByRelativePath(String path);

    Try<String> tryBuildRestPath(String relativePath);

    boolean isAnyTokenEndpointsConfigured();

    Try<String> tryBuildEntireUrlForRestEndpoint(String relativePath);

    Try<String> sanitizeRelativePath(String relativePath);

    String getAllEndpointsAsJson();

    void restoreEndpoints(Properties p);
}
