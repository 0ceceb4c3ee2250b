package com.norbevia.accman.jcam.crypto.misc;

/**
 * Retries the merge of the CSK keystore with the CM store in the background, a bounded number
 * of times with a pause between tries, until one completes.
 */
public class CSKToCMSyncher implements Runnable
{
    /**
     * True while a synchroniser runs, so no second one is started.
     */
    public static volatile boolean isRunning = false;

    private static final int MAX_TRIES = 10;
    private static final long PAUSE_MILLIS = 30000L;

    private static IPFTraceLogger traceLogger = new IPFTraceLogger("Trace.CAM.JCAM.KeyManagement.CSK");

    /**
     * Tries the sync once, then again until a sync has completed, at most MAX_TRIES times.
     */
    public void run()
    {
        isRunning = true;
        try
        {
            for (int i = 1; i <= MAX_TRIES && (i == 1 || !KeyStoreWriter.haveSyncedSuccessfully()); i++)
            {
                if (i > 1)
                {
                    Thread.sleep(PAUSE_MILLIS);
                }
                try
                {
                    traceLogger.trace("Background CSK sync with the CM store, try " + i);
                    KeyStoreWriter.syncCSKKeystoreWithCM();
                }
                catch (Exception e)
                {
                    traceLogger.trace("Background CSK sync failed: " + e);
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            isRunning = false;
        }
    }
}
