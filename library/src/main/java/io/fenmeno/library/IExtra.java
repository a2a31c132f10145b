package io.fenmeno.library;

import org.json.JSONObject;

/**
 * Supplies supplementary information that is added to the extra of every event.
 * Register an implementation with {@link Fenmeno#addExtra(IExtra)}.
 */
public interface IExtra {

    /**
     * Adds supplementary information to the extra of an event.
     * @param extra The extra of the event being recorded.
     */
    void get(JSONObject extra);
}
