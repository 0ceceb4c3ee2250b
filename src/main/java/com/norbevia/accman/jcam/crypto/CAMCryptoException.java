package com.norbevia.accman.jcam.crypto;

/**
 * The error every key management call reports, carrying a message from the MessageSet.
 */
public class CAMCryptoException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message, normally from MessageSet
     */
    public CAMCryptoException(String message)
    {
        super(message);
    }

    /**
     * @param cause the failure behind this one
     * @param message the message, normally from MessageSet
     */
    public CAMCryptoException(Throwable cause, String message)
    {
        super(message, cause);
    }
}
