package io.fenmeno.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * <p>The main class of the Fenmeno crash reporting library.</p>
 * <p>To initialize the library (optional but highly recommended):</p>
 * <code>Fenmeno.initialize("YOUR-APIKEY-GOES-HERE", "YOUR-VERSION-GOES-HERE");</code>
 */
public final class Fenmeno implements Runnable {

    private static String s_apiKey = null;
    private static List<IExtra> s_extra = new CopyOnWriteArrayList<IExtra>();
    private static boolean s_initialized = false;
    private static boolean s_localLogEnabled = false;
    private static String s_protocol = null;
    private static String s_server = null;
    private static String s_version = null;
    /**
     * The event type of an assertion.
     */
    public static final String TYPE_ASSERT = "Assert";
    /**
     * The event type of a critical error.
     */
    public static final String TYPE_CRITICAL = "Critical";
    /**
     * The event type of a debug message.
     */
    public static final String TYPE_DEBUG = "Debug";
    /**
     * The event type of an error.
     */
    public static final String TYPE_ERROR = "Error";
    /**
     * The event type of an exception.
     */
    public static final String TYPE_EXCEPTION = "Exception";
    /**
     * The event type of a fatal error.
     */
    public static final String TYPE_FATAL = "Fatal";
    /**
     * The event type of a feedback from user.
     */
    public static final String TYPE_FEEDBACK = "Feedback";
    /**
     * The event type of an info message.
     */
    public static final String TYPE_INFO = "Info";
    /**
     * The event type of an uncaught exception.
     */
    public static final String TYPE_UNCAUGHT = "Uncaught";
    /**
     * The event type of a warning message.
     */
    public static final String TYPE_WARNING = "Warning";

    /**
     * Adds supplementary information for the current device.
     * @param extra An implementation of the {@link IExtra} interface.
     */
    public static void addExtra(final IExtra extra) {
        s_extra.add(extra);
    }

