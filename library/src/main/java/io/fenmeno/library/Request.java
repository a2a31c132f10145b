/*
 * Collects form parameters and POSTs them as one URL-encoded body to the URL given at
 * construction. Callers chain setParameter calls, since each returns this, and then call execute
 * once. The response code is read and then ignored. Any exception, such as a malformed URL, a
 * refused connection or a null value that makes URLEncoder.encode throw, ends execute without
 * anything being sent and without a signal to the caller.
 */
package io.fenmeno.library;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP POST of URL-encoded form parameters to the Fenmeno server.
 */
final class Request {

    /**
     * The LinkedHashMap keeps the order in which names were set. A name set twice keeps its first
     * position and takes the last value.
     */
    private final Map<String, String> m_parameters = new LinkedHashMap<String, String>();

    private final String m_url;

    Request(final String url) {
        m_url = url;
    }

    /**
     * Sends the parameters. Failures are swallowed: reporting must never break the application.
     */
    void execute() {
        try {
            final StringBuilder body = new StringBuilder();

            for (Map.Entry<String, String> parameter : m_parameters.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }

                // Encodes both the name and the value. For example, the name Event with the value
                // "a b&c" becomes Event=a+b%26c.
                body.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }

            final HttpURLConnection connection = (HttpURLConnection) new URL(m_url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);

            final OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body.toString().getBytes("UTF-8"));
            outputStream.close();

            // Reading the response code completes the exchange with the server. The buffered body
            // goes out by this point at the latest.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
        }
    }

    Request setParameter(final String name, final long value) {
        return setParameter(name, String.valueOf(value));
    }

    Request setParameter(final String name, final String value) {
        m_parameters.put(name, value);

        return this;
    }
}
