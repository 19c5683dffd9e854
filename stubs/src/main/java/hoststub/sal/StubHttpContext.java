// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.web.context.HttpContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request and response the current thread serves. The host's outermost filter calls set(...) when a
 * request comes in and clear() when it is done.
 */
public class StubHttpContext implements HttpContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static void set(HttpServletRequest request, HttpServletResponse response) {
        REQUEST.set(request);
        RESPONSE.set(response);
    }

    public static void clear() {
        REQUEST.remove();
        RESPONSE.remove();
    }

    public static HttpServletRequest currentRequest() {
        return REQUEST.get();
    }

    @Override
    public HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    @Override
    public HttpServletResponse getResponse() {
        return RESPONSE.get();
    }
}