    /**
     * Records the result of an assertion in Fenmeno.
     * <p>This method is a nearly no-op when the assertion passes.</p>
     * @param assertion A value representing the result of the assertion.
     * @param message A value representing the message of the assertion.
     */
    public static void assertion(final boolean assertion, final String message) {
        if (assertion) {
            return;
        }

        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_ASSERT, callStack, callStack, (String)null);
    }

    /**
     * Records the result of an assertion in Fenmeno.
     * <p>This method is a nearly no-op when the assertion passes.</p>
     * @param assertion A value representing the result of the assertion.
     * @param message A value representing the message of the assertion.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void assertion(final boolean assertion, final String message, final JSONObject opaque) {
        if (assertion) {
            return;
        }

        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_ASSERT, callStack, callStack, opaque);
    }

    /**
     * Records the result of an assertion in Fenmeno.
     * @param message A value representing the message of the assertion.
     */
    public static void assertion(final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_ASSERT, callStack, callStack, (String)null);
    }

    /**
     * Records the result of an assertion in Fenmeno.
     * @param message A value representing the message of the assertion.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void assertion(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_ASSERT, callStack, callStack, opaque);
    }

    private static String callStack(final String message) {
        final StringWriter stringWriter = new StringWriter();
        final Exception exception = new Exception();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        String callStack = stringWriter.toString();

        // Replace the exception header with the message and drop the library's own frames
        List<String> lines = new ArrayList<String>(Arrays.asList(callStack.split("\n")));
        lines.set(0, message);
        lines.remove(1);
        lines.remove(1);

        callStack = Utility.join(lines, "\n");

        return callStack;
    }

    /**
     * Records an user-defined event in Fenmeno.
     * @param type A value representing the type of event. The type values starts with a capital letter and ends in lower-case. E.g. "Info", "Critical", etc. Other values are possible.
     * @param message A value representing the description of the event.
     */
    public static void capture(final String type, final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(type, callStack, callStack, (String)null);
    }

    /**
     * Records an user-defined event in Fenmeno.
     * @param type A value representing the type of event. The type values starts with a capital letter and ends in lower-case. E.g. "Info", "Critical", etc. Other values are possible.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void capture(final String type, final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(type, callStack, callStack, opaque);
    }

    /**
     * Records an user-defined event in Fenmeno.
     * @param type A value representing the type of event. The type values starts with a capital letter and ends in lower-case. E.g. "Info", "Critical", etc. Other values are possible.
     * @param message A value representing the description of the event.
     * @param opaque A String representing opaque data to be passed directly to the backend for special handling.
     */
    public static void capture(final String type, final String message, final String opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(type, callStack, callStack, opaque);
    }


    /**
     * Records an user-defined event in Fenmeno.
     * @param type A value representing the type of event. The type values starts with a capital letter and ends in lower-case. E.g. "Info", "Critical", etc. Other values are possible.
     * @param exception An {@link Throwable} to be recorded.
     */
    public static void capture(final String type, final Throwable exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(type, exception, (String)null);
    }

    /**
     * Records an user-defined event in Fenmeno.
     * @param type A value representing the type of event. The type values starts with a capital letter and ends in lower-case. E.g. "Info", "Critical", etc. Other values are possible.
     * @param exception An {@link Throwable} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void capture(final String type, final Throwable exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(type, exception, opaque);
    }

    /**
     * Records an user-defined event in Fenmeno.
     * @param type A value representing the type of event. The type values starts with a capital letter and ends in lower-case. E.g. "Info", "Critical", etc. Other values are possible.
     * @param exception An {@link Throwable} to be recorded.
     * @param opaque A String representing opaque data to be passed directly to the backend for special handling.
     */
    public static void capture(final String type, final Throwable exception, final String opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(type, exception, opaque);
    }

    /**
     * Records an user-defined exception in Fenmeno.
     * @param exception An {@link Throwable} to be recorded.
     */
    protected static void capture(final Throwable exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_EXCEPTION, exception, (String)null);
    }

    /**
     * Records a critical event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     */
    public static void critical(final Exception exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_CRITICAL, exception, (String)null);
    }

    /**
     * Records a critical event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void critical(final Exception exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_CRITICAL, exception, opaque);
    }

    /**
     * Records a critical event in Fenmeno.
     * @param message A value representing the description of the event.
     */
    public static void critical(final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_CRITICAL, callStack, callStack, (String)null);
    }

    /**
     * Records a critical event in Fenmeno.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void critical(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_CRITICAL, callStack, callStack, opaque);
    }

    /**
     * Records a debug event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     */
    public static void debug(final Exception exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_DEBUG, exception, (String)null);
    }

    /**
     * Records a debug event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void debug(final Exception exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_DEBUG, exception, opaque);
    }

    /**
     * Records a debug event in Fenmeno.
     * @param message A value representing the description of the event.
     */
    public static void debug(final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_DEBUG, callStack, callStack, (String)null);
    }

    /**
     * Records a debug event in Fenmeno.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void debug(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_DEBUG, callStack, callStack, opaque);
    }

    /**
     * Records an error event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     */
    public static void error(final Exception exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_ERROR, exception, (String)null);
    }

    /**
     * Records an error event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void error(final Exception exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_ERROR, exception, opaque);
    }

    /**
     * Records an error event in Fenmeno.
     * @param message A value representing the description of the event.
     */
    public static void error(final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_ERROR, callStack, callStack, (String)null);
    }

    /**
     * Records an error event in Fenmeno.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void error(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_ERROR, callStack, callStack, opaque);
    }

    /**
     * Records an exception in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     */
    public static void exception(final Exception exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_EXCEPTION, exception, (String)null);
    }

    /**
     * Records an exception in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void exception(final Exception exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_EXCEPTION, exception, opaque);
    }

    /**
     * Records a fatal error event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     */
    public static void fatal(final Exception exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_FATAL, exception, (String)null);
    }

    /**
     * Records a fatal error event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void fatal(final Exception exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_FATAL, exception, opaque);
    }

    /**
     * Records a fatal error event in Fenmeno.
     * @param message A value representing the description of the event.
     */
    public static void fatal(final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_FATAL, callStack, callStack, (String)null);
    }

    /**
     * Records a fatal error event in Fenmeno.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void fatal(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_FATAL, callStack, callStack, opaque);
    }

    /**
     * Records user feedback event in Fenmeno.
     * @param message A value representing the description of the event.
     */
    public static void feedback(final String message) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.process(Fenmeno.TYPE_FEEDBACK, message, null, (String)null);
    }

    /**
     * Records user feedback event in Fenmeno.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void feedback(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.process(Fenmeno.TYPE_FEEDBACK, message, null, opaque);
    }

    private static JSONObject getExtra() {
        final JSONObject extra = new JSONObject();

        for (IExtra iExtra : s_extra) {
            try {
                iExtra.get(extra);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return extra;
    }

    /**
     * Records an informational event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     */
    public static void info(final Exception exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_INFO, exception, (String)null);
    }

    /**
     * Records an informational event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void info(final Exception exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_INFO, exception, opaque);
    }

    /**
     * Records an informational event in Fenmeno.
     * @param message A value representing the description of the event.
     */
    public static void info(final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_INFO, callStack, callStack, (String)null);
    }

    /**
     * Records an informational event in Fenmeno.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void info(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_INFO, callStack, callStack, opaque);
    }

    /**
     * Initializes Fenmeno from library-adjacent fenmeno.json file.
     */
    public static synchronized void initialize() {
        try {
            final InputStream inputStream = new FileInputStream(new File(URLDecoder.decode(Agent.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8")).getParentFile().getPath() + File.separator + "fenmeno.json");
            final JSONObject json = new JSONObject(Utility.toString(inputStream));

            String apiKey = null;

            String server = null;

            boolean useSSL = true;

            String version = null;

            Iterator<String> iter = json.keys();

            while (iter.hasNext()) {
                final String key = iter.next();

                if (key.equalsIgnoreCase("Server")) {
                    server = json.optString(key);
                } else if (key.equalsIgnoreCase("APIKey")) {
                    apiKey = json.optString(key);
                } else if (key.equalsIgnoreCase("Version")) {
                    version = json.optString(key);
                } else if (key.equalsIgnoreCase("UseSSL")) {
                    useSSL = json.optString(key).equalsIgnoreCase("true") || json.optBoolean(key);
                }
            }

            if (server != null && apiKey != null && version != null) {
                Fenmeno.initialize(server, apiKey, version, useSSL);
            } else if (apiKey != null && version != null) {
                Fenmeno.initialize(apiKey, version);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Initializes Fenmeno. This should happen before any events are captured.
     * @param apiKey Your APIKey representing the source of the events.
     * @param version Your version of the application.
     */
    public static synchronized void initialize(final String apiKey, final String version) {
        Fenmeno.initialize("api.fenmeno.co", apiKey, version, true);
    }

    /**
     * Initializes Fenmeno. This should happen before any events are captured.
     * @param server Your custom Fenmeno server.
     * @param apiKey Your APIKey representing the source of the events.
     * @param version Your version of the application.
     * @param useSSL true if you wish to use a secure connection (default: true).
     */
    public static synchronized void initialize(final String server, final String apiKey, final String version, boolean useSSL) {
        s_initialized = false;
        s_localLogEnabled = false;
        s_extra.clear();

        if (server == null || apiKey == null || version == null) {
            return;
        }

        s_server = server;
        s_apiKey = apiKey;
        s_version = version;
        s_protocol = useSSL ? "https://" : "http://";

        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        if (!(handler instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        }

        s_initialized = true;
    }

    /**
     * Indicates whether Fenmeno has been initialized or not.
     * @return true if initialized.
     */
    public static boolean isInitialized() {
        return s_initialized;
    }

    /**
     * Indicates whether local log is enabled or not.
     * @return true if enabled.
     */
    public static boolean isLocalLogEnabled() {
        return s_localLogEnabled;
    }

    /**
     * Sends exception details to Fenmeno.
     * @param type The type of the event, for example "Error", "Info", etc.
     * @param exception The exception to send.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    protected static void preprocess(final String type, final Throwable exception, final JSONObject opaque) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        final String message = stringWriter.toString();

        Fenmeno.process(type, message, message, opaque);
    }

    /**
     * Sends exception details to Fenmeno.
     * @param type The type of the event, for example "Error", "Info", etc.
     * @param exception The exception to send.
     * @param opaque A String representing opaque data to be passed directly to the backend for special handling.
     */
    protected static void preprocess(final String type, final Throwable exception, final String opaque) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        final String message = stringWriter.toString();

        Fenmeno.process(type, message, message, opaque);
    }

    /**
     * Sends an event to Fenmeno. A thread is instantiated to perform local logging and remote communication.
     * @param type The type of the event, for example "Error", "Info", etc.
     * @param message The description of the event.
     * @param callStack The call stack, if applicable.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    protected static void process(final String type, final String message, final String callStack, final JSONObject opaque) {
        try {
            final Fenmeno fenmeno = new Fenmeno(type, message, callStack, opaque != null ? opaque.toString() : null, Fenmeno.getExtra());
            final Thread thread = new Thread(fenmeno);
            thread.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Sends an event to Fenmeno. A thread is instantiated to perform local logging and remote communication.
     * @param type The type of the event, for example "Error", "Info", etc.
     * @param message The description of the event.
     * @param callStack The call stack, if applicable.
     * @param opaque A String representing opaque data to be passed directly to the backend for special handling.
     */
    protected static void process(final String type, final String message, final String callStack, final String opaque) {
        try {
            final Fenmeno fenmeno = new Fenmeno(type, message, callStack, opaque, Fenmeno.getExtra());
            final Thread thread = new Thread(fenmeno);
            thread.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Enables local logging (for debug purposes).
     * @param enabled true if captured events are to be displayed locally.
     */
    public static void setLocalLogEnabled(final boolean enabled) {
        s_localLogEnabled = enabled;
    }

    /**
     * Records a transaction in Fenmeno.
     * @param category Your user-defined grouping of transactions.
     * @param message The description of the event.
     */
    public static void trace(final String category, final String message) {
        if (!s_initialized) {
            return;
        }

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new Request(s_protocol + s_server + "/rest/trace-add.jsp")
                        .setParameter("APIKey", s_apiKey)
                        .setParameter("Category", category != null ? category.trim() : "")
                        .setParameter("Message", message != null ? message.trim() : "")
                        .setParameter("Platform", 4L)
                        .setParameter("Time", System.currentTimeMillis() / 1000L)
                        .setParameter("Version", s_version)
                        .execute();
            }
        });

        try {
            thread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Records an uncaught exception in Fenmeno.
     * @param exception An {@link Throwable} to be recorded.
     */
    public static void uncaught(final Throwable exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_UNCAUGHT, exception, (String)null);
    }

    /**
     * Uninitializes Fenmeno. Fenmeno will no longer capture any events after this has been called.
     */
    public static synchronized void uninitialize() {
        s_initialized = false;

        ExceptionHandler.restoreOriginalHandler();
    }

    /**
     * Records a warning event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     */
    public static void warning(final Exception exception) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_WARNING, exception, (String)null);
    }

    /**
     * Records a warning event in Fenmeno.
     * @param exception An {@link Exception} to be recorded.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void warning(final Exception exception, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        Fenmeno.preprocess(Fenmeno.TYPE_WARNING, exception, opaque);
    }

    /**
     * Records a warning event in Fenmeno.
     * @param message A value representing the description of the event.
     */
    public static void warning(final String message) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_WARNING, callStack, callStack, (String)null);
    }

    /**
     * Records a warning event in Fenmeno.
     * @param message A value representing the description of the event.
     * @param opaque A JSONObject representing opaque data to be passed directly to the backend for special handling.
     */
    public static void warning(final String message, final JSONObject opaque) {
        if (!s_initialized) {
            return;
        }

        final String callStack = callStack(message);

        Fenmeno.process(Fenmeno.TYPE_WARNING, callStack, callStack, opaque);
    }

    private Fenmeno() {
    }

    private JSONObject m_extra = null;

    private String m_opaque = null;

    private String m_stack = null;

    private String m_text = null;

    private String m_type = null;

    private Fenmeno(final String type, final String text, final String stack, final String opaque, final JSONObject extra) {
        m_type = type;
        m_text = text;
        m_stack = stack;
        m_extra = extra;
        m_opaque = opaque;
    }

    @Override
    public void run() {
        try {
            if (s_localLogEnabled && m_text != null) {
                System.out.println(m_text.trim());
            }

            try {
                if (m_stack != null) {
                    m_extra.put("CallStack", m_stack);
                }

                final JSONObject environment = new JSONObject();

            	for (String key : System.getenv().keySet()) {
            		environment.putOpt(key, System.getenv().get(key));
            	}

                m_extra.put("Environment", environment);

                final JSONObject properties = new JSONObject();

            	for (Object key : System.getProperties().keySet()) {
            		properties.putOpt((String) key, System.getProperties().get(key));
            	}

                m_extra.put("Properties", properties);
            } catch (Throwable e) {
            }

            final Request request = new Request(s_protocol + s_server + "/rest/event-add.jsp")
                    .setParameter("APIKey", s_apiKey)
                    .setParameter("Event", m_text != null ? m_text.trim() : "")
                    .setParameter("Extra", m_extra.toString())
                    .setParameter("Locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry())
                    .setParameter("Platform", 4L)
                    .setParameter("Time", System.currentTimeMillis() / 1000L)
                    .setParameter("Type", m_type)
                    .setParameter("Version", s_version);

            if (m_opaque != null && m_opaque.startsWith("{")) {
                request.setParameter("Opaque", m_opaque);
            }

            request.execute();
        } catch (Throwable e) {
        }
    }
}
