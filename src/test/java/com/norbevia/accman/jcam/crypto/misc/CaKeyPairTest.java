/*
 * Checks the CA-side key jobs of KeyStoreWriter on an install that is its own CA: creating the CA
 * and encryption key pairs once, replacing them, expiring them, and re-saving the CA keystore
 * under a changed password. A class-level setup creates the pair before any test runs. Every test
 * reads certificates afresh from the "ca" keystore through store() and cert(), so each assertion
 * sees what the writer last stored. All tests share that one keystore and nothing resets it, so
 * they check relations (issuer, signature, change) rather than fixed values.
 */
package com.norbevia.accman.jcam.crypto.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CA and encryption key pairs of a CM install, which has its own CA.
 */
public class CaKeyPairTest extends InstallTest
{
    /**
     * JUnit runs the superclass's install first, so the keystore location already points into the
     * temporary folder when the pair is created.
     */
    @BeforeClass
    public static void createCA() throws Exception
    {
        KeyStoreWriter.createCAKeyPair();
    }

    private static CAMKeyStore store()
    {
        return KeyStoreManager.getInstance().getCAKeystore("ca");
    }

    private static X509Certificate cert(String alias) throws Exception
    {
        return (X509Certificate) store().getCertificate(alias);
    }

    /**
     * verify throws when a signature does not match, which fails the test. The CA certificate
     * verifying under its own key shows that it is self-signed.
     */
    private static void assertIssuedByCA() throws Exception
    {
        assertEquals(cert("ca").getSubjectX500Principal(), cert("encryption").getIssuerX500Principal());
        cert("encryption").verify(cert("ca").getPublicKey());
        cert("ca").verify(cert("ca").getPublicKey());
    }

    /**
     * The CA certificate is also written to the CM content store, keyed by its fingerprint. A null
     * lookup means it is not there.
     */
    private static boolean inCMStore(X509Certificate ca) throws Exception
    {
        return new CMStoreWrapper("ca").getData(CAMCryptoUtilities.fingerprint(ca)) != null;
    }

    @Test
    public void createCAKeyPairMakesASelfSignedCAThatCertifiesTheEncryptionKeyAndRefusesASecond() throws Exception
    {
        assertIssuedByCA();
        assertTrue(inCMStore(cert("ca")));
        X509Certificate ca = cert("ca");
        // Both overloads must throw while a CA pair exists, and each catch checks that the stored
        // CA certificate was left as it was.
        try
        {
            KeyStoreWriter.createCAKeyPair();
            fail();
        }
        catch (KeysAlreadyExistException e)
        {
            assertEquals(ca, cert("ca"));
        }
        try
        {
            KeyStoreWriter.createCAKeyPair(false);
            fail();
        }
        catch (KeysAlreadyExistException e)
        {
            assertEquals(ca, cert("ca"));
        }
    }

    @Test
    public void updateCAKeyPairReplacesTheCAAndTheEncryptionKey() throws Exception
    {
        X509Certificate ca = cert("ca");
        X509Certificate enc = cert("encryption");
        KeyStoreWriter.updateCAKeyPair();
        // Certificate equality compares encoded forms, so a new key or serial makes the
        // certificates unequal.
        assertFalse(ca.equals(cert("ca")));
        assertFalse(enc.equals(cert("encryption")));
        assertIssuedByCA();
        assertTrue(inCMStore(cert("ca")));
    }

    @Test
    public void updateEncryptionKeyPairIsCertifiedByTheOwnCA() throws Exception
    {
        X509Certificate enc = cert("encryption");
        KeyStoreWriter.updateEncryptionKeyPair();
        assertFalse(enc.equals(cert("encryption")));
        // The first certificate of the signing chain carries the new encryption public key, so
        // signing uses the renewed pair.
        assertArrayEquals(cert("encryption").getPublicKey().getEncoded(), KeyStoreReader.getSigningCertificateChain()[0].getPublicKey().getEncoded());
        assertIssuedByCA();
    }

    @Test
    public void expiredKeyPairsReadAsAbsent() throws Exception
    {
        // After expiry the private key reads as null: first the encryption key, then the CA key.
        KeyStoreWriter.expireEncryptKeyPair();
        assertNull(store().getPrivateKey("encryption"));
        KeyStoreWriter.expireCAKeyPair();
        assertNull(store().getPrivateKey("ca"));

        // Reloading from disk shows the expired state was saved, not only held in memory, and
        // updateCAKeyPair then restores a usable, self-signed pair.
        store().loadKeyStore();
        assertNull(store().getPrivateKey("ca"));
        KeyStoreWriter.updateCAKeyPair();
        assertNotNull(store().getPrivateKey("ca"));
        assertIssuedByCA();
    }

    @Test
    public void forceSaveOfCAKeystoreWritesWithTheNewPassword() throws Exception
    {
        // After the setting changes, forceSaveOfCAKeystore is given the old password. The file
        // must then open only with the new one, and a reload must still yield the CA private key.
        String old = Configuration.getInstance().getCAKeyPassword();
        set("caKeyPassword", old + "2");
        KeyStoreWriter.forceSaveOfCAKeystore(old);
        assertTrue(opens(dir + "/cam/keystore", "PKCS12", old + "2"));
        assertFalse(opens(dir + "/cam/keystore", "PKCS12", old));
        store().loadKeyStore();
        assertNotNull(store().getPrivateKey("ca"));
    }
}
