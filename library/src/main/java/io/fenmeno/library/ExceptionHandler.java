package io.fenmeno.library;

/**
 * Records uncaught exceptions in Fenmeno, then hands them on to the handler it replaced.
 */
final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static Thread.UncaughtExceptionHandler s_originalHandler = null;

    /**
     * Puts the handler that was replaced back as the default uncaught exception handler.
     */
    static void restoreOriginalHandler() {
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(s_originalHandler);
        }
    }

    ExceptionHandler() {
        s_originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {
        Fenmeno.uncaught(exception);

        if (s_originalHandler != null) {
            s_originalHandler.uncaughtException(thread, exception);
        } else {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            exception.printStackTrace();
        }
    }
}
