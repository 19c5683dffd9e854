/*
 * Servlet filter that, for requests from an allowed remote address carrying a valid email address
 * in a configured header, rewrites the HTML response to insert a script and two rendered templates
 * right after the "<head>" tag. doFilter resolves the address through getEmailFromHeader. When one
 * is found, it hands the chain a response wrapper whose getOutputStream lazily builds an
 * InjectingOutputStream; otherwise the request passes through untouched. The injecting stream
 * scans each byte-array write for the tag and splices the markup in, using the filter's renderer
 * and logger through the enclosing instance.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class ServiceDeskSignupFilter implements Filter {

    /**
     * Renders the .vm templates spliced into the page head; the inner stream reaches it through
     * the enclosing filter instance.
     */
    private final TemplateRenderer templateRenderer;
    /**
     * Supplies the allowed address list and the header name read by getEmailFromHeader.
     */
    private final KerbConfManager kerbConfManager;
    private final Logger log = LoggerFactory.getLogger(ServiceDeskSignupFilter.class);

    @Inject
    public ServiceDeskSignupFilter(@ComponentImport TemplateRenderer templateRenderer, KerbConfManager kerbConfManager) {
        this.templateRenderer = templateRenderer;
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Returns the header's email only when both gates pass: the client address matches the
     * configured unblocked list, and a header name is configured. The value must then parse as an
     * internet address, so a missing header, an empty value or malformed text all yield null.
     */
    public static String getEmailFromHeader(HttpServletRequest req, KerbConfManager kerbConfManager) {
        String remoteAddr = req.getRemoteAddr();
        String emailFromHeader = null;
        boolean headerUsernameIpUnblocked = InternetAddressUtils.isAddressPermissionMatch(remoteAddr, kerbConfManager.getHeaderUsernameIpUnblockedList());
        if (headerUsernameIpUnblocked && kerbConfManager.getHeaderEmailAttribute() != null) {
            emailFromHeader = req.getHeader(kerbConfManager.getHeaderEmailAttribute());

        }

        return isValidEmailAddress(emailFromHeader)?emailFromHeader:null;
    }

    /**
     * Treats null as invalid; both the constructor and validate report problems through
     * AddressException, which the single catch turns into false.
     */
    private static boolean isValidEmailAddress(String email) {
        boolean result = true;
        if (email == null) {
            return false;
        }
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
        } catch (AddressException ex) {
            result = false;
        }
        return result;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // no op
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Only wrap the response when an email header came from an allowed remote address

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        String emailFromHeader = getEmailFromHeader(req, kerbConfManager);

        // A null result from getEmailFromHeader also fails isNotBlank, so only a validated address
        // leads to wrapping.
        if (StringUtils.isNotBlank(emailFromHeader)) {
            chain.doFilter(req, new HttpServletResponseWrapper(resp) {
                // Created on the first getOutputStream call and reused afterwards, so every caller
                // writes through the same injecting stream; getWriter is not overridden, so text
                // written through the writer passes on unchanged.
                ServletOutputStream out;

                @Override
                public ServletOutputStream getOutputStream() throws IOException {
                    if (out == null) {
                        log.debug("Setting up ServiceDeskSignupFilter. ServletOutputStream out == null");
                        out = new InjectingOutputStream(emailFromHeader, super.getOutputStream());
                    }
                    return out;
                }
            });
        } else {
            chain.doFilter(req, resp);
        }
    }

    @Override
    public void destroy() {
        // no op
    }

    /**
     * Forwards bytes to the wrapped stream and rewrites only calls to write(byte[], int, int);
     * single-byte writes are passed on as is, so a tag sent byte by byte is never seen.
     */
    private class InjectingOutputStream extends ServletOutputStream {

        private final ServletOutputStream out;
        private final byte[] headStart;
        private final String emailFromHeader;

        public InjectingOutputStream(String emailFromHeader, ServletOutputStream outputStream) {
            this.emailFromHeader = emailFromHeader;
            this.out = outputStream;
            // The tag is matched as exact UTF-8 bytes, case-sensitively and without attributes, so
            // "<HEAD>" or a head tag with attributes does not trigger injection.
            this.headStart = "<head>".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // head is an absolute index into b, not relative to off. Example: off=0, len=20, tag
            // at 5: the first write sends bytes 0 to 10 (11 bytes, tag included), then the
            // injected markup, then 20-5-6=9 bytes from index 11. Only this call's slice is
            // searched, so a tag split across two writes is not found, and each call whose slice
            // holds the tag gets its own injection.
            int head = findHeadStart(b, off, len);
            if (head != -1) {
                // Found <head> tag--write up to head before writing our tag
                out.write(b, off, head - off + headStart.length);

                StringWriter inject = new StringWriter();
                log.debug("Writing js changes. emailFromHeader: " + emailFromHeader);
                Map<String, Object> model = new HashMap<>();
                // The address is escaped for a single-quoted JavaScript string; the templates
                // receive the raw value through the model and render after the script into the
                // same buffer.
                inject.append("<script type=\"text/javascript\">emailFromHeader = '")
                        .append(StringEscapeUtils.escapeJavaScript(emailFromHeader))
                        .append("'</script>");
                model.put("emailFromHeader", emailFromHeader);
                templateRenderer.render("templates/atlaskerb/jsd-signup-email-signup.vm", model, inject);
                templateRenderer.render("templates/atlaskerb/jsd-signup.vm", model, inject);
                // The rendered markup is encoded as UTF-8 whatever charset the response declares.
                out.write(inject.toString().getBytes(StandardCharsets.UTF_8));
                out.write(b, head + headStart.length, off + len - head - headStart.length);
            } else {
                out.write(b, off, len);
            }
        }

        private int findHeadStart(byte[] b, int off, int len) {
            int i = off;
            // The last start position is off+len-6, so the six-byte compare never reads past the
            // slice; a slice shorter than the tag skips the loop and returns -1.
            while (i <= (off + len - headStart.length)) {
                if (findHeadStart(b, i)) {
                    return i;
                }
                i++;
            }
            return -1;
        }

        private boolean findHeadStart(byte[] b, int i) {
            for (int h = 0; h < headStart.length; h++) {
                if (b[i + h] != headStart[h]) return false;
            }
            return true;
        }


        @Override
        public boolean isReady() {
            return out.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            out.setWriteListener(writeListener);
        }
    }
}
