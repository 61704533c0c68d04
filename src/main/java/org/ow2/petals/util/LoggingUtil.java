/*
 * Wraps a java.util.logging Logger and adds entry and exit tracing that finds the calling class
 * and method by walking the stack, so callers pass only their arguments. Entry and exit go through
 * entering and exiting, which log at FINER; debug maps to FINE.
 */
package org.ow2.petals.util;

import java.util.logging.Logger;

/**
 * Logging helper handed to the registry by its caller, under the environment key
 * <code>java.naming.factory.logger</code>. It logs through the given {@link Logger}.
 */
public class LoggingUtil {

    private final Logger logger;

    /**
     * @param logger
     *            the logger that receives every message
     */
    public LoggingUtil(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs the entry in the calling method, with its arguments.
     * 
     * @param arguments
     *            the arguments of the calling method, as text
     */
    public void start(final String arguments) {
        final StackWalker.StackFrame caller = getCaller();
        this.logger.entering(caller.getClassName(), caller.getMethodName(), arguments);
    }

    /**
     * Logs the exit from the calling method.
     */
    public void end() {
        final StackWalker.StackFrame caller = getCaller();
        this.logger.exiting(caller.getClassName(), caller.getMethodName());
    }

    public void debug(final String message) {
        this.logger.fine(message);
    }

    public void info(final String message) {
        this.logger.info(message);
    }

    /**
     * @return the frame of the method that called this helper's public method
     */
    private static StackWalker.StackFrame getCaller() {
        // Frame 0 is this method and frame 1 is start or end, so skipping two frames reaches their
        // caller; this holds only while getCaller is called directly from those two methods.
        return StackWalker.getInstance().walk(frames -> frames.skip(2).findFirst().get());
    }
}
