/*
 * Tests Fenmeno end to end against a local FenmenoServer on a free port. Each test reports through
 * the public API, then reads back the form parameters the server received and checks them. The
 * server is shared by the whole class. Fenmeno is initialized before each test and uninitialized
 * after it. Tests that replace the default uncaught handler or System.out, or that write
 * fenmeno.json, put things back in finally blocks.
 */
package io.fenmeno.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FenmenoServer;

public class FenmenoTest {

    private static FenmenoServer s_server;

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
        // The key "KEY" and version "1.0" given here are the values the tests later expect in the
        // APIKey and Version parameters.
        Fenmeno.initialize("localhost:" + s_server.port(), "KEY", "1.0", false);
    }

    @After
    public void uninitialize() throws Exception {
        Fenmeno.uninitialize();
        // Drains leftover posts by polling with a 200 ms wait until one returns null. Without
        // this, a late post from one test would be the first thing the next test's next()
        // receives.
        while (s_server.next(200) != null) {
        }
    }

    /**
     * Waits up to 10 s. On a timeout it fails with "nothing arrived" instead of a
     * NullPointerException further on.
     */
    private static Map<String, String> next() throws Exception {
        final Map<String, String> received = s_server.next(10000);
        assertNotNull("nothing arrived", received);
        return received;
    }

    /**
     * The Extra parameter carries JSON object text.
     */
    private static JSONObject extra(final Map<String, String> received) {
        return new JSONObject(received.get("Extra"));
    }

    @Test
    public void messageEventCarriesCallerAndDetails() throws Exception {
        Fenmeno.error("Disk is full");

        final Map<String, String> event = next();
        assertEquals("/rest/event-add.jsp", event.get("Path"));
        assertEquals("Error", event.get("Type"));
        assertEquals("KEY", event.get("APIKey"));
        assertEquals("1.0", event.get("Version"));
        assertEquals("4", event.get("Platform"));
        assertTrue(event.get("Locale").contains("-"));
        assertTrue(Long.parseLong(event.get("Time")) > 0);
        final String[] lines = event.get("Event").split("\n");
        assertEquals("Disk is full", lines[0]);
        assertTrue(lines[1], lines[1].contains("FenmenoTest.messageEventCarriesCallerAndDetails"));
        final JSONObject extra = extra(event);
        // CallStack, once trimmed, must equal the whole Event text, including the message line.
        assertEquals(event.get("Event"), extra.getString("CallStack").trim());
        assertTrue(extra.has("Environment"));
        assertEquals(System.getProperty("java.version"), extra.getJSONObject("Properties").getString("java.version"));
    }

    @Test
    public void exceptionEventCarriesStackTrace() throws Exception {
        final IllegalStateException exception = new IllegalStateException("Bad state");
        Fenmeno.warning(exception);

        final StringWriter stackTrace = new StringWriter();
        // The expected Event is the exception's own printStackTrace output, trimmed.
        exception.printStackTrace(new PrintWriter(stackTrace));
        final Map<String, String> event = next();
        assertEquals("Warning", event.get("Type"));
        assertEquals(stackTrace.toString().trim(), event.get("Event"));
    }

    @Test
    public void onlyJsonObjectOpaqueIsSent() throws Exception {
        // A JSONObject opaque arrives as compact JSON text. A plain string opaque passed through
        // capture must leave out the Opaque parameter altogether.
        Fenmeno.info("With object", new JSONObject().put("Order", 7));
        assertEquals("{\"Order\":7}", next().get("Opaque"));

        Fenmeno.capture("Info", "With text", "not an object");
        assertFalse(next().containsKey("Opaque"));
    }

    @Test
    public void feedbackHasNoCallStack() throws Exception {
        // For feedback, Event is the message as given, and no CallStack key is added to Extra.
        Fenmeno.feedback("Nice app");

        final Map<String, String> event = next();
        assertEquals("Feedback", event.get("Type"));
        assertEquals("Nice app", event.get("Event"));
        assertFalse(extra(event).has("CallStack"));
    }

    @Test
    public void traceIsPostedTrimmed() throws Exception {
        // Category and message must arrive trimmed of surrounding spaces and go to the trace path,
        // not the event path.
        Fenmeno.trace(" Checkout ", " Paid in full ");

        final Map<String, String> trace = next();
        assertEquals("/rest/trace-add.jsp", trace.get("Path"));
        assertEquals("KEY", trace.get("APIKey"));
        assertEquals("1.0", trace.get("Version"));
        assertEquals("Checkout", trace.get("Category"));
        assertEquals("Paid in full", trace.get("Message"));
    }

    @Test
    public void extrasAreAddedAndAFailingOneIsSkipped() throws Exception {
        // The throwing extra is registered first. The event still has to arrive carrying the
        // second extra's User value, which shows that a failing IExtra is skipped.
        Fenmeno.addExtra(new IExtra() {
            @Override
            public void get(final JSONObject extra) {
                throw new IllegalStateException("Broken extra");
            }
        });
        Fenmeno.addExtra(new IExtra() {
            @Override
            public void get(final JSONObject extra) {
                extra.put("User", "alice");
            }
        });
        Fenmeno.debug("With extra");

        assertEquals("alice", extra(next()).getString("User"));
    }

    @Test
    public void sendsOnlyFailedAssertionsWhileInitialized() throws Exception {
        // The passing assertion must send nothing, because the first event received has to be the
        // failed one. Its Event starts with the message followed by a newline.
        Fenmeno.assertion(true, "Holds");
        Fenmeno.assertion(false, "Does not hold");
        Map<String, String> event = next();
        assertEquals("Assert", event.get("Type"));
        assertTrue(event.get("Event").startsWith("Does not hold\n"));

        // If the error sent while uninitialized had gone out, it would reach the queue before the
        // marker, and Type would be Error rather than Info.
        Fenmeno.uninitialize();
        Fenmeno.error("After uninitialize");
        initialize();
        Fenmeno.info("Marker");
        event = next();
        assertEquals("Info", event.get("Type"));
    }

    @Test
    public void uncaughtExceptionIsSentAndHandedOn() throws Exception {
        // Uninitializing first means the next initialize finds previous installed as the default
        // handler.
        Fenmeno.uninitialize();
        final BlockingQueue<Throwable> handedOn = new LinkedBlockingQueue<Throwable>();
        final Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable exception) {
                handedOn.add(exception);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            initialize();
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalArgumentException("Nobody caught me");
                }
            });
            thread.start();

            final Map<String, String> event = next();
            assertEquals("Uncaught", event.get("Type"));
            assertTrue(event.get("Event").startsWith("java.lang.IllegalArgumentException: Nobody caught me"));
            // The handler must also pass the exception on to previous. If nothing arrives within
            // 10 s, poll returns null and getMessage throws.
            assertEquals("Nobody caught me", handedOn.poll(10, TimeUnit.SECONDS).getMessage());

            Fenmeno.uninitialize();
            // Uninitialize must put previous back as the default handler.
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Clears the default handler so later tests run with none.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void agentStartsFromFileBesideTheClasses() throws Exception {
        Fenmeno.uninitialize();
        // The file goes in the parent of the directory or jar that Agent's classes were loaded
        // from.
        final File file = new File(new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "fenmeno.json");
        final FileOutputStream outputStream = new FileOutputStream(file);
        // FILE-KEY and 2.0 differ from the values used by initialize(), so the assertions below
        // can tell that the file's settings were used.
        outputStream.write(("{\"server\": \"localhost:" + s_server.port() + "\", \"APIKEY\": \"FILE-KEY\", \"version\": \"2.0\", \"UseSSL\": false}").getBytes("UTF-8"));
        outputStream.close();
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            Agent.premain(null, null);
            Fenmeno.setLocalLogEnabled(true);
            // System.out is redirected after local logging is enabled and before critical is
            // called. Autoflush is on, so the printed text reaches the buffer.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Fenmeno.critical("Printed too");

            final Map<String, String> event = next();
            assertEquals("FILE-KEY", event.get("APIKey"));
            assertEquals("2.0", event.get("Version"));
            assertTrue(printed.toString("UTF-8").startsWith("Printed too"));
        } finally {
            System.setOut(out);
            // Deletes the file so later runs do not start from it.
            file.delete();
        }
    }
}
