/*
 * Records each HTTP request and response in thread-local slots while the rest of the filter chain
 * runs, so the Fenmeno reporting library can attach details about them to its reports. At init,
 * the filter registers a provider with Fenmeno. That provider has no parameters of its own for the
 * request, so it reads the current thread's slots and writes request, cookie, session, attribute,
 * parameter and response sections into the JSON object it is handed. doFilter fills the slots
 * before calling the chain and clears them in a finally block. Any Exception from the chain is
 * passed to Fenmeno.uncaught and then rethrown. A JSON error during collection switches collection
 * off for every thread.
 */
package io.fenmeno.library.servlet;

import io.fenmeno.library.IExtra;
import io.fenmeno.library.Fenmeno;
import io.fenmeno.library.Utility;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A servlet filter implementation of the Fenmeno client to collect uncaught server exceptions. To register this
 * filter, add the following to the web.xml deployment descriptor.
 * <blockquote><pre>
 * &lt;filter&gt;
 *   &lt;filter-name&gt;Fenmeno Servlet Filter&lt;/filter-name&gt;
 *   &lt;filter-class&gt;io.fenmeno.library.servlet.FenmenoServletFilter&lt;/filter-class&gt;
 * &lt;/filter&gt;
 *
 * &lt;filter-mapping&gt;
 *   &lt;filter-name&gt;Fenmeno Servlet Filter&lt;/filter-name&gt;
 *   &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </pre></blockquote>
 */
@WebFilter(filterName = "FenmenoServletFilter", urlPatterns = "/*")
public class FenmenoServletFilter implements Filter {
    /**
     * Provider that fills the JSON object Fenmeno passes in, using the request and response held
     * in the calling thread's slots.
     */
    private static class Extra implements IExtra {
        private static void getAttributes(HttpServletRequest request, JSONObject extra) throws JSONException {
            JSONObject attributes = new JSONObject();

            // Each attribute is stored under its own name. The "Attributes" section is added only
            // when at least one attribute exists, so empty sections are left out of the report.
            for (String name : Utility.convertToList(request.getAttributeNames())) {
                attributes.put(name, request.getAttribute(name));
            }

            if (attributes.length() > 0) {
                extra.put("Attributes", attributes);
            }
        }

        private static void getCookies(HttpServletRequest request, JSONObject extra) throws JSONException {
            JSONObject cookies = new JSONObject();
            Cookie[] cookieArray = request.getCookies();

            // getCookies returns null when the request carries no cookies, so that case yields no
            // "Cookies" section.
            if (cookieArray != null) {
                for (Cookie cookie : cookieArray) {
                    // If two cookies share a name, the later one overwrites the earlier, so only
                    // the last value is kept.
                    cookies.put(cookie.getName(), cookie.getValue());
                }
            }

            if (cookies.length() > 0) {
                extra.put("Cookies", cookies);
            }
        }

        private static void getHeaders(HttpServletRequest request, JSONObject requestJson) throws JSONException {
            JSONObject headers = new JSONObject();

            for (String name : Utility.convertToList(request.getHeaderNames())) {
                // Cookies are collected separately
                if (name.equalsIgnoreCase("cookie")) {
                    continue;
                }

                JSONArray values = Utility.convertToJSONArray(request.getHeaders(name));

                // A header with one value is stored as a plain string and one with several as an
                // array, so two Accept values become ["a","b"]. A header with no values is
                // dropped.
                if (values.length() == 1) {
                    headers.put(name, values.get(0));
                }
                else if (values.length() > 1) {
                    headers.put(name, values);
                }
            }

            if (headers.length() > 0) {
                requestJson.put("Headers", headers);
            }
        }

        private static void getHeaders(HttpServletResponse response, JSONObject responseJson) throws JSONException {
            JSONObject           headers     = new JSONObject();
            Collection<String>   headerNames = response.getHeaderNames();

            // Only when the names collection is non-null can a "Headers" section be added to the
            // response.
            if (headerNames != null) {
                for (String name : headerNames) {
                    JSONArray values = Utility.convertToJSONArray(response.getHeaders(name));

                    if (values.length() == 1) {
                        headers.put(name, values.get(0));
                    }
                    else if (values.length() > 1) {
                        headers.put(name, values);
                    }
                }

                if (headers.length() > 0) {
                    responseJson.put("Headers", headers);
                }
            }
        }

        private static void getParameters(HttpServletRequest request, JSONObject extra) throws JSONException {
            Map<String, String[]> parameterList = request.getParameterMap();
            JSONObject            parameters;

            if (parameterList != null) {
                parameters = new JSONObject();

                for (String name : parameterList.keySet()) {
                    String[] values = parameterList.get(name);

                    // A null value array is recorded as an empty string and a single value as a
                    // string. Any other length, including zero, becomes a JSON array.
                    if (values == null) {
                        parameters.put(name, "");
                    }
                    else if (values.length == 1) {
                        parameters.put(name, values[0]);
                    }
                    else {
                        parameters.put(name, Utility.convertToJSONArray(values));
                    }
                }

                if (parameters.length() > 0) {
                    extra.put("Parameters", parameters);
                }
            }
        }

