/*
 * A stand-in for the Fenmeno server, which can't be had here; not part of the library.
 * It accepts the library's form POSTs to /rest/event-add.jsp and /rest/trace-add.jsp,
 * prints each event or trace it receives and answers 200.
 * Run it with: java stubs/FenmenoServer.java PORT
 * The tests start it in-process on a free localhost port and read what it received.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class FenmenoServer {

    public static void main(final String[] args) throws IOException {
        final FenmenoServer server = new FenmenoServer(Integer.parseInt(args[0]));
        System.out.println("Fenmeno server stand-in listening on localhost:" + server.port());
    }

    private final BlockingQueue<Map<String, String>> m_received = new LinkedBlockingQueue<Map<String, String>>();

    private final HttpServer m_server;

    public FenmenoServer(final int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

        final HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }

                final Map<String, String> parameters = decode(read(exchange.getRequestBody()));
                parameters.put("Path", exchange.getRequestURI().getPath());
                print(parameters);
                m_received.add(parameters);

                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        };

        m_server.createContext("/rest/event-add.jsp", handler);
        m_server.createContext("/rest/trace-add.jsp", handler);
        m_server.start();
    }

    /**
     * Waits up to the given time for the next event or trace received.
     * @return its form parameters, with "Path" set to the path it was posted to; null if none came.
     */
    public Map<String, String> next(final long timeoutMillis) throws InterruptedException {
        return m_received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private static Map<String, String> decode(final String form) throws IOException {
        final Map<String, String> parameters = new LinkedHashMap<String, String>();

        for (String pair : form.split("&")) {
            final int equals = pair.indexOf('=');

            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }

        return parameters;
    }

    private static void print(final Map<String, String> parameters) {
        final StringBuilder text = new StringBuilder();

        if (parameters.get("Path").endsWith("trace-add.jsp")) {
            text.append("Trace APIKey=").append(parameters.get("APIKey")).append(" Version=").append(parameters.get("Version"))
                    .append("\n  Category: ").append(parameters.get("Category"))
                    .append("\n  Message: ").append(parameters.get("Message"));
        } else {
            text.append("Event ").append(parameters.get("Type")).append(" APIKey=").append(parameters.get("APIKey")).append(" Version=").append(parameters.get("Version"))
                    .append("\n  Event: ").append(parameters.get("Event"))
                    .append("\n  Extra: ").append(parameters.get("Extra"));
        }

        System.out.println(text);
    }

    private static String read(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int length;

        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }

        return outputStream.toString("UTF-8");
    }
}
