// Stand-in for the build server's request handling, written for this project: its web framework's multipart wrapper.
package hoststub.platform;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

import com.opensymphony.xwork2.DefaultLocaleProvider;

/**
 * Hands a multipart request on wrapped in Struts' MultiPartRequestWrapper, its parts parsed into files under saveDir
 * with Struts' default limits and encoding, as the build server does; the files are removed after the request.
 */
public class StrutsMultipartFilter implements Filter {
    private final File saveDir;

    public StrutsMultipartFilter(File saveDir) {
        this.saveDir = saveDir;
    }

    public void init(FilterConfig config) { }
    public void destroy() { }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!ServletFileUpload.isMultipartContent((HttpServletRequest) request)) {
            chain.doFilter(request, response);
            return;
        }
        saveDir.mkdirs();
        JakartaMultiPartRequest parts = new JakartaMultiPartRequest();
        parts.setMaxSize("2097152");
        parts.setMaxStringLength("4096");
        parts.setDefaultEncoding("UTF-8");
        MultiPartRequestWrapper wrapper = new MultiPartRequestWrapper(parts, (HttpServletRequest) request, saveDir.getPath(),
                new DefaultLocaleProvider(), true);
        try {
            chain.doFilter(wrapper, response);
        } finally {
            wrapper.cleanUp();
        }
    }
}
