package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * The CM content store could not be reached or read.
 */
public class CMStoreWrapperException extends CAMCryptoException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message, normally from MessageSet
     */
    public CMStoreWrapperException(String message)
    {
        super(message);
    }

    /**
     * @param cause the failure behind this one
     * @param message the message, normally from MessageSet
     */
    public CMStoreWrapperException(Throwable cause, String message)
    {
        super(cause, message);
    }
}
