/*
 * Runs the filter in an embedded Jetty in front of a servlet that answers "ok", or forwards
 * "/forward" to "/secret.jsp", and reads the status of each request through a local connector.
 */
package com.cj.fileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

public class FileAccessFilterTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own server,
     * connector and context and configures them before calling start.
     */
    private final Server server = new Server();
    private final LocalConnector connector = new LocalConnector(server);
    private final ServletContextHandler context = new ServletContextHandler();

    /** Started as a container that never calls init would start it. */
    public static class LegacyStartFilter extends FileAccessFilter {
        /**
         * super.init is never called, so the filter receives its configuration only through
         * setFilterConfig, and the later null call must not undo it;
         * setFilterConfigStartsEachInstance checks this.
         */
        public void init(FilterConfig config) {
            setFilterConfig(config);
            setFilterConfig(null);
        }
    }

    private void addFilter(Class<? extends Filter> type, String path, String... params) {
        FilterHolder holder = new FilterHolder(type);
        // The params are read as name/value pairs, so an odd count throws on params[i+1].
        for(int i = 0; i < params.length; i += 2) holder.setInitParameter(params[i], params[i+1]);
        // Adding FORWARD makes the filter run again on the dispatch to /secret.jsp, which
        // forwardOfCheckedRequestPasses relies on.
        context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
    }

    private void start() throws Exception {
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
                // The forwarded path /secret.jsp reaches this same servlet and prints "ok", so a
                // 200 means the filter let the forward through.
                if(req.getServletPath().equals("/forward")) req.getRequestDispatcher("/secret.jsp").forward(req, res);
                else res.getWriter().print("ok");
            }
        }), "/");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    private String get(String path) throws Exception {
        // With HTTP/1.0 the connection closes after one response, so the whole response comes back
        // as a single string.
        return connector.getResponse("GET "+path+" HTTP/1.0\r\n\r\n");
    }

    private int status(String path) throws Exception {
        // "HTTP/1.1 " is nine characters long, so characters 9 to 12 of "HTTP/1.1 403 Forbidden"
        // give "403".
        return Integer.parseInt(get(path).substring(9, 12));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void defaultsProtectJspButIndex() throws Exception {
        addFilter(FileAccessFilter.class, "/*");
        start();
        String res = get("/a/page.jsp");
        assertTrue(res, res.startsWith("HTTP/1.1 403") && res.contains(FileAccess_Const.PROHIBITED));
        // The upper-case path is expected to be blocked too, so the extension match ignores case.
        assertEquals(403, status("/A/PAGE.JSP"));
        assertEquals(200, status("/index.jsp"));
        assertEquals(200, status("/page.html"));
    }

    @Test
    public void initParamsReplaceDefaults() throws Exception {
        addFilter(FileAccessFilter.class, "/*", "protect", "jsp, txt", "exclude", "index.html, public.txt");
        start();
        assertEquals(403, status("/notes.txt"));
        // index.jsp is blocked here because the exclude list replaced the default one and names
        // only index.html and public.txt.
        assertEquals(403, status("/index.jsp"));
        assertEquals(200, status("/public.txt"));
    }

    @Test
    public void forwardOfCheckedRequestPasses() throws Exception {
        addFilter(FileAccessFilter.class, "/*");
        start();
        assertEquals(200, status("/forward"));
    }

    @Test
    public void setFilterConfigStartsEachInstance() throws Exception {
        // No request below targets /other/, so every status comes from the LegacyStartFilter
        // instance; page.jsp passing shows its "txt" setting replaced the jsp default.
        addFilter(FileAccessFilter.class, "/other/*");
        addFilter(LegacyStartFilter.class, "/*", "protect", "txt");
        start();
        assertEquals(403, status("/notes.txt"));
        assertEquals(200, status("/page.jsp"));
    }
}
