package com.norbevia.accman.jcam.crypto.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * One install per test class (Surefire gives each class its own JVM): the jcam.* settings point
 * at a temporary folder, with small RSA keys to keep the tests quick.
 */
public abstract class InstallTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    protected static String dir;

    @BeforeClass
    public static void install()
    {
        dir = folder.getRoot().getPath();
        set("cskLocation", dir + "/csk/jcamcsk");
        set("cskLocationForCPP", dir + "/csk/cskcpp");
        set("camKeystoreLocation", dir + "/cam/keystore");
        set("cmStoreURL", "jdbc:h2:" + dir + "/cmstore");
        set("caKeyPairSize", "1024");
        set("encryptionKeyPairSize", "1024");
    }

    protected static void set(String name, String value)
    {
        System.setProperty("jcam." + name, value);
    }

    protected static KeyStore csks() throws Exception
    {
        return KeyStoreManager.getInstance().getCSKKeystore();
    }

    protected static SecretKey csk(String alias) throws Exception
    {
        return (SecretKey) csks().getKey(alias, Configuration.getInstance().getCSKPassword().toCharArray());
    }

    protected static SecretKey activeCSK() throws Exception
    {
        return csk("csk");
    }

    /** The alias KeyStoreWriter keeps an older CSK under. */
    protected static String digestAlias(SecretKey key)
    {
        return new String(CryptoWrapper.encodeBase64(CAMCryptoUtilities.digestCSK(key))).toLowerCase();
    }

    /** Whether a keystore file opens with a password. */
    protected static boolean opens(String file, String type, String password)
    {
        try (InputStream in = new FileInputStream(new File(file)))
        {
            KeyStore.getInstance(type, "BC").load(in, password.toCharArray());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
