package com.norbevia.accman.jcam.crypto.misc;

import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA environment of the crypto layer. The first call registers the BouncyCastle provider
 * ("BC"), which in FIPS mode also stands for the FIPS provider.
 */
public class JVMEnvironment
{
    private static JVMEnvironment instance;

    private final SecureRandom secureRandom = new SecureRandom();

    private JVMEnvironment()
    {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * @return the one environment of this process, with BouncyCastle registered
     */
    public static synchronized JVMEnvironment getInstance()
    {
        if (instance == null)
        {
            instance = new JVMEnvironment();
        }
        return instance;
    }

    /**
     * @return the jcam.fipsEnabled setting
     */
    public boolean isFIPSEnabled()
    {
        return Configuration.getInstance().getFIPSEnabled();
    }

    /**
     * @return the JCE provider for ciphers and key generation: "BC" in FIPS mode, else "SunJCE"
     */
    public String getJCEProvider()
    {
        return isFIPSEnabled() ? BouncyCastleProvider.PROVIDER_NAME : "SunJCE";
    }

    /**
     * @return the random source of the crypto layer
     */
    public SecureRandom getSecureRandom()
    {
        return secureRandom;
    }

    /**
     * @return the keystore type of PKCS#12 files
     */
    public String getPKCS12KeystoreType()
    {
        return "PKCS12";
    }
}