        private static void getRequest(HttpServletRequest request, JSONObject extra) throws JSONException {
            JSONObject requestJson = new JSONObject();

            requestJson.put("Authentication Type", request.getAuthType());
            requestJson.put("Character Encoding", request.getCharacterEncoding());
            requestJson.put("Content Length", request.getContentLength());
            requestJson.put("Content Type", request.getContentType());
            requestJson.put("Context Path", request.getContextPath());
            requestJson.put("Local Address", request.getLocalAddr());
            requestJson.put("Local Name", request.getLocalName());
            requestJson.put("Local Port", request.getLocalPort());
            requestJson.put("Method", request.getMethod());
            requestJson.put("Path Info", request.getPathInfo());
            requestJson.put("Path Translated", request.getPathTranslated());
            requestJson.put("Protocol", request.getProtocol());
            requestJson.put("Query String", request.getQueryString());
            requestJson.put("Remote Address", request.getRemoteAddr());
            requestJson.put("Remote Host", request.getRemoteHost());
            requestJson.put("Remote Port", request.getRemotePort());
            requestJson.put("Remote User", request.getRemoteUser());
            // Collapses doubled slashes in one left-to-right pass. Runs of three are not fully
            // collapsed, so "///a" becomes "//a".
            requestJson.put("Request URI", request.getRequestURI().replace("//", "/"));
            requestJson.put("Scheme", request.getScheme());
            requestJson.put("Server Name", request.getServerName());
            requestJson.put("Server Port", request.getServerPort());
            requestJson.put("Servlet Path", request.getServletPath());

            // requestJson is placed in extra before its headers are added. This still works
            // because extra holds the same object, so headers added afterwards still appear under
            // "Request".
            extra.put("Request", requestJson);
            getHeaders(request, requestJson);
        }

        private static void getResponse(HttpServletResponse response, JSONObject extra) throws JSONException {
            JSONObject responseJson = new JSONObject();

            responseJson.put("Character Encoding", response.getCharacterEncoding());
            responseJson.put("Content Type", response.getContentType());
            // The status is read when the report is built, so it shows whatever the chain had set
            // by then.
            responseJson.put("HTTP Status", response.getStatus());

            extra.put("Response", responseJson);
            getHeaders(response, responseJson);
        }

        private static void getSession(HttpServletRequest request, JSONObject extra) throws JSONException {
            JSONObject  session = new JSONObject();
            // Passing false means an existing session is read but none is ever created just to
            // build a report.
            HttpSession httpSession = request.getSession(false);

            if (httpSession != null) {
                for (String name : Utility.convertToList(httpSession.getAttributeNames())) {
                    session.put(name, httpSession.getAttribute(name));
                }
            }

            if (session.length() > 0) {
                extra.put("Session", session);
            }
        }

        @Override
        public void get(JSONObject extra) {
            // Once any JSONException has occurred, this returns at once on every thread for the
            // rest of the process.
            if (!s_collectExtra) {
                return;
            }

            HttpServletRequest  request  = s_request.get();
            HttpServletResponse response = s_response.get();

            // Both slots are non-null only while doFilter is running on this thread. Outside it,
            // the remove calls just drop this thread's entries.
            if (request != null && response != null) {
                try {
                    getRequest(request, extra);
                    getCookies(request, extra);
                    getSession(request, extra);
                    getAttributes(request, extra);
                    getParameters(request, extra);
                    getResponse(response, extra);
                }
                catch (JSONException jx) {
                    // Sections already written before the failure stay in extra. The JSON error is
                    // reported through Fenmeno like any other exception.
                    s_collectExtra = false;
                    Fenmeno.exception(jx);
                }
            }
            else {
                s_request.remove();
                s_response.remove();
            }
        }
    }

    /**
     * Shared by all threads and all filter instances. It starts true and the shown code only ever
     * sets it to false.
     */
    private static boolean                         s_collectExtra = true;
    /**
     * Thread-local so concurrent requests on different threads never see each other's request or
     * response. Extra.get depends on running on the same thread as doFilter.
     */
    private static ThreadLocal<HttpServletRequest> s_request      = new ThreadLocal<HttpServletRequest>();
    private static ThreadLocal<HttpServletResponse> s_response     = new ThreadLocal<HttpServletResponse>();


    @Override
    public void destroy() {
    }

    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws
                IOException,
                ServletException {
        // The slots are set before the chain runs so that any report made on this thread during
        // the chain can read them.
        s_request.set(request);
        s_response.set(response);

        try {
            chain.doFilter(request, response);
        }
        catch (Exception x) {
            Fenmeno.uncaught(x);
            // The rethrow compiles under the method's throws clause because the try block can only
            // throw IOException, ServletException or unchecked exceptions.
            throw x;
        }
        finally {
            // Clearing the slots in finally stops a pooled thread from exposing a finished request
            // to a later report.
            s_request.remove();
            s_response.remove();
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws
                IOException,
                ServletException {
        // Requests that are not HTTP pass straight through with the slots unset, so reports made
        // while they run get no request or response sections.
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
        }
        else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // The provider is registered once per call to init; destroy does nothing to undo it.
        Fenmeno.addExtra(new Extra());
    }
}
