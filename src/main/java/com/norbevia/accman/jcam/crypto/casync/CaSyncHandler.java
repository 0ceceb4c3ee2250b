package com.norbevia.accman.jcam.crypto.casync;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.misc.CAMCryptoUtilities;
import com.norbevia.accman.jcam.crypto.misc.CAMKeyStore;
import com.norbevia.accman.jcam.crypto.misc.CMStoreWrapper;
import com.norbevia.accman.jcam.crypto.misc.CMStoreWrapperException;
import com.norbevia.accman.jcam.crypto.misc.KeyStoreManager;
import com.norbevia.accman.res.MessageSet;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares CA certificates through the CM store: installs publish their CA certificate there, and
 * every install adds the published ones to its CAM keystore as trusted certificates.
 */
public class CaSyncHandler
{
    private static final String STORE_NAME = "ca";

    private static CaSyncHandler instance;

    private CMStoreWrapper store;

    private CaSyncHandler()
    {
    }

    /**
     * @return the one handler of this process
     */
    public static synchronized CaSyncHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CaSyncHandler();
        }
        return instance;
    }

    /**
     * Puts a CA certificate in the CM store, under its fingerprint, and renews the freshness stamp.
     *
     * @param caCert the CA certificate
     * @throws CAMCryptoException when the certificate can't be encoded or the CM store written
     */
    public synchronized void addCertToCS(Certificate caCert) throws CAMCryptoException
    {
        try
        {
            getStore().setData(CAMCryptoUtilities.fingerprint(caCert), caCert.getEncoded());
        }
        catch (GeneralSecurityException e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_ca_cert_sync_error"));
        }
        CaFreshnessHandler.getInstance().renewFreshness();
    }

    /**
     * Adds every CA certificate of the CM store to the CAM keystore as trusted, then records the
     * freshness stamp read before them as synchronized.
     *
     * @throws CAMCryptoException when the CM store or the keystore can't be read or written
     */
    public synchronized void synchronizeCaCerts() throws CAMCryptoException
    {
        CaFreshnessHandler cafh = CaFreshnessHandler.getInstance();
        // Read first: a certificate published meanwhile renews the stamp and calls for another sync.
        byte[] stamp = cafh.getStoreFreshness();

        List<Certificate> caCerts = new ArrayList<Certificate>();
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            String[] keys = getStore().getAllDataKeys();
            for (int i = 0; i < keys.length; i++)
            {
                byte[] der = getStore().getData(keys[i]);
                if (der != null)
                {
                    caCerts.add(factory.generateCertificate(new ByteArrayInputStream(der)));
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_ca_cert_sync_error"));
        }

        CAMKeyStore keyStore = KeyStoreManager.getInstance().getCAKeystore("ca");
        try
        {
            keyStore.lock();
            keyStore.loadKeyStore();
            for (Certificate caCert : caCerts)
            {
                keyStore.addTrustedCert(caCert);
            }
            keyStore.saveKeyStore();
        }
        finally
        {
            keyStore.unlock();
        }
        cafh.setLocalFreshness(stamp);
    }

    private CMStoreWrapper getStore() throws CMStoreWrapperException
    {
        store = CMStoreWrapper.reconnect(store, STORE_NAME);
        return store;
    }
}
