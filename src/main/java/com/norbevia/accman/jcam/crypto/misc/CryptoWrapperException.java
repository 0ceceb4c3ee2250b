package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * A failure in a certificate or encoding operation of CryptoWrapper.
 */
public class CryptoWrapperException extends CAMCryptoException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message, normally from MessageSet
     */
    public CryptoWrapperException(String message)
    {
        super(message);
    }

    /**
     * @param cause the failure behind this one
     * @param message the message, normally from MessageSet
     */
    public CryptoWrapperException(Throwable cause, String message)
    {
        super(cause, message);
    }
}
