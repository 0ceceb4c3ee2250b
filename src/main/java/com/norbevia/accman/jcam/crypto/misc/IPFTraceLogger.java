package com.norbevia.accman.jcam.crypto.misc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces method entry, exit and progress of the key management to java.util.logging.
 */
public class IPFTraceLogger
{
    private final Logger logger;

    /**
     * @param name the trace component, used as the logger name
     */
    public IPFTraceLogger(String name)
    {
        logger = Logger.getLogger(name);
    }

    /**
     * Traces entry to the calling method.
     */
    public void logEnter()
    {
        logger.log(Level.FINER, "ENTRY {0}", caller());
    }

    /**
     * Traces exit from the calling method.
     */
    public void logExit()
    {
        logger.log(Level.FINER, "RETURN {0}", caller());
    }

    /**
     * Traces exit from the calling method with its outcome.
     *
     * @param success whether the method did its work
     */
    public void logExit(boolean success)
    {
        logger.log(Level.FINER, "RETURN {0} {1}", new Object[] { caller(), success });
    }

    /**
     * Traces exit from the calling method with the error it throws.
     *
     * @param error the error thrown
     */
    public void logExit(Throwable error)
    {
        logger.log(Level.FINER, "THROW " + caller(), error);
    }

    /**
     * Traces exit from the calling method with a reason and the error it throws.
     *
     * @param reason why the method fails
     * @param error the error thrown, may be null
     */
    public void logExit(String reason, Throwable error)
    {
        logger.log(Level.FINER, "THROW " + caller() + ": " + reason, error);
    }

    /**
     * @param message a progress message
     */
    public void trace(String message)
    {
        logger.log(Level.FINE, message);
    }

    private static String caller()
    {
        StackTraceElement frame = new Throwable().getStackTrace()[2];
        return frame.getClassName() + "." + frame.getMethodName();
    }
}
