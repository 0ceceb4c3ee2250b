package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

/**
 * Thrown when a key or key pair that is to be created already exists.
 */
public class KeysAlreadyExistException extends CAMCryptoException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message, normally from MessageSet
     */
    public KeysAlreadyExistException(String message)
    {
        super(message);
    }

    /**
     * @param cause the failure behind this one
     * @param message the message, normally from MessageSet
     */
    public KeysAlreadyExistException(Throwable cause, String message)
    {
        super(cause, message);
    }
}
