/*
 * Wraps a servlet response so code further down the chain cannot change the status or send an
 * error; headers pass through, except a repeated WWW-Authenticate. The first WWW-Authenticate
 * header wins, so an existing Negotiate challenge stays the only one.
 */
package org.obredor.atlaskerb.hostapp;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusPreservingResponse extends HttpServletResponseWrapper {

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	public StatusPreservingResponse(HttpServletResponse resp) {
		super(resp);
	}

	/**
	 * Ignored, like the other status and error methods, so the status already on the response is
	 * kept.
	 */
	@Override
	public void setStatus(int sc, String sm) {
	}

	@Override
	public void addHeader(String name, String value) {
		// getHeader reads the wrapped response, so a challenge added earlier, directly or through
		// this wrapper, blocks later ones; setHeader is not overridden and can still replace it.
		if ("WWW-Authenticate".equalsIgnoreCase(name) && getHeader("WWW-Authenticate") != null) {
			log.debug("resp.addHeader('{}', '{}') dropped: Negotiate already requested (Kerberos for REST).", name, value);
		} else {
			super.addHeader(name, value);
		}
	}

	@Override
	public void setStatus(int sc) {
	}

	@Override
	public void sendError(int sc, String msg) {
	}

	@Override
	public void sendError(int sc) {
	}

}
