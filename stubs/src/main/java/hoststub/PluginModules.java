// Stand-in for the host program's plug-in loader, written for this project: it reads atlassian-plugin.xml
// and serves the plug-in's servlets, servlet filters and REST resources the way the host does.
package hoststub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The modules of atlassian-plugin.xml, created through the plug-in's Spring context and mounted in Jetty. */
public class PluginModules {
    private static final Logger log = LoggerFactory.getLogger(PluginModules.class);
    private static final List<String> LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    private final Document descriptor;
    private final AutowireCapableBeanFactory beans;
    private final String platformId;
    private final ClassLoader pluginLoader;
    /** Servlet modules that could not be created, by class name, with the reason (the host disables such modules). */
    public final Map<String, String> failed = new LinkedHashMap<>();

    public PluginModules(AutowireCapableBeanFactory beans, String platformId, ClassLoader pluginLoader) throws Exception {
        this.beans = beans;
        this.platformId = platformId;
        this.pluginLoader = pluginLoader;
        try (InputStream in = PluginModules.class.getResourceAsStream("/atlassian-plugin.xml")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            descriptor = factory.newDocumentBuilder().parse(in);
        }
    }

    public List<Element> modules(String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = descriptor.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                Element module = (Element) nodes.item(i);
                String application = module.getAttribute("application");
                if (application.isEmpty() || application.contains(platformId) || (platformId.equals("conf") && application.contains("confluence"))) {
                    result.add(module);
                }
            }
        }
        return result;
    }

    /** Creates a module's class with the plug-in's components and the host's services injected, or null if it can't. */
    public Object create(String className) {
        try {
            return beans.createBean(Class.forName(className, true, pluginLoader));
        } catch (Throwable e) {
            failed.put(className, String.valueOf(e));
            log.warn("Module {} not enabled: {}", className, e.toString());
            return null;
        }
    }

    /** Filters in host order (location, then weight), each at "/*" checking its own url-patterns. */
    public void mountFilters(ServletContextHandler context) {
        List<Element> filters = new ArrayList<>(modules("servlet-filter"));
        filters.sort((a, b) -> a.getAttribute("location").equals(b.getAttribute("location"))
                ? Integer.compare(weight(a), weight(b))
                : Integer.compare(LOCATIONS.indexOf(a.getAttribute("location")), LOCATIONS.indexOf(b.getAttribute("location"))));
        for (Element module : filters) {
            Object filter = create(module.getAttribute("class"));
            if (!(filter instanceof Filter)) {
                continue;
            }
            EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
            for (String d : texts(module, "dispatcher")) {
                dispatchers.add(DispatcherType.valueOf(d));
            }
            if (dispatchers.isEmpty()) {
                dispatchers.add(DispatcherType.REQUEST);
            }
            FilterHolder holder = new FilterHolder(new PatternFilter((Filter) filter, patterns(module)));
            holder.setName(module.getAttribute("key"));
            holder.setInitParameters(initParams(module));
            context.addFilter(holder, "/*", dispatchers);
        }
    }

    /** Servlets under /plugins/servlet, matched in descriptor order. */
    public void mountServlets(ServletContextHandler context) {
        Map<Pattern, HttpServlet> servlets = new LinkedHashMap<>();
        for (Element module : modules("servlet")) {
            Object servlet = create(module.getAttribute("class"));
            if (!(servlet instanceof HttpServlet)) {
                continue;
            }
            try {
                ((HttpServlet) servlet).init(config(module, context.getServletContext()));
            } catch (ServletException e) {
                failed.put(module.getAttribute("class"), e.toString());
                continue;
            }
            for (Pattern pattern : patterns(module)) {
                servlets.put(pattern, (HttpServlet) servlet);
            }
        }
        // as in the host, an exact pattern wins over one with a wildcard
        List<Map.Entry<Pattern, HttpServlet>> ordered = new ArrayList<>(servlets.entrySet());
        ordered.sort((a, b) -> Boolean.compare(a.getKey().pattern().contains(".*"), b.getKey().pattern().contains(".*")));
        context.addServlet(new ServletHolder("plugin-servlets", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
                for (Map.Entry<Pattern, HttpServlet> entry : ordered) {
                    if (entry.getKey().matcher(path).matches()) {
                        entry.getValue().service(req, resp);
                        return;
                    }
                }
                resp.sendError(404);
            }
        }), "/plugins/servlet/*");
    }

    /** The REST module's resources, found by @Path in its packages, at /rest/{path}/{version} and /rest/{path}/latest. */
    public void mountRest(ServletContextHandler context) {
        for (Element module : modules("rest")) {
            ResourceConfig config = new ResourceConfig();
            config.register(new JsonWriter());
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (String pkg : texts(module, "package")) {
                scanner.findCandidateComponents(pkg).forEach(definition -> {
                    Object resource = create(definition.getBeanClassName());
                    if (resource != null) {
                        config.register(resource);
                    }
                });
            }
            ServletHolder holder = new ServletHolder(module.getAttribute("key"), new ServletContainer(config));
            String base = "/rest" + module.getAttribute("path");
            context.addServlet(holder, base + "/" + module.getAttribute("version") + "/*");
            context.addServlet(holder, base + "/latest/*");
        }
    }

    /** The views of the web panels at a location whose condition holds, rendered with their context providers' models. */
    public String webPanels(String location) throws IOException {
        StringWriter html = new StringWriter();
        for (Element panel : modules("web-panel")) {
            if (panel.getAttribute("location").equals(location) && holds(panel, Map.of())) {
                Element view = (Element) panel.getElementsByTagName("resource").item(0);
                beans.getBean(TemplateRenderer.class).render(view.getAttribute("location"), context(panel, Map.of()), html);
            }
        }
        return html.toString();
    }

    /** The web items of a section whose condition holds, by weight: each label with its link rendered from the context provider's model. */
    public List<Map.Entry<String, String>> webItems(String section, Map<String, Object> context) {
        List<Map.Entry<String, String>> items = new ArrayList<>();
        modules("web-item").stream().filter(item -> item.getAttribute("section").equals(section) && holds(item, context))
                .sorted((a, b) -> Integer.compare(weight(a), weight(b))).forEach(item -> {
                    StringWriter link = new StringWriter();
                    Velocity.evaluate(new VelocityContext(new HashMap<>(context(item, context))), link, item.getAttribute("key"), texts(item, "link").get(0));
                    items.add(Map.entry(texts(item, "label").get(0), link.toString()));
                });
        return items;
    }

    /** A web fragment's condition (none: it holds), created and given its params; one that can't be created doesn't hold. */
    private boolean holds(Element module, Map<String, Object> context) {
        Element element = (Element) module.getElementsByTagName("condition").item(0);
        if (element == null) {
            return true;
        }
        Condition condition = (Condition) create(element.getAttribute("class"));
        if (condition == null) {
            return false;
        }
        condition.init(params(element));
        return condition.shouldDisplay(context);
    }

    /** The model a web fragment renders with: its context provider's, or the context given if it has none. */
    private Map<String, Object> context(Element module, Map<String, Object> context) {
        Element element = (Element) module.getElementsByTagName("context-provider").item(0);
        if (element == null) {
            return context;
        }
        ContextProvider provider = (ContextProvider) create(element.getAttribute("class"));
        provider.init(params(element));
        return provider.getContextMap(context);
    }

    private static Map<String, String> params(Element element) {
        Map<String, String> params = new HashMap<>();
        NodeList nodes = element.getElementsByTagName("param");
        for (int i = 0; i < nodes.getLength(); i++) {
            params.put(((Element) nodes.item(i)).getAttribute("name"), nodes.item(i).getTextContent().trim());
        }
        return params;
    }

    private static int weight(Element module) {
        return module.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(module.getAttribute("weight"));
    }

    private static List<String> texts(Element module, String tag) {
        List<String> result = new ArrayList<>();
        NodeList nodes = module.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent().trim());
        }
        return result;
    }

    /** A url-pattern as the host reads it: '*' stands for any text. */
    private static List<Pattern> patterns(Element module) {
        List<Pattern> result = new ArrayList<>();
        for (String pattern : texts(module, "url-pattern")) {
            result.add(Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))));
        }
        return result;
    }

    private static Map<String, String> initParams(Element module) {
        Map<String, String> params = new HashMap<>();
        NodeList nodes = module.getElementsByTagName("init-param");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element param = (Element) nodes.item(i);
            params.put(texts(param, "param-name").get(0), texts(param, "param-value").get(0));
        }
        return params;
    }

    private static ServletConfig config(Element module, ServletContext servletContext) {
        Map<String, String> params = initParams(module);
        return new ServletConfig() {
            public String getServletName() { return module.getAttribute("key"); }
            public ServletContext getServletContext() { return servletContext; }
            public String getInitParameter(String name) { return params.get(name); }
            public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
        };
    }

    /** The host's REST modules write returned Java objects as JSON; the host brings its own JSON provider for them. */
    @javax.ws.rs.Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    static class JsonWriter implements javax.ws.rs.ext.MessageBodyWriter<Object> {
        private final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper()
                .configure(com.fasterxml.jackson.core.JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        @Override
        public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, java.lang.annotation.Annotation[] annotations, javax.ws.rs.core.MediaType mediaType) {
            return javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType) && !(CharSequence.class.isAssignableFrom(type) || type == byte[].class);
        }

        @Override
        public void writeTo(Object value, Class<?> type, java.lang.reflect.Type genericType, java.lang.annotation.Annotation[] annotations, javax.ws.rs.core.MediaType mediaType,
                javax.ws.rs.core.MultivaluedMap<String, Object> headers, java.io.OutputStream out) throws IOException {
            mapper.writeValue(out, value);
        }
    }

    /** Runs the plug-in's filter only for the paths its url-patterns name, as the host does. */
    static class PatternFilter implements Filter {
        private final Filter filter;
        private final List<Pattern> patterns;

        PatternFilter(Filter filter, List<Pattern> patterns) {
            this.filter = filter;
            this.patterns = patterns;
        }

        @Override
        public void init(FilterConfig config) throws ServletException {
            filter.init(config);
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            String path = req.getRequestURI().substring(req.getContextPath().length());
            if (patterns.stream().anyMatch(p -> p.matcher(path).matches())) {
                filter.doFilter(request, response, chain);
            } else {
                chain.doFilter(request, response);
            }
        }

        @Override
        public void destroy() {
            filter.destroy();
        }
    }
}
