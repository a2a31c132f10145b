/*
 * Checks the two servlet filters, FenmenoServletFilter and the older ServletFilter. Each one runs
 * in front of a servlet in an embedded Jetty on a free port. A real GET with a header, a cookie
 * and a query goes to that Jetty, and the test then inspects the event posted to the local
 * FenmenoServer. Fenmeno is initialized before each test. After each test, Jetty is stopped and
 * then Fenmeno is uninitialized.
 */
package io.fenmeno.library.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.fenmeno.library.Fenmeno;
import io.fenmeno.library.ServletFilter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FenmenoServer;

public class ServletFiltersTest {

    private static FenmenoServer s_server;

    /**
     * Set in extraOfEventFor. stopJetty uses it, so every test has to call that helper.
     */
    private Server m_jetty;

    /**
     * The status the client received, recorded by extraOfEventFor for the test to check
     * afterwards.
     */
    private int m_status;

    @BeforeClass
    public static void startServer() throws Exception {
        s_server = new FenmenoServer(0);
    }

    @AfterClass
    public static void stopServer() {
        s_server.stop();
    }

    @Before
    public void initialize() {
        Fenmeno.initialize("localhost:" + s_server.port(), "KEY", "1.0", false);
    }

    @After
    public void stopJetty() throws Exception {
        m_jetty.stop();
        Fenmeno.uninitialize();
    }

    /**
     * Runs the filter before the servlet in Jetty, sends it a GET and returns the event it reported.
     */
    private JSONObject extraOfEventFor(final Filter filter, final HttpServlet servlet, final String type) throws Exception {
        m_jetty = new Server(new InetSocketAddress("localhost", 0));
        // SESSIONS enables getSession in the servlet, which the Session check in the exception
        // test depends on.
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(servlet), "/orders/*");
        m_jetty.setHandler(context);
        m_jetty.start();

        // Port 0 lets the system choose a free port. The port actually bound is read back here.
        final int port = ((ServerConnector) m_jetty.getConnectors()[0]).getLocalPort();
        // The expected Request URI is /orders/7 without the query. The id=42 value must appear
        // under Parameters instead.
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/orders/7?id=42").openConnection();
        connection.setRequestProperty("X-Client", "tests");
        // The cookie must not be listed under Headers. It must be reported parsed under Cookies as
        // flavor=oat.
        connection.setRequestProperty("Cookie", "flavor=oat");
        // Sends the GET and waits for the response, so the filter has finished its work by the
        // time the status is recorded.
        m_status = connection.getResponseCode();

        // Waits up to 10 s for the filter's event.
        final Map<String, String> event = s_server.next(10000);
        assertNotNull("nothing arrived", event);
        assertEquals(type, event.get("Type"));
        final JSONObject extra = new JSONObject(event.get("Extra"));
        final JSONObject request = extra.getJSONObject("Request");
        assertEquals("GET", request.getString("Method"));
        assertEquals("/orders/7", request.getString("Request URI"));
        assertEquals("tests", request.getJSONObject("Headers").getString("X-Client"));
        assertFalse(request.getJSONObject("Headers").has("Cookie"));
        assertEquals("oat", extra.getJSONObject("Cookies").getString("flavor"));
        assertEquals("42", extra.getJSONObject("Parameters").getString("id"));
        return extra;
    }

    @Test
    public void filterReportsUncaughtExceptionWithRequest() throws Exception {
        // The servlet stores a session attribute and then throws. The test expects an Uncaught
        // event with Session and Response extras. It also expects the exception to reach Jetty,
        // which answers with status 500.
        final JSONObject extra = extraOfEventFor(new FenmenoServletFilter(), new HttpServlet() {
            @Override
            protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
                request.getSession().setAttribute("Cart", "3 items");
                throw new ServletException("Checkout failed");
            }
        }, "Uncaught");

        assertEquals("the container's error page", 500, m_status);
        assertEquals("3 items", extra.getJSONObject("Session").getString("Cart"));
        assertTrue(extra.getJSONObject("Response").has("HTTP Status"));
    }

    @Test
    public void olderFilterAddsRequestToEvents() throws Exception {
        // Here the servlet reports an Error itself and then answers 404. The helper's checks
        // confirm that the older filter adds the request details to events reported while a
        // request is being handled.
        extraOfEventFor(new ServletFilter(), new HttpServlet() {
            @Override
            protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
                Fenmeno.error("Order not found");
                response.sendError(404);
            }
        }, "Error");
    }
}
