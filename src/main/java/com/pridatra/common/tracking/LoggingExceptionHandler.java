package com.pridatra.common.tracking;

/*
    Record exceptions to our log file and call the previous handler
 */
class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The default handler that was in place when Logger.init installed this one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public LoggingExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Writes to the log file first, then passes the exception on to the previous handler, which
     * may end the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging the message to our log file
        Logger.error("Uncaught Exception", Logger.stackTraceToString(ex));

        // Call the original handler
        defaultHandler.uncaughtException(thread, ex);
    }
}
