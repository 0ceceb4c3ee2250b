package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.res.MessageSet;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Tells whether the active CSK has outlived its lifetime.
 */
public class KeyExpiryChecker
{
    /**
     * The monitor held while the CSK keystore is updated or synchronized with the CM store.
     */
    public static final Object csklock = new Object();

    /**
     * @return true when there is no active CSK or it is older than the CSK lifetime setting
     * @throws CAMCryptoException when the CSK keystore can't be read
     */
    public static boolean hasCSKExpired() throws CAMCryptoException
    {
        Configuration config = Configuration.getInstance();
        KeyStore ks = KeyStoreManager.getInstance().getCSKKeystore();
        try
        {
            if (!ks.containsAlias(config.getCSKAlias()))
            {
                return true;
            }
            Date created = ks.getCreationDate(config.getCSKAlias());
            long lifetime = TimeUnit.DAYS.toMillis(config.getCSKLifetimeDays());
            return created.getTime() + lifetime < System.currentTimeMillis();
        }
        catch (KeyStoreException e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { config.getCSKLocation() }));
        }
    }
}
