package com.norbevia.accman.example;

import com.norbevia.accman.jcam.crypto.misc.CAMCryptoUtilities;
import com.norbevia.accman.jcam.crypto.misc.Configuration;
import com.norbevia.accman.jcam.crypto.misc.CryptoWrapper;
import com.norbevia.accman.jcam.crypto.misc.IConfiguration;
import com.norbevia.accman.jcam.crypto.misc.KeyStoreManager;
import com.norbevia.accman.jcam.crypto.misc.KeyStoreWriter;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;

import javax.crypto.SecretKey;

/**
 * Example of the library, run in the folder of an install. On a CM it creates the CA key pair
 * and the CSK; on another install it gets its encryption certificate from a peer's CA, then the
 * CSK from the peers. It prints the CSK store and the files written.
 */
public class KeyStoreExample
{
    /**
     * @param args none; the jcam.* system properties set the install
     * @throws Exception when a step fails
     */
    public static void main(String[] args) throws Exception
    {
        IConfiguration config = Configuration.getInstance();
        if (config.getWeAreCM())
        {
            KeyStoreWriter.createCAKeyPair();
        }
        else
        {
            KeyStoreWriter.updateEncryptionKeyPair();
        }
        KeyStoreWriter.createCSK();

        KeyStore csks = KeyStoreManager.getInstance().getCSKKeystore();
        for (String alias : Collections.list(csks.aliases()))
        {
            SecretKey csk = (SecretKey) csks.getKey(alias, config.getCSKPassword().toCharArray());
            System.out.println("CSK store entry " + alias + ", CSK digest: "
                + new String(CryptoWrapper.encodeBase64(CAMCryptoUtilities.digestCSK(csk))).toLowerCase());
        }
        String[] files = { config.getCAMKeystoreLocation(), config.getCSKLocation() + ".bks", config.getCSKLocationForCPP() };
        for (String file : files)
        {
            System.out.println("Written: " + file + " (" + new File(file).length() + " bytes)");
        }
    }
}
