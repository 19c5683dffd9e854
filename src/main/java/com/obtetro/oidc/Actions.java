/*
 * Implements the steps of an OpenID Connect relying-party login over OkHttp: provider discovery,
 * building the authorization URL, resuming after the redirect (code exchange, ID token validation,
 * userinfo, profile merge), and building a logout URI. Each step's entry method takes an OidcData
 * and returns Either<String, OidcData>: Left carries an error message from
 * com.obtetro.oidc.Util.createErrorMessage (or a plain message), Right carries a copy updated with
 * new keys that later steps read. Callers chain them in flow order, since Resume expects keys such
 * as state and nonce that were present when the authorization URL was built. When the "workaround"
 * value equals GITHUB, discovery is skipped and plain OAuth endpoints are used instead. Http turns
 * network calls into Either, and SigningKeyResolverImpl supplies JWKS keys to the JWT parser.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;
import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.Function3;
import io.vavr.Predicates;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.obtetro.oidc.OidcStringLiterals.GITHUB;
import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static io.vavr.Predicates.anyOf;
import static io.vavr.Predicates.is;
import static java.util.function.Predicate.isEqual;

/**
 * The class holds only static nested helpers and no instance state; the step classes share data
 * solely through the OidcData values passed in and returned.
 */
@SuppressWarnings("unused")
class Actions {

	/**
	 * Each call wraps the OkHttp round trip in a Try, so thrown I/O errors, non-200 statuses and
	 * body-reading failures all end up as a single Left message.
	 */
	static class Http {

		private static final Function1<Throwable, Either<String, String>> errorMessagePost = throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage("OIDC-K6JCV4L81E", "Failed performing OIDC POST request: " + throwable.getMessage()));

