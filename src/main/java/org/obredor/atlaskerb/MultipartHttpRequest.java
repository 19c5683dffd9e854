/*
 * Request wrapper that adds access to uploaded files by form field name, returning the raw bytes
 * and the client's filename; subclasses supply the parsing.
 */
package org.obredor.atlaskerb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public abstract class MultipartHttpRequest extends HttpServletRequestWrapper {
    public MultipartHttpRequest(HttpServletRequest request) {
        super(request);
    }

    public abstract byte[] getFile(String formField);

    public abstract String getFilename(String formField);
}
