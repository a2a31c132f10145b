/*
 * Binds each HTTP request and response to the thread that handles it while the rest of the filter
 * chain runs. At init it registers a callback with Fenmeno that calls getExtra. When getExtra runs
 * on that thread, it copies request details, headers, cookies, session and request attributes,
 * parameters, and response status and headers into a JSON object. The thread-locals are the only
 * state shared by doFilter and getExtra, and they hold values only while chain.doFilter is
 * running.
 */
package io.fenmeno.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletFilter implements Filter {
	/**
	 * Shared by all threads. Once a JSONException sets it to false it is never set back to true,
	 * so every later getExtra call returns at once.
	 */
	private static boolean s_collectExtra = true;
	/**
	 * Set by the HTTP doFilter and cleared in its finally block, so these are empty on any thread
	 * that is not inside a filtered chain.
	 */
	private static ThreadLocal<HttpServletRequest> s_request = new ThreadLocal<HttpServletRequest>();
	private static ThreadLocal<HttpServletResponse> s_response = new ThreadLocal<HttpServletResponse>();

	// Adds details of the request and response bound to the current thread to extra.
	public static void getExtra(JSONObject extra) {
		if (!s_collectExtra) {
			return;
		}
		HttpServletRequest request = s_request.get();
		HttpServletResponse response = s_response.get();
		// Data is collected only when both values are bound. A thread with just one of them, or
		// none, gets nothing added.
		if ((request != null) && (response != null)) {
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("Authentication Type", request.getAuthType());
				jsonRequest.put("Character Encoding", request.getCharacterEncoding());
				jsonRequest.put("Content Length", request.getContentLength());
				jsonRequest.put("Content Type", request.getContentType());
				jsonRequest.put("Context Path", request.getContextPath());
				jsonRequest.put("Local Address", request.getLocalAddr());
				jsonRequest.put("Local Name", request.getLocalName());
				jsonRequest.put("Local Port", request.getLocalPort());
				jsonRequest.put("Method", request.getMethod());
				jsonRequest.put("Path Info", request.getPathInfo());
				jsonRequest.put("Path Translated", request.getPathTranslated());
				jsonRequest.put("Protocol", request.getProtocol());
				jsonRequest.put("Query String", request.getQueryString());
				jsonRequest.put("Remote Address", request.getRemoteAddr());
				jsonRequest.put("Remote Host", request.getRemoteHost());
				jsonRequest.put("Remote Port", request.getRemotePort());
				jsonRequest.put("Remote User", request.getRemoteUser());
				jsonRequest.put("Request URI", request.getRequestURI().replace("//", "/"));
				jsonRequest.put("Scheme", request.getScheme());
				jsonRequest.put("Server Name", request.getServerName());
				jsonRequest.put("Server Port", request.getServerPort());
				jsonRequest.put("Servlet Path", request.getServletPath());
				extra.put("Request", jsonRequest);
				JSONObject jsonHeaders = new JSONObject();
				// Cookie headers are skipped. A header with one value is stored as a plain string,
				// one with several as an array, and one with zero values is left out, e.g. two
				// Accept-Language values give an array of two.
				for (String name : Utility.convertToList(request.getHeaderNames())) {
					// Cookies are reported separately
					if (!name.equalsIgnoreCase("cookie")) {
						JSONArray json = Utility.convertToJSONArray(request.getHeaders(name));
						if (json.length() == 1) {
							jsonHeaders.put(name, json.get(0));
						} else if (json.length() > 1) {
							jsonHeaders.put(name, json);
						}
					}
				}
				// Headers, Cookies, Session, Attributes, Parameters and response Headers are each
				// added only when non-empty, so a bare request adds just Request and Response.
				if (jsonHeaders.length() > 0) {
					jsonRequest.put("Headers", jsonHeaders);
				}
				JSONObject jsonCookies = new JSONObject();
				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						jsonCookies.put(cookie.getName(), cookie.getValue());
					}
				}
				if (jsonCookies.length() > 0) {
					extra.put("Cookies", jsonCookies);
				}
				JSONObject session = new JSONObject();
				// Passing false means reading the session never creates one as a side effect.
				HttpSession httpSession = request.getSession(false);
				if (httpSession != null) {
					for (String name : Utility.convertToList(httpSession.getAttributeNames())) {
						session.put(name, httpSession.getAttribute(name));
					}
				}
				if (session.length() > 0) {
					extra.put("Session", session);
				}
				JSONObject jsonAttributes = new JSONObject();
				for (String name : Utility.convertToList(request.getAttributeNames())) {
					jsonAttributes.put(name, request.getAttribute(name));
				}
				if (jsonAttributes.length() > 0) {
					extra.put("Attributes", jsonAttributes);
				}
				JSONObject jsonParameters = new JSONObject();
				Map<String, String[]> parameters = request.getParameterMap();
				for (String name : parameters.keySet()) {
					String[] values = parameters.get(name);
					// A null value array is recorded as an empty string and a single value as a
					// string. Anything else becomes an array, e.g. ?a=1&a=2 gives "a": ["1","2"].
					if (values == null) {
						jsonParameters.put(name, "");
					} else if (values.length == 1) {
						jsonParameters.put(name, values[0]);
					} else {
						jsonParameters.put(name, Utility.convertToJSONArray(values));
					}
				}
				if (jsonParameters.length() > 0) {
					extra.put("Parameters", jsonParameters);
				}
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put("Character Encoding", response.getCharacterEncoding());
				jsonResponse.put("Content Type", response.getContentType());
				// Status and headers are read when getExtra is called, so they show only what has
				// been set on the response by then.
				jsonResponse.put("HTTP Status", response.getStatus());
				extra.put("Response", jsonResponse);
				JSONObject responseHeaders = new JSONObject();
				for (String name : response.getHeaderNames()) {
					JSONArray json = Utility.convertToJSONArray(response.getHeaders(name));
					if (json.length() == 1) {
						responseHeaders.put(name, json.get(0));
					} else if (json.length() > 1) {
						responseHeaders.put(name, json);
					}
				}
				if (responseHeaders.length() > 0) {
					jsonResponse.put("Headers", responseHeaders);
				}
			} catch (JSONException e) {
				// The first JSON failure turns off collection for the whole process, and the
				// exception is then passed to Fenmeno.exception.
				s_collectExtra = false;
				Fenmeno.exception(e);
			}
		} else {
			// Clears whatever partial binding this thread has, so a single leftover value cannot
			// pair up with a later request.
			s_request.remove();
			s_response.remove();
		}
	}

	public void destroy() {
	}
	/**
	 * The request and response are bound before the chain runs, and the finally block unbinds them
	 * even if the chain throws. Without it, a pooled thread would keep a finished request and
	 * report it during unrelated later work.
	 */
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		s_request.set(request);
		s_response.set(response);
		try {
			chain.doFilter(request, response);
		} finally {
			s_request.remove();
			s_response.remove();
		}
	}
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Non-HTTP traffic passes through without being bound, so getExtra adds nothing for it.
		if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
			doFilter((HttpServletRequest)request, (HttpServletResponse)response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}
	public void init(FilterConfig config) {
		// Every call to init registers one more callback, and each one adds the same data for the
		// current thread.
		Fenmeno.addExtra(new IExtra() {
			public void get(JSONObject extra) {
				getExtra(extra);
			}
		});
	}
}
