/*
 * Checks how syncCSKKeystoreWithCM merges the local CSK keystore with the CM content store. The
 * newer master "csk" wins on either side, and the replaced one is kept under its digest alias.
 * Non-master entries are copied both ways, and an old-format entry is upgraded. Class setup writes
 * the old-format entry before the first CSK exists. All tests share one keystore and one store,
 * and three of the four create a fresh CSK first.
 */
package com.norbevia.accman.jcam.crypto.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The merge of a CM's CSK store with the CM content store, by the rules of its javadoc.
 */
public class CmSyncTest extends InstallTest
{
    private static SecretKey legacy;

    @BeforeClass
    public static void storeAnOldFormatEntryThenMakeACSK() throws Exception
    {
        legacy = newKey();
        // The old format is an 8-byte creation time (12345 ms) followed by the 24-byte DESede key:
        // 8 + 24 = 32 bytes with nothing else around them.
        byte[] oldFormat = ByteBuffer.allocate(8 + 24).putLong(12345L).put(legacy.getEncoded()).array();
        cm().addData("legacy", oldFormat);
        KeyStoreWriter.createNewCSK();
    }

    private static CMStoreWrapper cm() throws Exception
    {
        return KeyStoreManager.getInstance().getCMCSKStore();
    }

    private static SecretKey newKey() throws Exception
    {
        // Three-key DESede gives 168 effective bits in 24 encoded bytes, the key length the
        // old-format entry holds.
        KeyGenerator keyGen = KeyGenerator.getInstance("DESede");
        keyGen.init(168);
        return keyGen.generateKey();
    }

    private static SecretKey cmMaster() throws Exception
    {
        return new EncodedCSK(cm().getData("csk")).getKey();
    }

    @Test
    public void aNewerCMMasterReplacesTheLocalOne() throws Exception
    {
        KeyStoreWriter.createNewCSK();
        SecretKey local = activeCSK();
        SecretKey newer = newKey();
        // Dated a minute ahead, the CM entry is newer than the local master just made. The sync
        // adopts it and keeps the replaced local master under its digest alias.
        cm().setData("csk", new EncodedCSK(new Date(System.currentTimeMillis() + 60000), newer).getEncoded());
        KeyStoreWriter.syncCSKKeystoreWithCM();
        assertEquals(newer, activeCSK());
        assertEquals(local, csk(digestAlias(local)));
        assertTrue(KeyStoreWriter.haveSyncedSuccessfully());
    }

    @Test
    public void aNewerLocalMasterReplacesTheCMOne() throws Exception
    {
        KeyStoreWriter.createNewCSK();
        SecretKey local = activeCSK();
        SecretKey older = newKey();
        // Date(0) is the epoch, older than any fresh local master. So the local master is written
        // back to the CM, and the CM's old key lands locally under its digest alias.
        cm().setData("csk", new EncodedCSK(new Date(0), older).getEncoded());
        KeyStoreWriter.syncCSKKeystoreWithCM();
        assertEquals(local, activeCSK());
        assertEquals(local, cmMaster());
        assertEquals(older, csk(digestAlias(older)));
    }

    @Test
    public void nonMasterKeysAreCopiedBothWays() throws Exception
    {
        KeyStoreWriter.createNewCSK();
        SecretKey cmOnly = newKey();
        SecretKey localOnly = newKey();
        cm().addData("cmonly", new EncodedCSK(new Date(), cmOnly).getEncoded());
        // Stored locally with a null chain, which a KeyStore accepts for a secret key entry. The
        // sync must put it in the CM under the same name "localonly", encoded as an EncodedCSK.
        csks().setKeyEntry("localonly", localOnly, Configuration.getInstance().getCSKPassword().toCharArray(), null);
        KeyStoreWriter.syncCSKKeystoreWithCM();
        // A CM-only entry arrives locally under its digest alias, not under its CM name.
        assertEquals(cmOnly, csk(digestAlias(cmOnly)));
        assertNotNull(cm().getData("localonly"));
        assertEquals(localOnly, new EncodedCSK(cm().getData("localonly")).getKey());
    }

    @Test
    public void anOldFormatEntryIsUpgradedAndCopied() throws Exception
    {
        // The legacy key is found locally under its digest alias. Its CM entry now decodes as new
        // format, with the same key bytes and the original 12345 ms creation time.
        assertEquals(legacy, csk(digestAlias(legacy)));
        EncodedCSK upgraded = new EncodedCSK(cm().getData("legacy"));
        assertFalse(upgraded.getWasInOldFormat());
        assertArrayEquals(legacy.getEncoded(), upgraded.getKey().getEncoded());
        assertEquals(12345L, upgraded.getCreationDate().getTime());
    }
}
