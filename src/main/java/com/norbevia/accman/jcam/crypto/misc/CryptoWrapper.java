package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.res.MessageSet;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

/**
 * Base64, self-signed certificates, PKCS#10 requests and certificates issued by the own CA,
 * done with BouncyCastle.
 */
public class CryptoWrapper
{
    /**
     * Validity of a certificate when none is given: ten years.
     */
    private static final long DEFAULT_VALIDITY_DAYS = 3650;

    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

    static
    {
        // registers the "BC" provider used below
        JVMEnvironment.getInstance();
    }

    /**
     * @param data the bytes to encode
     * @return their Base64, on one line
     */
    public static byte[] encodeBase64(byte[] data)
    {
        return Base64.encode(data);
    }

    /**
     * @param data Base64 text; white space and line breaks are ignored
     * @return the decoded bytes
     */
    public static byte[] decodeBase64(byte[] data)
    {
        return Base64.decode(data);
    }

    /**
     * Creates a self-signed CA certificate (basicConstraints CA, keyCertSign, cRLSign,
     * digitalSignature).
     *
     * @param keyPair the key pair to certify
     * @param dn the subject and issuer, in X.500 order (first RDN most significant)
     * @param digestName the digest, e.g. "SHA256"; null for SHA256
     * @param validityDays the validity in days; -1 for the default of ten years
     * @return the certificate
     * @throws CryptoWrapperException when the certificate can't be made
     */
    public static X509Certificate createSelfSignedCertificate(KeyPair keyPair, String dn, String digestName, long validityDays)
    throws CryptoWrapperException
    {
        try
        {
            X500Name name = new X500Name(dn);
            long now = System.currentTimeMillis();
            long days = validityDays == -1 ? DEFAULT_VALIDITY_DAYS : validityDays;
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, newSerialNumber(),
                    new Date(now), new Date(now + days * MS_PER_DAY), name, keyPair.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            String digest = digestName == null ? "SHA256" : digestName;
            return toCertificate(builder, signer(digest, keyPair.getPrivate()));
        }
        catch (Exception e)
        {
            throw new CryptoWrapperException(e, MessageSet.getMessage("CAM_CRP_create_certificate_error", new String[] { dn }));
        }
    }

    /**
     * @param dn the subject, in RFC 2253 order (as X500Principal reads it)
     * @param publicKey the key to certify
     * @param privateKey the key that signs the request
     * @param digestName the digest, e.g. "SHA1" or "SHA256"
     * @param sanExtAttrs the subject alternative names to ask for, or null
     * @return the DER PKCS#10 request
     * @throws CryptoWrapperException when the request can't be made
     */
    public static byte[] createCertificateRequest(String dn, PublicKey publicKey, PrivateKey privateKey, String digestName, SANExtAttributes sanExtAttrs)
    throws CryptoWrapperException
    {
        try
        {
            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), publicKey);
            if (sanExtAttrs != null)
            {
                List<GeneralName> names = new ArrayList<GeneralName>();
                if (sanExtAttrs.getDnsNames() != null)
                {
                    for (String dnsName : sanExtAttrs.getDnsNames())
                    {
                        names.add(new GeneralName(GeneralName.dNSName, dnsName));
                    }
                }
                if (sanExtAttrs.getIpAddresses() != null)
                {
                    for (String ipAddress : sanExtAttrs.getIpAddresses())
                    {
                        names.add(new GeneralName(GeneralName.iPAddress, ipAddress));
                    }
                }
                GeneralNames san = new GeneralNames(names.toArray(new GeneralName[names.size()]));
                builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                        new Extensions(new Extension(Extension.subjectAlternativeName, false, san.getEncoded())));
            }
            return builder.build(signer(digestName, privateKey)).getEncoded();
        }
        catch (Exception e)
        {
            throw new CryptoWrapperException(e, MessageSet.getMessage("CAM_CRP_create_certificate_request_error", new String[] { dn }));
        }
    }

    /**
     * Issues an end-entity certificate for a PKCS#10 request whose signature verifies. The
     * issuer is the CA's subject; the validity ends at the latest with the CA's.
     *
     * @param pkcs10 the DER PKCS#10 request
     * @param caCert the CA certificate
     * @param caKey the CA private key
     * @return the issued certificate, signed with the configured digest
     * @throws CryptoWrapperException when the request is invalid or the certificate can't be made
     */
    public static X509Certificate generateCertificate(byte[] pkcs10, X509Certificate caCert, PrivateKey caKey)
    throws CryptoWrapperException
    {
        PKCS10CertificationRequest request;
        try
        {
            request = new PKCS10CertificationRequest(pkcs10);
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(request.getSubjectPublicKeyInfo())))
            {
                throw new CryptoWrapperException(MessageSet.getMessage("CAM_CRP_certificate_request_invalid"));
            }
        }
        catch (CryptoWrapperException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CryptoWrapperException(e, MessageSet.getMessage("CAM_CRP_certificate_request_invalid"));
        }

        try
        {
            long now = System.currentTimeMillis();
            Date notAfter = new Date(Math.min(now + DEFAULT_VALIDITY_DAYS * MS_PER_DAY, caCert.getNotAfter().getTime()));
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), newSerialNumber(),
                    new Date(now), notAfter, request.getSubject(), request.getSubjectPublicKeyInfo());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
            return toCertificate(builder, signer(Configuration.getInstance().getDigestAlgorithm(), caKey));
        }
        catch (Exception e)
        {
            throw new CryptoWrapperException(e, MessageSet.getMessage("CAM_CRP_create_certificate_error", new String[] { request.getSubject().toString() }));
        }
    }

    /**
     * @return a signer named digest without '-' + "with" + the key's algorithm, e.g. SHA256withRSA
     */
    private static ContentSigner signer(String digestName, PrivateKey key) throws Exception
    {
        String algorithm = digestName.replace("-", "") + "with" + key.getAlgorithm();
        return new JcaContentSignerBuilder(algorithm).setProvider("BC").build(key);
    }

    private static X509Certificate toCertificate(X509v3CertificateBuilder builder, ContentSigner signer) throws Exception
    {
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    private static BigInteger newSerialNumber()
    {
        return new BigInteger(64, JVMEnvironment.getInstance().getSecureRandom()).setBit(63);
    }
}
