package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.res.MessageSet;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Reads the keys and certificates of this install. Signing and encryption share the
 * "encryption" entry of the CAM keystore; the CA uses its "ca" entry.
 */
public class KeyStoreReader
{
    /**
     * @return the signing private key
     * @throws CAMCryptoException when the keystore has none
     */
    public static PrivateKey getSigningPrivateKey() throws CAMCryptoException
    {
        return getPrivateKey("encryption");
    }

    /**
     * @return the signing certificate chain, the signing certificate first
     * @throws CAMCryptoException when the keystore has none
     */
    public static Certificate[] getSigningCertificateChain() throws CAMCryptoException
    {
        Certificate[] chain = KeyStoreManager.getInstance().getCAKeystore("encryption").getCertificateChain("encryption");
        return (Certificate[]) present(chain, "encryption");
    }

    /**
     * @return the encryption certificate
     * @throws CAMCryptoException when the keystore has none
     */
    public static X509Certificate getEncryptionCertificate() throws CAMCryptoException
    {
        return getCertificate("encryption");
    }

    /**
     * @return the encryption private key
     * @throws CAMCryptoException when the keystore has none
     */
    public static PrivateKey getEncryptionPrivateKey() throws CAMCryptoException
    {
        return getPrivateKey("encryption");
    }

    /**
     * @return the CA certificate
     * @throws CAMCryptoException when the keystore has none
     */
    public static X509Certificate getCACertificate() throws CAMCryptoException
    {
        return getCertificate("ca");
    }

    /**
     * @return the CA private key
     * @throws CAMCryptoException when the keystore has none
     */
    public static PrivateKey getCAPrivateKey() throws CAMCryptoException
    {
        return getPrivateKey("ca");
    }

    /**
     * @return the active CSK of the CSK keystore, else the latest CSK fetched from the peers
     * @throws CAMCryptoException when the keystore can't be read or no peer gives the CSK
     */
    public static SecretKey getCSKFromKeystoreOrRemoteServer() throws CAMCryptoException
    {
        IConfiguration config = Configuration.getInstance();
        SecretKey csk;
        try
        {
            csk = (SecretKey) KeyStoreManager.getInstance().getCSKKeystore().getKey(config.getCSKAlias(), config.getCSKPassword().toCharArray());
        }
        catch (CAMCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { config.getCSKLocation() }));
        }
        if (csk == null)
        {
            csk = KeyStoreWriter.requestAndStoreRemoteCSK(null);
        }
        return csk;
    }

    private static PrivateKey getPrivateKey(String alias) throws CAMCryptoException
    {
        return (PrivateKey) present(KeyStoreManager.getInstance().getCAKeystore(alias).getPrivateKey(alias), alias);
    }

    private static X509Certificate getCertificate(String alias) throws CAMCryptoException
    {
        return (X509Certificate) present(KeyStoreManager.getInstance().getCAKeystore(alias).getCertificate(alias), alias);
    }

    private static Object present(Object entry, String alias) throws CAMCryptoException
    {
        if (entry == null)
        {
            throw new CAMCryptoException(MessageSet.getMessage("CAM_CRP_keystore_entry_missing",
                new String[] { alias, Configuration.getInstance().getCAMKeystoreLocation() }));
        }
        return entry;
    }
}