		/**
		 * Builds a GET with the given headers and requires status 200, reads the body as a String,
		 * then creates T reflectively through its public String constructor (for example
		 * JSONObject or JSONArray). Any failure, including malformed JSON raised by that
		 * constructor, becomes a Left naming the requested url.
		 */
		static <T> Either<String, T> getJson(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, Class<T> type) {
			return Try.of(() -> okHttpClient.newCall(new Request.Builder().url(url).headers(Headers.of(headers.toJavaMap())).build()).execute())
					.filterTry(response -> response.code() == 200, Http::http200Error).mapTry(Response::body).mapTry(ResponseBody::string)
					.mapTry(s -> type.getConstructor(s.getClass()).newInstance(s))
					.fold(throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage("OIDC-MW1EJY4X7F", "Failed performing OIDC GET request: " + throwable.getMessage() + ", requested url: " + url)), Either::right);
		}

		/**
		 * Reuses post and then parses its body. A Left from post is turned back into a failed Try,
		 * so an HTTP error also arrives wrapped in the "Failed parsing JSON" message, with the
		 * POST error text inside it.
		 */
		static Either<String, JSONObject> postForJson(OkHttpClient okHttpClient, String url, HashMap<String, String> headers,
		                                              HashMap<String, String> data) {
			return post(okHttpClient, url, headers, data)
					.fold(left -> Try.failure(new Throwable(left)), Try::success).mapTry(obj -> (String) obj)
					.map(JSONObject::new)
					.fold(throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage("OIDC-95FRPX2LAY", "Failed parsing JSON returned from OIDC POST request: " + throwable.getMessage() + ", requested url: " + url)), Either::right);
		}

		/**
		 * Sends the data map as an application/x-www-form-urlencoded body and returns the raw
		 * response text; callers decide how to parse it.
		 */
		static Either<String, String> post(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, HashMap<String, String> data) {

			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			// Fields are added in the map's iteration order, which for a vavr HashMap does not
			// follow the order in which the entries were given.
			data.forEach(entry -> formBodyBuilder.add(entry._1, entry._2));
			FormBody formBody = formBodyBuilder.build();

			// Passing a CheckedFunction0 lets Try.of catch the IOException thrown by execute().
			return Try.of(executePostRequest(okHttpClient, url, headers, formBody))
					.filterTry(response -> response.code() == (200), Http::http200Error)
					.mapTry(Response::body).mapTry(ResponseBody::string)
					.fold(errorMessagePost, Either::right);
		}

		/**
		 * Only reached through filterTry when the status is not 200. A 401 gets a hint about
		 * client_secret; any other status reports its code and reason phrase, e.g. a 404 "Not
		 * Found" gives "Expected HTTP 200 OK. Actual response was HTTP 404 Not Found.".
		 */
		static Throwable http200Error(Response invalidResponse) {

			return Match(invalidResponse.code()).of(
					Case($(401), () -> new Throwable("Expected HTTP 200 OK. Actual response was HTTP 401 UNAUTHORIZED " +
							" Please check that your client_secret is correct.")),
					Case($(), () -> new Throwable("Expected HTTP 200 OK. Actual response was HTTP " +
							invalidResponse.code() + " " + invalidResponse.message() + ".")));
		}

		/**
		 * The call is deferred so that it runs inside the caller's Try rather than at argument
		 * evaluation.
		 */
		private static CheckedFunction0<Response> executePostRequest(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, FormBody formBody) {
			return () -> okHttpClient.newCall(new Request.Builder().url(url).post(formBody).headers(Headers.of(headers.toJavaMap())).build()).execute();
		}

	}

	/**
	 * jjwt calls resolveSigningKey while verifying a signed token; the JWKS document at jwksUri is
	 * downloaded again on every call.
	 */
	static class SigningKeyResolverImpl extends SigningKeyResolverAdapter {
		private final String jwksUri;
		private final OkHttpClient httpClient;

		SigningKeyResolverImpl(OkHttpClient httpClient, String jwksUri) {
			this.jwksUri = jwksUri;
			this.httpClient = httpClient;
		}

		@SuppressWarnings({"ConstantConditions", "OptionalGetWithoutIsPresent"})
		@Override
		public java.security.Key resolveSigningKey(JwsHeader header, Claims claims) {

			// Either.get() throws if the JWKS download failed, and getJSONArray throws if there is
			// no "keys" array; the parser passes either exception on to the Try in
			// parseAndValidateIdToken.
			List<JSONObject> keys = List.ofAll(Http.getJson(httpClient, jwksUri, HashMap.empty(), JSONObject.class).get().getJSONArray("keys"))
					.map(JSONObject.class::cast);

			// Keeps RSA keys whose "use" is "sig" or absent. Sorting on the boolean puts kid
			// matches last and reverse moves them first. Example: keys A(kid 1), B(kid 2) with
			// header kid 2 gives [A, B], then [B, A], so B is picked; with header kid 9 nothing
			// matches and the order still reverses to [B, A], so the last listed key is used. A
			// key without "kid" makes getString throw.
			return keys
					.filter(k -> k.optString("use", "sig").equals("sig") && k.getString("kty").equals("RSA"))
					.sortBy(k -> k.getString("kid").equals(header.getKeyId())) // prioritize keys whose "kid" matches the signing key's "kid"
					.reverse()
					.peekOption()
					.flatMap(CheckedFunction1.lift(this::parseKey))
					.getOrElseThrow(() -> new SecurityException("Could not resolve JWS signing key."));
		}

		/**
		 * Decodes the base64url exponent and modulus as unsigned big-endian integers (signum 1),
		 * so a high leading bit is not read as a negative number, and builds an RSA public key
		 * from them.
		 */
		private Key parseKey(JSONObject key) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
			if (key.getString("kty").contains("RSA")) {
				BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
				BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(n, e);
				return keyFactory.generatePublic(publicKeySpec);
			} else throw new SecurityException("Unknown key type used to sign ID Token.");
		}
	}

	static class Util {

		/**
		 * Right with the data unchanged when every key is present. Otherwise the Left lists the
		 * missing keys separated by spaces, e.g. requirements [a, b, c] with a and c absent give
		 * "Missing the following data: a c".
		 */
		static Either<String, OidcData> require(OidcData oidcData, List<String> requirements) {
			if (requirements.forAll(oidcData::containsKey)) return Either.right(oidcData);
			else return Either.left(com.obtetro.oidc.Util.createErrorMessage("OIDC-Z64WA8U6RK",
					requirements.filter(x -> !oidcData.containsKey(x)).intersperse(" ").foldLeft("Missing the following data: ", String::concat)));
		}


		/**
		 * 48 bytes is a multiple of 3, so the base64url text is always exactly 64 characters with
		 * no padding.
		 */
		static String cryptoString(SecureRandom secureRandom) {
			byte[] characters = new byte[48];
			secureRandom.nextBytes(characters);
			return Base64.getUrlEncoder().encodeToString(characters);
		}

		static Boolean isUsingHttps(Option<String> s) {
			return s.map(url -> url.startsWith("https://")).getOrElse(false);
		}

		/**
		 * Uses form encoding (space becomes "+"); an encoding failure yields "" instead of an
		 * exception.
		 */
		static String urlEncode(String arg) {
			return Try.of(() -> java.net.URLEncoder.encode(arg, "UTF-8")).getOrElse("");
		}


		static String buildUrl(String url, HashMap<String, String> parameters) {
			return List.of(
					url,
					parameters.filterValues(param -> param.trim().length() > 0).toList()
					.map(keyValuePair -> keyValuePair._1 + "=" + urlEncode(keyValuePair._2)).intersperse("&")
					.foldLeft("", String::concat))
					.filter(s -> s.trim().length() > 0)
					.intersperse("?")
					.foldLeft("", String::concat);
		}

	}

	static class Discovery {

		/**
		 * For the GitHub workaround the data passes through untouched. Otherwise discovery_url
		 * must be present; the JSON fetched from it is stored under "discovery", and any failure
		 * stays a Left.
		 */
		static Either<String, OidcData> run(OidcData oidcData, OkHttpClient httpClient) {
			return Match(oidcData.get("workaround").getOrElse("")).of(
					Case($(GITHUB), s -> Either.right(oidcData)),
					Case($(), s -> oidcData.require("discovery_url")
							.flatMap(data -> data.get("discovery_url", String.class).toEither(com.obtetro.oidc.Util.createErrorMessage("OIDC-ANOESIZ585", "Failed to retrieve Discovery URL."))
							.flatMap(discoveryUrl -> Http.getJson(httpClient, discoveryUrl, HashMap.empty(), JSONObject.class))
							.map(json -> oidcData.update(HashMap.of("discovery", json)))))
			);
		}

	}

	static class Authentication {

		/**
		 * A missing "workaround" matches as "" and falls through to the generic branch.
		 */
		static Either<String, OidcData> run(OidcData oidcData, List<String> scopes) {


			return Match(oidcData.get("workaround").getOrElse("")).of(
					Case($(isEqual(GITHUB)), s -> github(oidcData, scopes)),
					Case($(), s -> generic(oidcData, scopes)));
		}

		/**
		 * All five keys must be present before the URL is built; the result is stored under
		 * "authorization_url".
		 */
		private static Either<String, OidcData> generic(OidcData oidcData, List<String> scopes) {
			return oidcData.require(List.of("authorization_endpoint", "client_id", "redirect_uri", "state", "nonce"))
					.map(data -> data.update("authorization_url",
							Util.buildUrl(data.get("authorization_endpoint").getOrElse(""), getParameterMap(scopes, data))));
		}

		/**
		 * Sets the fixed GitHub authorize URL, replacing any configured endpoint, and then runs
		 * generic, so state and nonce are still required.
		 */
		private static Either<String, OidcData> github(OidcData oidcData, List<String> scopes) {
			String authorizationEndpoint = "https://github.com/login/oauth/authorize";
			return oidcData.require(List.of("client_id", "redirect_uri"))
					.map(data -> data.update("authorization_endpoint", authorizationEndpoint))
					.flatMap(data -> generic(data, scopes));
		}

		@SuppressWarnings("OptionalGetWithoutIsPresent")
		private static HashMap<String, String> getParameterMap(List<String> scopes, OidcData oidcData) {

			// Yields a real tuple only when require_amr is set and a Workaround is found that
			// supplies an MFA parameter; otherwise ("", ""), which the blank filters at the end
			// remove.
			Tuple2<String, String> mfaParam = Option.of(oidcData).filter(data -> data.containsKey("require_amr"))
					.flatMap(Workaround::option).flatMap(Workaround::getMfaParameterTuple)
					.getOrElse(Tuple.of("", ""));

			// The parameter name comes from the workaround and the value from domain_hint; without
			// a workaround the name is "" and the pair is dropped later.
			Tuple2<String, String> domainHintParam = Option.of(oidcData).filter(data -> data.containsKey("domain_hint"))
					.map(data -> Tuple.of(Workaround.option(data).flatMap(workaround -> workaround.getDomainHintParameterName()).getOrElse(""), data.get("domain_hint").getOrElse("")))
					.getOrElse(Tuple.of("", ""));


			// Takes the five standard keys only where present (so login_hint is optional), then
			// adds scope and response_type=code. vavr merge keeps the existing value on a key
			// clash, so workaround entries cannot replace these. Workaround entries are merged
			// only when a Workaround exists. Blank keys or values are removed last, which also
			// drops an empty scope.
			return HashMap.ofEntries(List.of("client_id", "redirect_uri", "state", "nonce", "login_hint")
					.map(s -> Tuple.of(s, oidcData.get(s))))
					.filterValues(Option::isDefined).mapValues(Option::get)
					.merge(HashMap.of("scope", compileScope(scopes), "response_type", "code"))
					.merge(Workaround.option(oidcData).map(wa -> HashMap.ofEntries(domainHintParam, mfaParam)).getOrElse(HashMap.empty()))
					.filterKeys(StringUtils::isNotBlank)
					.filterValues(StringUtils::isNotBlank);
		}

		/**
		 * A null list counts as empty. Entries are trimmed, blanks and nulls dropped, duplicates
		 * removed keeping the first occurrence, and the rest space-joined, e.g. [" openid",
		 * "email", null, "openid", ""] gives "openid email".
		 */
		static String compileScope(List<String> scope) {
			return Option.of(scope).getOrElse(List.empty())
					.filter(Objects::nonNull).map(String::trim).filter(s -> !s.isEmpty())
					.distinct().intersperse(" ")
					.foldLeft("", String::concat);
		}


	}

	static class Resume {

		/**
		 * A Left passes through unchanged. A Right is kept only if its "sub" equals the subject of
		 * the stored "claims"; the get() there requires parseAndValidateIdToken to have run first,
		 * and getString throws if userinfo lacks "sub".
		 */
		final static Function2<Either<String, JSONObject>,
				OidcData, Either<String, JSONObject>> validateUserInfo
				= Function2.of((eitherUserinfo, data) -> eitherUserinfo.filterOrElse(json -> json.getString("sub")
				.equals(data.get("claims", Claims.class).get().getSubject()),
				invalidJson -> com.obtetro.oidc.Util.createErrorMessage("OIDC-HQP1VZ666O", "Invalid \"sub\"-claim: Value differs between ID Token and Userinfo.")
		));

		/**
		 * Null state or code become "", so in the generic flow a missing state fails the state
		 * comparison unless the stored state is also "".
		 */
		static Either<String, OidcData> run(OidcData oidcData, String maybeState, String maybeCode, OkHttpClient httpClient) {

			final String state = Option.of(maybeState).getOrElse("");
			final String code = Option.of(maybeCode).getOrElse("");

			return Match(oidcData.get("workaround").getOrElse("")).of(
					Case($(isEqual(GITHUB)), s -> githubResume(oidcData, code, httpClient)),
					Case($(), s -> generic(oidcData, state, code, httpClient)));

		}

		/**
		 * Plain OAuth with no ID token: gets an access token, fetches the user and the e-mail
		 * list, requires the chosen e-mail to contain "@", and stores the userinfo object with
		 * that e-mail added as "profile". Missing client credentials are sent as empty strings.
		 */
		static Either<String, OidcData> githubResume(OidcData oidcData, String code, OkHttpClient httpClient) {
			return oidcData.require(List.empty())
					.map(data -> data.update("token_endpoint", "https://github.com/login/oauth/access_token"))
					.flatMap(data -> fetchAccessTokenFromGitHub(code, data, httpClient))
					.flatMap(data -> Http.getJson(httpClient, "https://api.github.com/user", HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))), JSONObject.class)
							.map(json -> data.update("userinfo", json)))
					.flatMap(data -> Http.getJson(httpClient, "https://api.github.com/user/emails", HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))), JSONArray.class)
							.map(jsonArray -> data.update("email", extractGitHubEmailFromJsonArray(jsonArray).getOrElse(""))))
					.filterOrElse(data -> data.get("email").getOrElse("").contains("@"),
							invalidData -> com.obtetro.oidc.Util.createErrorMessage("OIDC-3EVSVDCK31", String.format("Unable to retrieve valid e-mail from GitHub. Found: %s", invalidData.get("email").getOrNull())))
					.flatMap(data -> Try.of(() -> data.get("userinfo", JSONObject.class).get())
							.mapTry(userInfoJson -> userInfoJson.put("email", data.get("email").get()))
							.toEither(com.obtetro.oidc.Util.createErrorMessage("OIDC-EPGC7W35CM", "Unable to consolidate Github Claims into user profile."))
							.map(profileJson -> data.update("profile", profileJson)));
		}

		/**
		 * A missing or non-String "amr" claim counts as no methods. Every space-separated value of
		 * require_amr must appear among the claimed ones, e.g. amr "pwd mfa" passes require_amr
		 * "mfa" but fails "otp". Without require_amr the required set is empty and the check
		 * passes.
		 */
		static boolean validateAmr(OidcData data, Claims claims) {
			final Seq<CharSeq> amrClaims = Try.of(() -> claims.get("amr", String.class)).map(CharSeq::of)
					.getOrElse(CharSeq::empty).trim().split(" ");
			final Seq<CharSeq> amrAssertions = data.get("require_amr").map(CharSeq::of).getOrElse(CharSeq.empty())
					.trim().split(" ")
					.filter(StringUtils::isNotBlank);

			return amrClaims.containsAll(amrAssertions);
		}

		/**
		 * Returns the email of the first entry whose "primary" is true (it may be "" when that
		 * entry has no email); a null array or no primary entry gives None.
		 */
		private static Option<String> extractGitHubEmailFromJsonArray(JSONArray jsonArray) {
			jsonArray = Option.of(jsonArray).getOrElse(new JSONArray());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject emailObject = jsonArray.optJSONObject(i);
				if (emailObject.optBoolean("primary")) return Option.of(emailObject.optString("email"));
			}
			return Option.none();
		}

		/**
		 * The order is deliberate: the state is checked before any network call. Then come the
		 * token exchange and the Bearer check. ID token validation stores "claims", which
		 * validateUserInfo and the final profile merge both read.
		 */
		static Either<String, OidcData> generic(OidcData oidcData, final String state, final String code, OkHttpClient httpClient) {

			Option<String> maybeState = Option.of(state);
			Option<String> maybeCode = Option.of(code);

			return oidcData.require(List.of("client_id", "client_secret", "token_endpoint", "issuer", "redirect_uri", "state", "nonce"))
					.filterOrElse(data -> data.get("state").equals(maybeState),
							invalidData -> com.obtetro.oidc.Util.createErrorMessage("OIDC-IQ1QPNB9NK", String.format("OIDC state mismatch. Expected %s, but got %s.", invalidData.get("state").get(), maybeState)))
					.flatMap(data -> fetchIdTokenFromIdp(maybeCode, data, httpClient))
					.filterOrElse(Resume::assertBearerToken, invalidData -> com.obtetro.oidc.Util.createErrorMessage("OIDC-RV67SUJAG2", "OIDC token type required to be 'Bearer' unless otherwise negotiated."))
					.flatMap(data -> parseAndValidateIdToken(data, httpClient))
					.flatMap(data -> getUserInfoJson(data, httpClient))
					.flatMap(data -> consolidateProfileData(data.get("claims", Claims.class).get(), data.get("userinfo", JSONObject.class).getOrElse(new JSONObject()))
							.map(profileDataJson -> data.update("profile", profileDataJson)));
		}

		/**
		 * Extracts id_token from token_response and tries both parsers. It then requires the
		 * issuer to equal the configured issuer or be allow-listed (or else a "tid" claim to be
		 * allow-listed). client_id must appear in aud, which is read as a JSON array or, failing
		 * that, as a single value: aud "abc" is not valid array text, so it becomes ["abc"]. A
		 * non-empty sub and validateAmr must also hold before the claims are stored.
		 */
		static Either<String, OidcData> parseAndValidateIdToken(OidcData data, OkHttpClient httpClient) {

			// Without an issuer_allowlist the allow-list is empty, so only the configured issuer
			// is accepted.
			Predicate<String> isAllowListedIssuer = Predicates.isIn((String[]) data.get("issuer_allowlist", String[].class).getOrElse(new String[]{}));

			// require("nonce") makes parsing fail when the token's nonce differs from the stored
			// one; that exception ends up as a Left from the parse attempts.
			JwtParser jwtParser = Jwts.parserBuilder()
					.require("nonce", data.get("nonce").getOrElse(""))
					.setAllowedClockSkewSeconds(300) // To allow for a maximum of 5 minutes clock skew.
					.setSigningKeyResolver(new SigningKeyResolverImpl(httpClient, (String) data.get("jwks_uri").getOrElse("")))
					.build();

			return data.get("token_response", JSONObject.class).toEither(com.obtetro.oidc.Util.createErrorMessage("OIDC-TEL61YMCM0", "token_response missing."))
					.map(tokenResponse -> Try.of(() -> tokenResponse.getString("id_token")))
					.flatMap(maybeToken -> maybeToken.fold(throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage("OIDC-ZJLKDA3Y6O", throwable.getMessage())), Either::right))
					.map(idTokenString -> {

						// The isSigned filter makes an unsigned token fail this attempt instead of
						// being parsed here.
						final java.util.function.Function<String, Either<String, Claims>> parseSignedIdToken = API.Function(signedIdToken ->
								Try.of(() -> signedIdToken).filterTry(jwtParser::isSigned)
										.mapTry(jwtParser::parseClaimsJws).mapTry(Jws::getBody).toEither().mapLeft(throwable ->
										com.obtetro.oidc.Util.createErrorMessage("OIDC-ELBJ4LUBCQ",
												"Unable to parse id_token as RSA-signed JWT: " + throwable.getMessage())));

						// Unsigned tokens are only accepted when the token endpoint is reached over TLS
						final java.util.function.Function<String, Either<String, Claims>> parseUnsignedIdToken = API.Function(unsignedIdToken ->
								Try.of(() -> unsignedIdToken).filterTry(_idTokenString -> Util.isUsingHttps(data.get("token_endpoint")))
										.mapTry(jwtParser::parseClaimsJwt).mapTry(Jwt::getBody).toEither()
										.mapLeft(t -> com.obtetro.oidc.Util.createErrorMessage("OIDC-F288ZJRZ6R",
												"Unable to parse id_token as TLS-transported, unsigned JWT: "
														+ t.getMessage())));

						// Both attempts always run. Later the first Right in the list is used, so
						// a signed parse wins if both succeed; if neither does, every Left message
						// is joined with " | " after the raw id_token.
						return List.of(parseSignedIdToken, parseUnsignedIdToken).map(f -> f.apply(idTokenString));
					})
					.filterOrElse( // Require that at least one parse attempt succeeded
							idTokenParsingAttempts -> idTokenParsingAttempts.map(Either::isRight).exists(isSuccessFul -> isSuccessFul),
							idTokenParsingAttempts ->
									com.obtetro.oidc.Util.createErrorMessage("OIDC-UXBRKQ93GH",
											List.of(String.format("Failed to parse id_token: %s",
													data.get("token_response", JSONObject.class).map(
															tokenResponse -> tokenResponse.getString("id_token")).getOrElse("< MISSING >")))
													.appendAll(idTokenParsingAttempts.filter(Either::isLeft).map(Either::getLeft)).intersperse(" | ")
													.fold("", String::concat))
					)
					.flatMap(idTokenParsingAttempts -> idTokenParsingAttempts.filter(Either::isRight).get())
					.filterOrElse(
							claims -> Option.of(claims.getIssuer())
									.filter(anyOf(is(data.get("issuer").getOrElse("")), isAllowListedIssuer))
									.orElse(Try.of(() -> (String) claims.get("tid", String.class)).toOption().filter(isAllowListedIssuer))
									.isDefined(),
							invalidClaims -> com.obtetro.oidc.Util.createErrorMessage("OIDC-4MKEL6LIBS", "Issuer of ID Token not trusted."))
					.filterOrElse(
							claims -> Try.of(() -> new JSONArray(Option.of(claims.getAudience()).getOrElse("")))
									.recover(throwable -> new JSONArray().put(Option.of(claims.getAudience()).getOrElse("")))
									.mapTry(jsonArray ->
											List.ofAll(jsonArray.toList()).map(Object::toString).filter(s -> s.length() > 0)
													.contains(data.get("client_id").getOrElse(""))
									).getOrElse(false),
							invalidClaims -> com.obtetro.oidc.Util.createErrorMessage("OIDC-QE4SODB4P1",
									"Expected aud claim to be: " + data.get("client_id").getOrNull() + ", but was: " + invalidClaims.get("aud")))
					.filterOrElse(claims -> StringUtils.isNotEmpty(claims.getSubject()),
							invalidClaims -> com.obtetro.oidc.Util.createErrorMessage("OIDC-STFHQ38H2J", "ID Token is REQUIRED to contain a subject identifier (sub parameter). Keys that exist in claims: " + invalidClaims.keySet()))
					.filterOrElse(claims -> validateAmr(data, claims),
							invalidClaims -> com.obtetro.oidc.Util.createErrorMessage("OIDC-QPUHZZ0D27", "User did not authenticate with an approved method (Required 'amr'-attribute missing from id-token.)"))
					.map(claims -> data.update("claims", claims));
		}

		/**
		 * token_type is compared case-insensitively; a missing token_response or token_type counts
		 * as not Bearer.
		 */
		private static Boolean assertBearerToken(OidcData data) {
			return data.get("token_response", JSONObject.class).map(json -> json.optString("token_type", "")).map(maybeBearerString -> maybeBearerString.equalsIgnoreCase("Bearer")).getOrElse(false);
		}

		/**
		 * Without an advertised list, client_secret_basic is assumed. The Case order fixes the
		 * preference as basic, then post, then none, whatever the list order, e.g. ["none",
		 * "client_secret_post"] selects post. No match gives a plain Left without an error code.
		 */
		private static Either<String, OidcData> fetchIdTokenFromIdp(Option<String> code, OidcData data, OkHttpClient httpClient) {

			List<String> authMethodsSupported =
					data.get("token_endpoint_auth_methods_supported", JSONArray.class).map(JSONArray::toList)
							.map(List::ofAll).map(list -> list.map(Object::toString)).getOrElse(List.of("client_secret_basic"));

			return Match(authMethodsSupported).<Function3<Option<String>, OidcData, OkHttpClient, Either<String, OidcData>>>option(
					Case($(supported -> supported.contains("client_secret_basic")),
							API.Function(Resume::fetchIdTokenFromIdpWithBasicAuth)),
					Case($(supported -> supported.contains("client_secret_post")),
							API.Function(Resume::fetchIdTokenFromIdpWithPostAuth)),
					Case($(supported -> supported.contains("none")),
							API.Function(Resume::fetchIdTokenFromIdpWithNoAuth)))
					.map(func -> func.apply(code, data, httpClient))
					.getOrElse(Either.left("token_endpoint_auth_methods_supported at IDP not compatible."));
		}

		/**
		 * Sends the client credentials in a Basic Authorization header. get() on token_endpoint
		 * relies on the earlier require check, and the chosen method is recorded as
		 * auth_method_used.
		 */
		private static Either<String, OidcData> fetchIdTokenFromIdpWithBasicAuth(Option<String> code, OidcData data, OkHttpClient httpClient) {
			return Http.postForJson(
					httpClient, data.get("token_endpoint").get(),
					HashMap.ofEntries(
							Tuple.of("Content-Type", "application/x-www-form-urlencoded"),
							Tuple.of("Authorization", Credentials.basic(data.get("client_id").getOrElse(""), data.get("client_secret").getOrElse("")))),
					HashMap.of(
							"grant_type", "authorization_code",
							"code", code.getOrElse(""),
							"redirect_uri", data.get("redirect_uri").getOrElse("")))
					.map(tokenJson -> data.update("token_response", tokenJson)
							.update("auth_method_used", "client_secret_basic"));
		}

		/**
		 * Sends the client credentials as form fields instead of a header.
		 */
		private static Either<String, OidcData> fetchIdTokenFromIdpWithPostAuth(Option<String> code, OidcData data, OkHttpClient httpClient) {
			return Http.postForJson(
					httpClient, data.get("token_endpoint").get(),
					HashMap.of(
							"Content-Type", "application/x-www-form-urlencoded"),
					HashMap.of(
							"grant_type", "authorization_code",
							"code", code.getOrElse(""),
							"client_id", data.get("client_id").getOrElse(""),
							"client_secret", data.get("client_secret").getOrElse(""),
							"redirect_uri", data.get("redirect_uri").getOrElse("")))
					.map(tokenJson -> data.update("token_response", tokenJson)
							.update("auth_method_used", "client_secret_post"));
		}

		/**
		 * Sends no client credentials at all.
		 */
		private static Either<String, OidcData> fetchIdTokenFromIdpWithNoAuth(Option<String> code, OidcData data, OkHttpClient httpClient) {
			return Http.postForJson(
					httpClient, data.get("token_endpoint").get(),
					HashMap.of(
							"Content-Type", "application/x-www-form-urlencoded"),
					HashMap.of(
							"grant_type", "authorization_code",
							"code", code.getOrElse(""),
							"redirect_uri", data.get("redirect_uri").getOrElse("")))
					.map(tokenJson -> data.update("token_response", tokenJson)
							.update("auth_method_used", "none"));
		}

		/**
		 * Reads the response as form-encoded text: the value after "access_token=" up to the next
		 * "&", not URL-decoded, e.g. "access_token=abc&scope=user" gives "abc". No match stores
		 * "", which then goes into the later GitHub API headers.
		 */
		private static Either<String, OidcData> fetchAccessTokenFromGitHub(String code, OidcData data, OkHttpClient httpClient) {

			final Function1<String, String> extractToken = Function1.of(s -> {
				Matcher matcher = Pattern.compile("access_token=([^&]+)").matcher(s);
				return matcher.find() ? matcher.group(1).trim() : "";
			});

			return Http.post(
					httpClient, data.get("token_endpoint").get(),
					HashMap.of(
							"Content-Type", "application/x-www-form-urlencoded",
							"Authorization", Credentials.basic(data.get("client_id").getOrElse(""), data.get("client_secret").getOrElse(""))),
					HashMap.of(
							"grant_type", "authorization_code",
							"code", code,
							"redirect_uri", data.get("redirect_uri").getOrElse(""))
			).map(extractToken).map(accessToken -> data.update("access_token", accessToken));
		}

		/**
		 * Userinfo is skipped, and the data returned unchanged, unless both access_token and
		 * userinfo_endpoint are present; otherwise the fetched JSON must pass validateUserInfo
		 * before it is stored.
		 */
		static Either<String, OidcData> getUserInfoJson(final OidcData data, OkHttpClient httpClient) {
			return (data.get("access_token").isEmpty() || data.get("userinfo_endpoint").isEmpty())
					? Either.right(data)
					: validateUserInfo.apply(
							Http.getJson(httpClient, data.get("userinfo_endpoint").getOrElse(""),
									HashMap.of("Authorization", "Bearer " + data.get("access_token").getOrElse("")),
									JSONObject.class), data)
							.map(userinfoJson -> data.update("userinfo", userinfoJson));
		}


		/**
		 * vavr merge keeps the first map's value on a clash, so ID token claims override userinfo
		 * fields of the same name.
		 */
		private static Either<String, JSONObject> consolidateProfileData(Claims claims, JSONObject json) {
			return Try.of(() -> new JSONObject(HashMap.ofAll(claims).merge(HashMap.ofAll(json.toMap())).toJavaMap()))
					.toEither(com.obtetro.oidc.Util.createErrorMessage("OIDC-K9UTXCQQTQ", "Unable to consolidate data from ID Token and UserInfo-endpoint."));
		}

	}

	static class SessionManagement {

		/**
		 * Both keys are required; the built URI is stored under "logout_uri".
		 */
		static Either<String, OidcData> run(OidcData oidcData) {
			return oidcData.require(List.of("end_session_endpoint", "post_logout_redirect_uri"))
					.map(SessionManagement::buildLogoutURI).map(logoutUri -> oidcData.update("logout_uri", logoutUri));
		}

		private static String buildLogoutURI(OidcData data) {
			return List.of(
					data.get("end_session_endpoint").getOrElse(""),
					List.of("post_logout_redirect_uri").filter(data::containsKey)
							.map(parameter -> Try.of(() -> URLEncoder.encode(data.get(parameter).getOrElse(""), "UTF-8"))
									.filter(url -> !url.isEmpty()).map(url -> String.format("%s=%s", parameter, url))
									.getOrElse("")).intersperse("&").foldLeft("?", String::concat)
			).map(logoutUri -> logoutUri.equals("?") ? "" : logoutUri).foldLeft("", String::concat);
		}
	}

}
