package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.res.MessageSet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys of the CSK files that are derived from the CSK password.
 */
public class CAMCSKKeyStore
{
    /**
     * @param password the password
     * @param algorithm the algorithm of the key, e.g. "AES"
     * @param provider the provider of the SHA-256 digest
     * @return the SHA-256 of the password's UTF-8 bytes as a key of that algorithm
     * @throws CAMCryptoException when the provider has no SHA-256
     */
    public static SecretKey getSecertKeyfromString(String password, String algorithm, String provider)
    throws CAMCryptoException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256", provider);
            return new SecretKeySpec(md.digest(password.getBytes(StandardCharsets.UTF_8)), algorithm);
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_password_key_error", new String[] { algorithm, provider }));
        }
    }
}
