package io.fenmeno.library;

import a.a.a_2;
import a.a.b;
import a.a.c;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
	private static boolean s_collectExtra = true;
	private static ThreadLocal s_request = new ThreadLocal();
	private static ThreadLocal s_response = new ThreadLocal();

	// Adds details of the request and response bound to the current thread to extra.
	public static void getExtra(c extra) {
		if (!s_collectExtra) {
			return;
		}
		HttpServletRequest request = (HttpServletRequest)s_request.get();
		HttpServletResponse response = (HttpServletResponse)s_response.get();
		if ((request != null) && (response != null)) {
			try {
				c jsonRequest = new c();
				jsonRequest.a("Authentication Type", request.getAuthType());
				jsonRequest.a("Character Encoding", request.getCharacterEncoding());
				jsonRequest.a("Content Length", request.getContentLength());
				jsonRequest.a("Content Type", request.getContentType());
				jsonRequest.a("Context Path", request.getContextPath());
				jsonRequest.a("Local Address", request.getLocalAddr());
				jsonRequest.a("Local Name", request.getLocalName());
				jsonRequest.a("Local Port", request.getLocalPort());
				jsonRequest.a("Method", request.getMethod());
				jsonRequest.a("Path Info", request.getPathInfo());
				jsonRequest.a("Path Translated", request.getPathTranslated());
				jsonRequest.a("Protocol", request.getProtocol());
				jsonRequest.a("Query String", request.getQueryString());
				jsonRequest.a("Remote Address", request.getRemoteAddr());
				jsonRequest.a("Remote Host", request.getRemoteHost());
				jsonRequest.a("Remote Port", request.getRemotePort());
				jsonRequest.a("Remote User", request.getRemoteUser());
				jsonRequest.a("Request URI", request.getRequestURI().replace("//", "/"));
				jsonRequest.a("Scheme", request.getScheme());
				jsonRequest.a("Server Name", request.getServerName());
				jsonRequest.a("Server Port", request.getServerPort());
				jsonRequest.a("Servlet Path", request.getServletPath());
				extra.a("Request", jsonRequest);
				c jsonHeaders = new c();
				for (String name : (List<String>)Utility.convertToList(request.getHeaderNames())) {
					// Cookies are reported separately
					if (!name.equalsIgnoreCase("cookie")) {
						a_2 json = Utility.convertToJSONArray(request.getHeaders(name));
						if (json.a() == 1) {
							jsonHeaders.a(name, json.a(0));
						} else if (json.a() > 1) {
							jsonHeaders.a(name, json);
						}
					}
				}
				if (jsonHeaders.b() > 0) {
					jsonRequest.a("Headers", jsonHeaders);
				}
				c jsonCookies = new c();
				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						jsonCookies.a(cookie.getName(), cookie.getValue());
					}
				}
				if (jsonCookies.b() > 0) {
					extra.a("Cookies", jsonCookies);
				}
				c session = new c();
				HttpSession httpSession = request.getSession(false);
				if (httpSession != null) {
					for (String name : (List<String>)Utility.convertToList(httpSession.getAttributeNames())) {
						session.a(name, httpSession.getAttribute(name));
					}
				}
				if (session.b() > 0) {
					extra.a("Session", session);
				}
				c jsonAttributes = new c();
				for (String name : (List<String>)Utility.convertToList(request.getAttributeNames())) {
					jsonAttributes.a(name, request.getAttribute(name));
				}
				if (jsonAttributes.b() > 0) {
					extra.a("Attributes", jsonAttributes);
				}
				c jsonParameters = new c();
				Map parameters = request.getParameterMap();
				for (String name : (Set<String>)parameters.keySet()) {
					String[] values = (String[])parameters.get(name);
					if (values == null) {
						jsonParameters.a(name, "");
					} else if (values.length == 1) {
						jsonParameters.a(name, values[0]);
					} else {
						jsonParameters.a(name, Utility.convertToJSONArray(values));
					}
				}
				if (jsonParameters.b() > 0) {
					extra.a("Parameters", jsonParameters);
				}
				c jsonResponse = new c();
				jsonResponse.a("Character Encoding", response.getCharacterEncoding());
				jsonResponse.a("Content Type", response.getContentType());
				jsonResponse.a("HTTP Status", response.getStatus());
				extra.a("Response", jsonResponse);
				c responseHeaders = new c();
				for (String name : response.getHeaderNames()) {
					a_2 json = Utility.convertToJSONArray(response.getHeaders(name));
					if (json.a() == 1) {
						responseHeaders.a(name, json.a(0));
					} else if (json.a() > 1) {
						responseHeaders.a(name, json);
					}
				}
				if (responseHeaders.b() > 0) {
					jsonResponse.a("Headers", responseHeaders);
				}
			} catch (b e) {
				s_collectExtra = false;
				Fenmeno.exception(e);
			}
		} else {
			s_request.remove();
			s_response.remove();
		}
	}

	public void destroy() {
	}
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
		if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
			doFilter((HttpServletRequest)request, (HttpServletResponse)response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}
	public void init(FilterConfig config) {
	}
}
