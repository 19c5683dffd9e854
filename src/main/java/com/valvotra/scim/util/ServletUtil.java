/*
 * Turns servlet request headers and parameters into immutable vavr maps from the lower-cased name
 * to the list of its values, so later lookups need not care about the case the client used.
 */
package com.valvotra.scim.util;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class ServletUtil {

	public static Map<String, List<String>> getHeaderMap(HttpServletRequest req) {
		return List.ofAll(Collections.list(req.getHeaderNames()))
				.toMap(it -> Tuple.of(StringUtils.lowerCase(it), List.ofAll(Collections.list(req.getHeaders(it)))));
	}

	public static Map<String, List<String>> getParameterMap(HttpServletRequest req) {
		// Each parameter's String[] becomes a List, and if two names collide after lower-casing,
		// only one value list survives.
		return HashMap.<String, String[]>ofAll(req.getParameterMap())
				.map((k, v) -> Tuple.of(StringUtils.lowerCase(k), List.of(v)));
	}
}
