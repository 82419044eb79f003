package com.zenrozo.restcbb.impl.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlets.DoSFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 流量限制Filter
 *
 *
 */
public class TrafficFilter extends DoSFilter {
    static final String HTTPMETHOD_INIT_PARAM = "httpMethods";

    static final String EXCLUDEPATTERN_INIT_PARAM = "excludePatterns";

    private static final Logger LOG = LoggerFactory.getLogger(TrafficFilter.class);

    private static final int WILDCARD_SUFFIX_LENGTH = 2;

    /**
     * Empty means every method is rate-limited. These are copy-on-write lists, so doFilter can
     * iterate them while they are being replaced.
     */
    private final List<String> httpMethods = new CopyOnWriteArrayList<String>();

    private final List<String> excludePatterns = new CopyOnWriteArrayList<String>();

    @Override
    public void init(FilterConfig filterConfig) {
        try {
            super.init(filterConfig);
        } catch (ServletException e) {
            // The error is logged, not rethrown, so the method and exclude lists below are still
            // loaded.
            LOG.error("Sevlet Exception happened! Error message is {}", e.getMessage());
        }

        // Get jetty context init param
        String parameter = filterConfig.getInitParameter(HTTPMETHOD_INIT_PARAM);
        if (parameter != null) {
            setHttpMethods(parameter);
        }

        // Get jetty context init param
        parameter = filterConfig.getInitParameter(EXCLUDEPATTERN_INIT_PARAM);
        if (parameter != null) {
            setExcludePatterns(parameter);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
            ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // If HttpMethods has been set and current Http Method
        // does not contain in HttpMethods, skip this filter
        if (!httpMethods.isEmpty() && !checkHttpMethods(httpRequest.getMethod())) {
            filterChain.doFilter(request, response);
            return;
        }

        // If URI contains in ExcludePatterns, skip this filter
        if (checkExcludePatterns(httpRequest.getRequestURI())) {
            filterChain.doFilter(request, response);
            return;
        }

        // Only requests that pass both checks reach DoSFilter's limiting.
        super.doFilter(request, response, filterChain);
    }

    @Override
    protected String extractUserId(ServletRequest request) {
        return super.extractUserId(request);
    }

    // Resolution HttpMethods string need to filter with comma
    private void setHttpMethods(String value) {
        // Entries are trimmed and empty ones are dropped. For example, "GET, post ,," gives [GET,
        // post], and these are later compared ignoring case.
        List<String> result = new ArrayList<>();
        for (String method : value.split(",")) {
            if (method != null) {
                method = method.trim();
                if (method.length() > 0) {
                    result.add(method);
                }
            }
        }
        httpMethods.clear();
        httpMethods.addAll(result);
    }

    // Resolution ExcludePatterns string need to filter with comma
    private void setExcludePatterns(String value) {
        // Same parsing as methods. For example, " /health , *.js" gives [/health, *.js].
        List<String> result = new ArrayList<>();
        for (String pattern : value.split(",")) {
            if (pattern != null) {
                pattern = pattern.trim();
                if (pattern.length() > 0) {
                    result.add(pattern);
                }
            }
        }
        excludePatterns.clear();
        excludePatterns.addAll(result);
    }

    private boolean checkHttpMethods(String candidate) {
        for (String method : httpMethods) {
            if (method.equalsIgnoreCase(candidate)) {
            	return true;
            }
        }
        return false;
    }

    /**
     * The candidate is the raw request URI, which includes the context path, so patterns must
     * include it too.
     */
    private boolean checkExcludePatterns(String candidate) {
        for (String pattern : excludePatterns) {
            if (pathMatch(pattern, candidate)) {
            	return true;
            }
        }
        return false;
    }

    private boolean pathMatch(String pattern, String path) {
        // An empty pattern matches only the root path "/".
        if (pattern.isEmpty()) {
        	return "/".equals(path);
        }
        // A pattern starting with * is a suffix match. For example, *.js against /a/b.js compares
        // ".js" with the last three characters. A path shorter than the suffix gives a negative
        // offset, so regionMatches returns false.
        final char first = pattern.charAt(0);
        // If candidate is a path pattern
        if (first == '/') {
            return isAllPathMatch(pattern, path);
        } else {
            // If candidate is only a .ext pattern
            return first == '*' && path.regionMatches(path.length() - pattern.length() + 1, pattern, 1, pattern.length() - 1);
        }
    }

    private boolean isAllPathMatch(String pattern, String path) {
        // Exact match
        if (pattern.equals(path)) {
        	return true;
        }
        // Match the directory and the paths under it
        final int cpl = pattern.length() - WILDCARD_SUFFIX_LENGTH;
        if (pattern.endsWith("/*") && path.regionMatches(0, pattern, 0, cpl)) {
            return (path.length() == cpl || '/' == path.charAt(cpl));
        }
        return false;
    }
    
    
    @Override
    public void destroy() {
        super.destroy();
        // Cleared after super.destroy, so a filter reused without calling init again limits every
        // method and excludes nothing.
        httpMethods.clear();
        excludePatterns.clear();
    }
}
