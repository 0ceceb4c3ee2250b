/*
 * Walks the third-party CA flow end to end. KeyStoreWriter makes a new key pair and a PEM CSR. The
 * test then acts as the CA: it builds a root and an intermediate and issues a leaf for the CSR's
 * subject and key. The CA certificates and the leaf with its chain are stored in the CAM keystore.
 * After a forced save the file is loaded directly to check the stored order and entries, and a
 * chain without its root must then be refused.
 */
package com.norbevia.accman.jcam.crypto.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.res.MessageSet;

/**
 * A third-party CA: the CSR, its CA certificates, and the issued certificate with its chain.
 */
public class ThirdPartyCaTest extends InstallTest
{
    /**
     * Signs with issuerKey, using the issuer's subject as the issuer name. The certificate is
     * valid from one minute ago for one day (86400000 ms), with a serial taken from nanoTime.
     * basicConstraints is marked critical and carries the CA flag from ca.
     */
    private static X509Certificate issue(X509Certificate issuer, PrivateKey issuerKey, X500Principal subject, PublicKey key, boolean ca)
        throws Exception
    {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer.getSubjectX500Principal(), BigInteger.valueOf(System.nanoTime()),
            new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    @Test
    public void theIssuedCertificateIsStoredWithItsChainInOrderAndAChainWithoutRootIsRefused() throws Exception
    {
        // The configured CAM keystore, already read by this process.
        KeyStoreWriter.createCAKeyPair();
        // Reading the encryption certificate loads the keystore now, so the later read must see
        // what the writer stores afterwards.
        KeyStoreReader.getEncryptionCertificate();
        String ks = Configuration.getInstance().getCAMKeystoreLocation();
        String pw = Configuration.getInstance().getCAKeyPassword();
        // ks and pw are the configured keystore path and CA key password, so the new key pair goes
        // into the install's own keystore.
        String pem = KeyStoreWriter.createNewCamCryptoKeyPairAndGenerateCSR("CN=Server,O=Test", ks, pw, "RSA", null);
        assertTrue(pem.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----\n"));
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(1024);
        KeyPair rootKeys = keyGen.generateKeyPair();
        KeyPair interKeys = keyGen.generateKeyPair();
        X509Certificate root = CryptoWrapper.createSelfSignedCertificate(rootKeys, "CN=Test Root", null, -1);
        X509Certificate inter = issue(root, rootKeys.getPrivate(), new X500Principal("CN=Test Intermediate"), interKeys.getPublic(), true);
        // The leaf takes its subject and public key from the parsed CSR, so it matches the key
        // pair KeyStoreWriter just made.
        X509Certificate leaf = issue(inter, interKeys.getPrivate(), new X500Principal(csr.getSubject().getEncoded()),
            new JcaPKCS10CertificationRequest(csr).getPublicKey(), false);

        // The CA certificates are passed root first, and the leaf is given the same root-first
        // chain.
        KeyStoreWriter.storeThirdPartyCaCert(new Certificate[] { root, inter }, ks, pw);
        KeyStoreWriter.storeThirdPartyCamCryptoCert(leaf, new Certificate[] { root, inter }, ks, pw);
        assertEquals(leaf, KeyStoreReader.getEncryptionCertificate());
        KeyStoreWriter.forceSaveOfCAKeystore(pw);
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        try (InputStream in = new FileInputStream(ks))
        {
            store.load(in, pw.toCharArray());
        }
        // Although passed root first, the stored chain runs leaf, intermediate, root.
        assertArrayEquals(new Certificate[] { leaf, inter, root }, store.getCertificateChain("encryption"));
        // Each CA certificate is also kept as a certificate entry whose alias is its fingerprint.
        assertTrue(store.isCertificateEntry(CAMCryptoUtilities.fingerprint(root)));
        assertTrue(store.isCertificateEntry(CAMCryptoUtilities.fingerprint(inter)));

        try
        {
            // Only the intermediate is given, with no self-signed root, so the call is refused and
            // the reason comes as the cause's message.
            KeyStoreWriter.storeThirdPartyCamCryptoCert(leaf, new Certificate[] { inter }, ks, pw);
            fail();
        }
        catch (CAMCryptoException e)
        {
            assertEquals(MessageSet.getMessage("CAM_CRP_ca_cert_chain_missing_root_cert"), e.getCause().getMessage());
        }
    }
}
