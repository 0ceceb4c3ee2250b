package com.norbevia.accman.jcam.crypto.jni;

import com.norbevia.accman.jcam.crypto.misc.Configuration;
import com.norbevia.accman.res.MessageSet;

import java.io.IOException;

/**
 * File locks and key lengths of the crypto layer, done in Java.
 */
public class JNISystemProperties
{
    /**
     * Takes an exclusive lock on a file, waiting for other threads and processes. The file is
     * created when missing, its folders are not.
     *
     * @param path the lock file
     * @param reason the reason of a failure is appended here
     * @return the lock, or null when it could not be taken
     */
    public static JNIFileLock lockFile(String path, StringBuffer reason)
    {
        try
        {
            return JNIFileLock.acquire(path);
        }
        catch (IOException e)
        {
            reason.append(MessageSet.getMessage("CAM_CRP_lock_file_error", new String[] { path, e.toString() }));
            return null;
        }
    }

    /**
     * Releases a lock taken by lockFile, in the thread that took it.
     *
     * @param lock the lock
     */
    public static void unlockFile(JNIFileLock lock)
    {
        lock.release();
    }

    /**
     * @return the RSA key length, the configured encryption key size
     */
    public static int getRSAKeyLength()
    {
        return Configuration.getInstance().getEncryptionKeyPairSize();
    }

    /**
     * @return the RSA key length in FIPS mode, at least 2048
     */
    public static int getFIPSKeyLength()
    {
        return Math.max(2048, getRSAKeyLength());
    }
}
