/*
 * Points the CM content store at an H2 server URL on port 1 and checks that a CSK sync returns
 * without throwing and reports no successful sync.
 */
package com.norbevia.accman.jcam.crypto.misc;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A CM whose content store can't be reached.
 */
public class CmStoreUnreachableTest extends InstallTest
{
    @Test
    public void syncReturnsWithoutHavingSynced() throws Exception
    {
        set("cmStoreURL", "jdbc:h2:tcp://localhost:1/nothing");
        KeyStoreWriter.syncCSKKeystoreWithCM();
        assertFalse(KeyStoreWriter.haveSyncedSuccessfully());
    }
}
