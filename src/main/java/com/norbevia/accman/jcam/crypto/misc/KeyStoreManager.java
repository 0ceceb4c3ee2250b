package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.res.MessageSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Holds the stores of this process: the CSK keystore, the CAM keystore and the CM CSK store.
 */
public class KeyStoreManager
{
    private static KeyStoreManager instance;

    private KeyStore cskKeystore;
    private CAMKeyStore camKeystore;
    private CMStoreWrapper cmCSKStore;

    private KeyStoreManager()
    {
        JVMEnvironment.getInstance();
    }

    /**
     * @return the one manager of this process, with the BouncyCastle provider registered
     */
    public static synchronized KeyStoreManager getInstance()
    {
        if (instance == null)
        {
            instance = new KeyStoreManager();
        }
        return instance;
    }

    /**
     * The CSK keystore (BKS), read from the CSK location + ".bks" on first use when the CSKs are
     * cached locally and the file exists, else empty.
     *
     * @return the CSK keystore of this process
     * @throws CAMCryptoException when the file can't be read
     */
    public synchronized KeyStore getCSKKeystore() throws CAMCryptoException
    {
        if (cskKeystore == null)
        {
            IConfiguration config = Configuration.getInstance();
            File file = new File(config.getCSKLocation() + ".bks");
            try
            {
                KeyStore ks = KeyStore.getInstance("BKS", "BC");
                if (config.getCacheCSKLocally() && file.exists())
                {
                    try (InputStream in = new FileInputStream(file))
                    {
                        ks.load(in, config.getCSKPassword().toCharArray());
                    }
                }
                else
                {
                    ks.load(null, null);
                }
                cskKeystore = ks;
            }
            catch (Exception e)
            {
                throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { file.getPath() }));
            }
        }
        return cskKeystore;
    }

    /**
     * The CAM keystore holds the "ca" and "encryption" entries, so every alias gives the same store.
     *
     * @param alias the entry the caller needs
     * @return the CAM keystore of this process
     */
    public synchronized CAMKeyStore getCAKeystore(String alias)
    {
        if (camKeystore == null)
        {
            IConfiguration config = Configuration.getInstance();
            camKeystore = new CAMKeyStore(config.getCAMKeystoreLocation(), config.getCAKeyPassword(),
                                          config.getCAFormat(), config.getAsymmKeystoreProviderName());
        }
        return camKeystore;
    }

    /**
     * The CM store of the CSKs, reconnected when its connection is lost or the store URL changed.
     *
     * @return the "csk" store
     * @throws CMStoreWrapperException when the CM store can't be reached
     */
    public synchronized CMStoreWrapper getCMCSKStore() throws CMStoreWrapperException
    {
        cmCSKStore = CMStoreWrapper.reconnect(cmCSKStore, "csk");
        return cmCSKStore;
    }
}
