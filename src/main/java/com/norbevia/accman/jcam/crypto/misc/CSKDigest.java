package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * Keeps the digest of the active CSK, worked out again after the CSK changes.
 */
public class CSKDigest
{
    private static final CSKDigest instance = new CSKDigest();

    private byte[] digest;

    private CSKDigest()
    {
    }

    /**
     * @return the one CSK digest of this process
     */
    public static CSKDigest getInstance()
    {
        return instance;
    }

    /**
     * Marks the kept digest stale; called when a new CSK becomes active.
     */
    public synchronized void setCSKUpdateRequired()
    {
        digest = null;
    }

    /**
     * @return the SHA-1 digest of the active CSK
     * @throws CAMCryptoException when the active CSK can't be had
     */
    public synchronized byte[] getCSKDigest() throws CAMCryptoException
    {
        if (digest == null)
        {
            digest = CAMCryptoUtilities.digestCSK(KeyStoreReader.getCSKFromKeystoreOrRemoteServer());
        }
        return digest.clone();
    }
}
