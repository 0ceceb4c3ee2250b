package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.res.MessageSet;

import java.nio.ByteBuffer;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A CSK with its creation date as bytes. The current format is a 16-byte header (byte 0 the
 * version 2, byte 1 the algorithm code, bytes 8 to 15 the creation time in ms, big-endian) and
 * then the key. The old format, still decoded, is the 8-byte creation time and then the key.
 */
public class EncodedCSK
{
    private static final byte VERSION = 2;
    private static final int HEADER_LENGTH = 16;
    private static final int OLD_HEADER_LENGTH = 8;
    private static final String[] ALGORITHMS = { "DESede", "AES" };

    private final Date creationDate;
    private final SecretKey key;
    private final byte algorithmCode;
    private boolean wasInOldFormat = false;

    /**
     * @param creationDate the creation date of the CSK
     * @param key the CSK, DESede or AES
     * @throws IllegalArgumentException when the key is neither DESede nor AES
     */
    public EncodedCSK(Date creationDate, SecretKey key)
    {
        this.creationDate = creationDate;
        this.key = key;
        this.algorithmCode = codeOf(key.getAlgorithm());
        if (algorithmCode < 0)
        {
            throw new IllegalArgumentException(MessageSet.getMessage("CAM_CRP_csk_algorithm_unsupported", new String[] { key.getAlgorithm() }));
        }
    }

    /**
     * @param encoded a CSK in the current or the old format
     * @throws CAMCryptoException when the bytes are in neither format
     */
    public EncodedCSK(byte[] encoded) throws CAMCryptoException
    {
        int headerLength;
        String algorithm;
        if (encoded.length > HEADER_LENGTH && encoded[0] == VERSION && encoded[1] >= 0 && encoded[1] < ALGORITHMS.length)
        {
            headerLength = HEADER_LENGTH;
            algorithm = ALGORITHMS[encoded[1]];
        }
        else if (encoded.length > OLD_HEADER_LENGTH && encoded[0] == 0)
        {
            headerLength = OLD_HEADER_LENGTH;
            algorithm = Configuration.getInstance().getCSKAlgorithm();
            wasInOldFormat = true;
        }
        else
        {
            throw new CAMCryptoException(MessageSet.getMessage("CAM_CRP_csk_encoding_error"));
        }
        algorithmCode = codeOf(algorithm);
        if (algorithmCode < 0)
        {
            throw new CAMCryptoException(MessageSet.getMessage("CAM_CRP_csk_algorithm_unsupported", new String[] { algorithm }));
        }
        creationDate = new Date(ByteBuffer.wrap(encoded).getLong(headerLength - 8));
        byte[] keyBytes = new byte[encoded.length - headerLength];
        System.arraycopy(encoded, headerLength, keyBytes, 0, keyBytes.length);
        key = new SecretKeySpec(keyBytes, algorithm);
    }

    /**
     * @return 0 for DESede (also named TripleDES), 1 for AES, -1 for any other algorithm
     */
    private static byte codeOf(String algorithm)
    {
        for (byte i = 0; i < ALGORITHMS.length; i++)
        {
            if (ALGORITHMS[i].equalsIgnoreCase(algorithm))
            {
                return i;
            }
        }
        return "TripleDES".equalsIgnoreCase(algorithm) ? (byte) 0 : (byte) -1;
    }

    /**
     * @return the CSK in the current format (also when it was decoded from the old one)
     */
    public byte[] getEncoded()
    {
        byte[] keyBytes = key.getEncoded();
        byte[] encoded = new byte[HEADER_LENGTH + keyBytes.length];
        encoded[0] = VERSION;
        encoded[1] = algorithmCode;
        ByteBuffer.wrap(encoded).putLong(8, creationDate.getTime());
        System.arraycopy(keyBytes, 0, encoded, HEADER_LENGTH, keyBytes.length);
        return encoded;
    }

    /**
     * @return the CSK
     */
    public SecretKey getKey()
    {
        return key;
    }

    /**
     * @return the creation date of the CSK
     */
    public Date getCreationDate()
    {
        return creationDate;
    }

    /**
     * @return true when the CSK was decoded from the old, header-less format
     */
    public boolean getWasInOldFormat()
    {
        return wasInOldFormat;
    }
}
