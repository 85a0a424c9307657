/*
 * A servlet filter that answers with 403 any request whose path ends in a protected extension,
 * unless the path ends in an excluded suffix. The container calls init, or setFilterConfig when
 * init has not run; either stores the config and has initFilter read the comma-separated protect
 * and exclude lists from init parameters, falling back to the defaults. doFilter marks each
 * request with an attribute so the check runs once per request; later dispatches of the same
 * request pass straight through.
 */
package com.cj.fileaccess;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Protects *.jsp files by preventing direct data access.
 * @version 1.3
 */
public class FileAccessFilter implements Filter, FileAccess_Const {
    private FilterConfig config;
    private boolean no_init = true;
    private String protect, exclude;
    
    public void init(FilterConfig filterConfig) throws ServletException {
        config = filterConfig;
        no_init = false;
        System.out.println("File access filter "+CPR+VERSION);
        initFilter();

    }
    public void destroy() {
        config = null;
    }

    public FilterConfig getFilterConfig() {
        return config;
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        // initializes the filter only if init has not been called yet
        if(no_init) {
            // The flag is cleared first, so any later call to this method does nothing.
            no_init = false;
            config = filterConfig;
            System.out.println("File access filter "+CPR+VERSION);
            initFilter();
        }
    }        
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        // Non-HTTP requests and requests already carrying the marker skip the check and go down
        // the chain.
        if(req.getAttribute(FILEACCESSFILTER)==null && req instanceof HttpServletRequest) {
            req.setAttribute(FILEACCESSFILTER, Boolean.TRUE);
            HttpServletRequest hreq = (HttpServletRequest) req;
            String servletPath = hreq.getServletPath();
            String pathInfo = hreq.getPathInfo();
            // Either part may be null, for example "/app" plus "/page.jsp" gives "/app/page.jsp".
            String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
            if(protectFile(path)) {
                ((HttpServletResponse) res).sendError(HttpServletResponse.SC_FORBIDDEN, PROHIBITED);
                return;
            }
        }
        fc.doFilter(req, res);
    }

    public void initFilter() {
        protect = config.getInitParameter(PROTECT);
        if(protect==null) protect = DEFAULT_PROTECT;
        exclude = config.getInitParameter(EXCLUDE);
        if(exclude==null) exclude = DEFAULT_EXCLUDE;
    }
    
    /**
     * Protect tokens are extensions matched with a leading dot; exclude tokens are raw suffixes
     * and win. With the defaults, "/a/page.jsp" is protected, while "/index.jsp" and
     * "/myindex.jsp" are not.
     */
    private boolean protectFile(String path) {

        boolean isProtected = false;
        StringTokenizer st = new StringTokenizer(protect, ", \t\n\r\f");
        while(st.hasMoreTokens()) {
            String extension = st.nextToken();
            if(endsWithIgnoreCase(path, "."+extension)) {
                isProtected = true;
                break;
            }
        }
        st = new StringTokenizer(exclude, ", \t\n\r\f");
        while(st.hasMoreTokens()) {
            if(endsWithIgnoreCase(path, st.nextToken())) {
                isProtected = false;
                break;
            }
        }
        return isProtected;
    }

    private static boolean endsWithIgnoreCase(String s, String suffix) {
        int off = s.length() - suffix.length();
        // A negative offset means the suffix is longer than the string, so it cannot match.
        return off >= 0 && s.regionMatches(true, off, suffix, 0, suffix.length());
    }
}
