package com.norbevia.accman.jcam.crypto.casync;

import com.norbevia.accman.jcam.crypto.misc.CMStoreWrapper;
import com.norbevia.accman.jcam.crypto.misc.CMStoreWrapperException;
import com.norbevia.accman.jcam.crypto.misc.JVMEnvironment;

import java.util.Arrays;

/**
 * The CA freshness stamp: random bytes in the CM store, renewed whenever a CA certificate is
 * published there. This process keeps the stamp it last synchronized its CA certificates at.
 */
public class CaFreshnessHandler
{
    private static final String STORE_NAME = "cafreshness";
    private static final String STAMP_KEY = "stamp";
    private static final int STAMP_LENGTH = 16;

    private static CaFreshnessHandler instance;

    private CMStoreWrapper store;
    private byte[] syncedStamp;

    private CaFreshnessHandler()
    {
    }

    /**
     * @return the one handler of this process
     */
    public static synchronized CaFreshnessHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CaFreshnessHandler();
        }
        return instance;
    }

    /**
     * @return true when the stamp in the CM store differs from the one last synchronized
     * @throws CMStoreWrapperException when the CM store can't be read
     */
    public synchronized boolean needSync() throws CMStoreWrapperException
    {
        return !Arrays.equals(getStoreFreshness(), syncedStamp);
    }

    /**
     * Forgets the stamp last synchronized, so a stamp in the CM store calls for a sync.
     */
    public synchronized void invalidateLocalFreshness()
    {
        syncedStamp = null;
    }

    /**
     * @return the stamp in the CM store, or null when there is none
     * @throws CMStoreWrapperException when the CM store can't be read
     */
    public synchronized byte[] getStoreFreshness() throws CMStoreWrapperException
    {
        return getStore().getData(STAMP_KEY);
    }

    /**
     * Puts a new stamp in the CM store.
     *
     * @throws CMStoreWrapperException when the CM store can't be written
     */
    public synchronized void renewFreshness() throws CMStoreWrapperException
    {
        byte[] stamp = new byte[STAMP_LENGTH];
        JVMEnvironment.getInstance().getSecureRandom().nextBytes(stamp);
        getStore().setData(STAMP_KEY, stamp);
    }

    /**
     * @param stamp the stamp of the CM store the CA certificates were just synchronized at
     */
    public synchronized void setLocalFreshness(byte[] stamp)
    {
        syncedStamp = stamp;
    }

    private CMStoreWrapper getStore() throws CMStoreWrapperException
    {
        store = CMStoreWrapper.reconnect(store, STORE_NAME);
        return store;
    }
}
