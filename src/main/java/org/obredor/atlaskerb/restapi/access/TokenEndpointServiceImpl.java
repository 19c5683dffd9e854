/*
 * Keeps the set of REST API paths that are restricted to API token authentication, stored as
 * RestrictAPIEndpoint rows through ActiveObjects. An incoming path is normalized first: the base
 * URL path and the REST root are stripped, trailing slashes are sanitized and a leading slash is
 * ensured. It is then checked for duplicates and saved along with its derived REST path and
 * complete URL. The full list is read through a one-minute cache, which adding, deleting and
 * restoring invalidate. Backup writes every endpoint as a JSON string under "allEndpoints".
 * Restore adds each one back and deletes the earlier rows only when all adds succeeded.
 */
package org.obredor.atlaskerb.restapi.access;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.java.ao.Query;

import org.json.JSONObject;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.DatabaseUtils;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TokenEndpointServiceImpl implements TokenEndpointService {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final ActiveObjects ao;
	private final HostApp hostApp;
	/**
	 * REST root prepended to stored paths: "/rest-service-fecru" when the host product matches
	 * "fecru", otherwise "/rest", and empty if the product check throws.
	 */
	private final String REST;
	private final String baseUrl;
	/**
	 * Path part of the absolute base URL, for example "/jira" for a base URL ending in that path;
	 * empty if the URL cannot be parsed.
	 */
	private final String baseUrlURIPath;
	/**
	 * Holds the whole endpoint list under the single key "allTokenEndpoints"; entries expire one
	 * minute after being written.
	 */
	private final Cache<String, Object> oneMinuteCache;

	@Inject
	public TokenEndpointServiceImpl(@ComponentImport ActiveObjects activeObjects, @ComponentImport ApplicationProperties applicationProperties,
									HostAppFactory hostAppFactory) {
		this.ao = activeObjects;
		this.baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		this.baseUrlURIPath = Try.of(() -> new URI(baseUrl))
				.mapTry(URI::getPath)
				.getOrElse("");
		this.hostApp = hostAppFactory.getInstance();
		// Fisheye/Crucible serves its REST API under a different root path
		this.REST = Try.of(() -> hostApp.isProductMatch("fecru") ? "/rest-service-fecru" : "/rest").getOrElse("");

		this.oneMinuteCache = CacheBuilder.newBuilder()
				.expireAfterWrite(1, TimeUnit.MINUTES)
				.build();
	}

	@Override
	public Either<Throwable, RestrictAPIEndpoint> addRestApiTokenEndpoint(String relativePath) {
		// Each step runs only if the earlier ones succeeded, so the first failure (bad input,
		// duplicate, validation or AO error) becomes the Left of the result. The duplicate message
		// builds its URL from the raw input, not the sanitized path.
		return sanitizeRelativePath(relativePath)
				.onFailure(NullPointerException.class,
						throwable -> log.warn("Could not create API token restricted REST API endpoint: ", throwable))
				.filterTry(relPath -> findRestApiTokenEndpointByRelativePath(relPath).isEmpty(),
						_error -> new DuplicateEntryException("Could not save API token restricted REST API endpoint because the entry '" +
										tryBuildEntireUrlForRestEndpoint(relativePath).getOrElse(relativePath) +
										"' is a duplicate."))
				.onFailure(DuplicateEntryException.class,
						duplicateEntryException -> log.warn(duplicateEntryException.getMessage()))
				.mapTry(relPathValidated -> {
					// The REST path and the complete URL must each pass the AO varchar check.
					// Otherwise an IllegalArgumentException fails the Try before any row is
					// created.
					String restPathValidated = tryBuildRestPath(relPathValidated)
							.filterTry(DatabaseUtils::isValidAOVarcharEntry)
							.getOrElseThrow(() -> new IllegalArgumentException("Invalid input. Cannot save REST endpoint."));
					String entirePathValidated = tryBuildEntireUrlForRestEndpoint(relPathValidated)
							.filterTry(DatabaseUtils::isValidAOVarcharEntry)
							.getOrElseThrow(() -> new IllegalArgumentException("Invalid input. Cannot save REST endpoint."));

					// The row is created first and then filled in. save() persists the three
					// fields, so all three must be set before it.
					RestrictAPIEndpoint restApiRestrictedUrl = ao.create(RestrictAPIEndpoint.class);
					restApiRestrictedUrl.setRelativePath(relPathValidated);
					restApiRestrictedUrl.setInternalPathRest(restPathValidated);
					restApiRestrictedUrl.setCompleteUrl(entirePathValidated);

					restApiRestrictedUrl.save();
					return restApiRestrictedUrl;
				})
				.onFailure(throwable -> log.warn("Failed to create API token restricted token endpoint: " + throwable))
				.onSuccess(restrictAPIEndpoint -> {
					log.info("Successfully restricted the REST API path '" + restrictAPIEndpoint.getCompleteUrl() +
							"' to API token authentication.");
					// Drops the cached list so the next findAllRestApiTokenEndpoints call reads
					// the new row instead of a list up to a minute old.
					this.oneMinuteCache.invalidateAll();
				})
				.fold(Either::left, Either::right);
	}

	@Override
	public Try<String> tryBuildRestPath(String relPathValidated) {
		// Prepends the REST root and then sanitizes slashes, without the base URL; this is the
		// value stored as the internal REST path.
		return Try.of(() -> HttpUrlUtils.sanitizeUrlForTrailingSlashes(this.REST.concat(relPathValidated)));
	}

	@Override
	public Try<String> tryBuildEntireUrlForRestEndpoint(String sanitizedRelativePath) {
		// Complete URL is baseUrl plus the sanitized REST root and path. The base URL is
		// concatenated after sanitizing, so its own slashes are left as they are.
		return Try.of(() -> this.REST.concat(sanitizedRelativePath))
				.mapTry(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
				.mapTry(this.baseUrl::concat);
	}

	@Override
	public Try<String> sanitizeRelativePath(String relativePath) {
		// The base URL path is stripped before the REST root because in a full path the REST root
		// follows it. The result must also pass the AO varchar check, so an over-long path fails
		// here.
		return HttpUrlUtils.tryNormalizeURI(relativePath)
				.mapTry(URI::getPath)
				.mapTry(uri -> HttpUrlUtils.stripPrefixFromUri(uri, this.baseUrlURIPath))
				.mapTry(uri -> HttpUrlUtils.stripPrefixFromUri(uri, this.REST))
				.mapTry(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
				.mapTry(subPath -> HttpUrlUtils.addPrefixIfNotInPath(subPath, "/"))
				.filterTry(DatabaseUtils::isValidAOVarcharEntry);
	}

	@Override
	public boolean isAnyTokenEndpointsConfigured() {
		// Goes through the cached list, so repeated calls reach the database at most once per
		// minute while nothing changes.
		return !findAllRestApiTokenEndpoints().isEmpty();
	}

	@Override
	public void deleteRestApiTokenEndpoint(RestrictAPIEndpoint restApiRestrictedUrl) {
		try {
			// The cache is invalidated only if the delete did not throw. A failure is logged and
			// swallowed, so the caller gets no signal.
			ao.delete(restApiRestrictedUrl);
			this.oneMinuteCache.invalidateAll();
		} catch (Exception e) {
			log.warn("Failed to delete restricted rest api url: " + e);
		}
	}

	/**
	 * Rows come sorted by RELATIVE_PATH descending. An ExecutionException is logged at debug, and
	 * any failure, logged or not, yields an empty list. The cast assumes the cache key only ever
	 * holds a vavr List.
	 */
	@Override
	public List<RestrictAPIEndpoint> findAllRestApiTokenEndpoints() {

		// The whole table is cached under one key for a minute. Every add, delete and restore
		// through this service invalidates it.
		return Try.of(() ->
						(io.vavr.collection.List<RestrictAPIEndpoint>) this.oneMinuteCache.get("allTokenEndpoints",
								() -> io.vavr.collection.List.of(ao.find(RestrictAPIEndpoint.class, Query.select().order("RELATIVE_PATH DESC"))))
				)
				.onFailure(ExecutionException.class,
						t -> log.debug("Unexpected error fetching all Token Endpoints", t))
				.getOrElse(io.vavr.collection.List.empty())
				.asJava();

	}

	@Override
	public Option<RestrictAPIEndpoint> findRestApiTokenEndpointById(String id) {
		// A non-numeric id throws NumberFormatException inside the Try, which is logged and
		// treated as no rows.
		RestrictAPIEndpoint[] restApiRestrictedUrls = Try.of(() -> ao.find(RestrictAPIEndpoint.class,
						Query.select()
								.where("ID = ?", Integer.parseInt(id)))
				)
				.onFailure(throwable -> log.warn("Failed to read API Token restricted endpoint by ID from AO: " + throwable))
				.getOrElse(new RestrictAPIEndpoint[]{});

		// Only exactly one match counts as found; zero or several rows both give none.
		if (restApiRestrictedUrls.length == 1) {
			return Option.of(restApiRestrictedUrls[0]);
		}
		return Option.none();
	}

	@Override
	public Option<RestrictAPIEndpoint> findRestApiTokenEndpointByRelativePath(String relativePath) {
		// Exact string match on RELATIVE_PATH, so callers need the sanitized form to find a stored
		// entry; a read failure is treated as not found.
		RestrictAPIEndpoint[] restApiRestrictedUrls = Try.of(() -> ao.find(RestrictAPIEndpoint.class,
						Query.select()
								.where("RELATIVE_PATH = ?", relativePath)))
				.onFailure(throwable -> log.warn("Failed to read API Token restricted endpoint by RELATIVE_PATH from AO: " + throwable))
				.getOrElse(new RestrictAPIEndpoint[]{});

		if (restApiRestrictedUrls.length == 1) {
			return Option.of(restApiRestrictedUrls[0]);
		}
		return Option.none();
	}

	@Override
	public String getAllEndpointsAsJson() {
		return Try.of(() -> {
			JSONObject allRestrictApiEndpoints = new JSONObject();
			// A serialization failure for any endpoint throws KssoException out of onFailure. That
			// fails the outer Try, so the whole method returns an empty string rather than a
			// partial list.
			List<String> endpointsInJson = io.vavr.collection.List.ofAll(findAllRestApiTokenEndpoints())
					.map(endpoint -> JsonMapping.Write.objectAsJson(endpoint, RestrictAPIEndpoint.class)
							.mapTry(JSONObject::toString)
							.onFailure(throwable -> {
								throw new ErrorUtils.KssoException("Failed to write RestrictAPIEndpoint JSON", throwable);
							})
							.getOrElse(""))
					.asJava();

			// The result looks like {"allEndpoints": [ ... ]}, where each element is an endpoint's
			// JSON as a string, not a nested object.
			allRestrictApiEndpoints.put("allEndpoints", endpointsInJson);
			return allRestrictApiEndpoints.toString();
		})
		.onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-LW1G74VNUK",
				"Could not transform restrict API Endpoints to JSON for backup: "), throwable))
		.getOrElse("");
	}

	@Override
	public void restoreEndpoints(Properties props) {
		try {
			// Expects the property to hold the format written by getAllEndpointsAsJson.
			final String json = props.getProperty("restrictAPIEndpoints");
			// A missing or malformed property throws here, so the restore is skipped and the
			// existing endpoints are kept.
			List<String> endpointsFromJson = JsonMapping.Write.stringAsJson(json)
					.flatMapTry(JsonMapping.Read::mapFromJsonObject)
					.mapTry(jsonObject -> jsonObject.get("allEndpoints"))
					.mapTry(listOfTokens -> (ArrayList<String>) listOfTokens)
					.get();
			restoreEndpoints(endpointsFromJson);

		} catch (Exception e) {
			log.warn(ErrorUtils.createErrorMessage("KSSO-V1I12GX3HG",
					"Unable to restore restrict API Endpoints from backup: "), e);
		}
	}

	private void restoreEndpoints(List<String> restoredEndpoints) {
		// The existing rows are captured before any import, so only these older rows are deleted
		// afterwards, not the ones just added.
		List<RestrictAPIEndpoint> endpoints = findAllRestApiTokenEndpoints();
		List<Try<Void>> tryList = new ArrayList<>();
		// Every entry is attempted even after one fails, so the failure check below sees all
		// results.
		for (String json : restoredEndpoints) {
			tryList.add(addEndpointFromJson(json));
		}
		boolean someFailed =
				io.vavr.collection.List.ofAll(tryList)
						.exists(Try::isFailure);
		// With any failure, the old rows are kept alongside whichever entries were added.
		if (!someFailed) {
			deleteEndpoints(endpoints);
		} else {
			log.error(ErrorUtils.createErrorMessage("KSSO-IHE64TJZPC",
					"Not deleting existing restrict API Endpoints since import of some failed from backup."));
		}
		// Invalidated in both branches, because rows were added either way.
		this.oneMinuteCache.invalidateAll();
	}

	/**
	 * The loop stops at the first failing delete; rows already deleted stay deleted.
	 */
	private void deleteEndpoints(List<RestrictAPIEndpoint> endpoints) {
		try {
			for (RestrictAPIEndpoint endpoint : endpoints) {
				ao.delete(endpoint);
			}
		} catch (Exception e) {
			log.error(ErrorUtils.createErrorMessage("KSSO-E72CSMKWN7",
					"Could not delete restrict API Endpoints upon import from backup: "), e);
		}
	}

	private Try<Void> addEndpointFromJson(String json) {
		return Try.run(() -> {
			// The row exists before it is populated, which is why a failed parse must delete it
			// again.
			RestrictAPIEndpoint restrictAPIEndpoint = ao.create(RestrictAPIEndpoint.class);
			// A JSON parse or populate failure is logged, the created row is removed and the
			// add counts as a failure.
			JsonMapping.Write.stringAsJson(json)
					.flatMapTry(jsonObject -> JsonMapping.Read.populateInstanceFromJson(jsonObject, restrictAPIEndpoint, RestrictAPIEndpoint.class))
					.onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-TPCPEAGFVI",
							"Failed to restore data from JSON: "), throwable))
					.onFailure(throwable -> ao.delete(restrictAPIEndpoint))
					.get();
			// Reached only when parsing and populating succeeded, because get() rethrows the
			// failure.
			restrictAPIEndpoint.save();
		})
		.onFailure(e -> log.error(ErrorUtils.createErrorMessage("KSSO-7D2X7V21FY",
				"Unable to restore restrict API Endpoint from backup: "), e));
	}

	/**
	 * Thrown into the Try chain when a sanitized relative path is already stored, and returned to
	 * the caller as the Left of addRestApiTokenEndpoint.
	 */
	static public class DuplicateEntryException extends Exception {

		public DuplicateEntryException(String message) {
			super(message);
		}

	}

}
