package com.norbevia.accman.jcam.crypto;

/**
 * A refusal sent back by a peer C/M server.
 */
public class CAMCryptoServerException extends CAMCryptoException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message, normally from MessageSet
     */
    public CAMCryptoServerException(String message)
    {
        super(message);
    }
}
