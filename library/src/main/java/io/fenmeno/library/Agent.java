package io.fenmeno.library;

import java.lang.instrument.Instrumentation;

/**
 * The Java agent that starts Fenmeno from the fenmeno.json file beside the library's jar.
 * <p>Usage: <code>java -javaagent:fenmeno-library-1.0.jar ...</code></p>
 */
public final class Agent {

    /**
     * Initializes Fenmeno before the application's main method runs.
     * @param arguments The agent's arguments (unused).
     * @param instrumentation The instrumentation instance (unused).
     */
    public static void premain(final String arguments, final Instrumentation instrumentation) {
        Fenmeno.initialize();
    }

    private Agent() {
    }
}
