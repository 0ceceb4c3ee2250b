package com.norbevia.accman.jcam.crypto.pkcs;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.misc.JVMEnvironment;
import com.norbevia.accman.res.MessageSet;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * PKCS#7 (CMS) signed data, made with BouncyCastle.
 */
public class PKCS7SignedData
{
    /**
     * @param content the data to sign; it is encapsulated in the result
     * @param key the signer's private key
     * @param chain the signer's certificate first, then its issuers; all are included
     * @param digestName the digest, e.g. "SHA256" or "SHA-256"
     * @return the DER CMS SignedData
     * @throws CAMCryptoException when the data can't be signed
     */
    public static byte[] sign(byte[] content, PrivateKey key, X509Certificate[] chain, String digestName)
    throws CAMCryptoException
    {
        try
        {
            // registers the "BC" provider used below
            JVMEnvironment.getInstance();
            String algorithm = digestName.replace("-", "") + "with" + key.getAlgorithm();
            ContentSigner signer = new JcaContentSignerBuilder(algorithm).setProvider("BC").build(key);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, chain[0]));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_pkcs7_sign_error"));
        }
    }
}
