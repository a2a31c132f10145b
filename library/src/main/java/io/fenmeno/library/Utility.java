package io.fenmeno.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;

/**
 * Helpers shared by Fenmeno and its servlet filters.
 */
public final class Utility {

    /**
     * Collects the values of a collection into a JSONArray.
     * @param values The values.
     * @return The JSONArray.
     */
    public static JSONArray convertToJSONArray(final Collection<String> values) {
        return new JSONArray(values);
    }

    /**
     * Collects the values of an enumeration into a JSONArray.
     * @param values The values.
     * @return The JSONArray.
     */
    public static JSONArray convertToJSONArray(final Enumeration<String> values) {
        return new JSONArray(Collections.list(values));
    }

    /**
     * Collects the values of an array into a JSONArray.
     * @param values The values.
     * @return The JSONArray.
     */
    public static JSONArray convertToJSONArray(final String[] values) {
        return new JSONArray(Arrays.asList(values));
    }

    /**
     * Collects the values of an enumeration into a list.
     * @param values The values.
     * @return The list.
     */
    public static List<String> convertToList(final Enumeration<String> values) {
        return Collections.list(values);
    }

    /**
     * Joins strings with a separator.
     * @param strings The strings to join.
     * @param separator The separator put between two strings.
     * @return The joined string.
     */
    public static String join(final List<String> strings, final String separator) {
        return String.join(separator, strings);
    }

    /**
     * Reads a stream to its end as UTF-8 text, then closes it.
     * @param inputStream The stream.
     * @return The text.
     * @throws IOException If the stream can't be read.
     */
    public static String toString(final InputStream inputStream) throws IOException {
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            return outputStream.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    private Utility() {
    }
}
