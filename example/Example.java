import io.fenmeno.library.Fenmeno;

/**
 * A short program that reports to Fenmeno. It doesn't initialize the library itself:
 * run it with -javaagent and a fenmeno.json beside the library's jar (see the README).
 */
public class Example {

    public static void main(final String[] args) {
        Fenmeno.info("Example started");
        Fenmeno.trace("Example", "Opened the order list");

        try {
            Integer.parseInt("forty-two");
        } catch (NumberFormatException exception) {
            Fenmeno.error(exception);
        }

        throw new IllegalStateException("Example ended with an uncaught exception");
    }
}
