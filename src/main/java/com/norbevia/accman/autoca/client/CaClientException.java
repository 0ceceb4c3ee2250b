package com.norbevia.accman.autoca.client;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * A certificate request to a peer's CA failed.
 */
public class CaClientException extends CAMCryptoException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message, normally from MessageSet
     */
    public CaClientException(String message)
    {
        super(message);
    }

    /**
     * @param cause the failure behind this one
     * @param message the message, normally from MessageSet
     */
    public CaClientException(Throwable cause, String message)
    {
        super(cause, message);
    }
}
