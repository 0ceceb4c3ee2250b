/*
 * Checks KeyStoreWriter's CSK jobs on an install that is a CM with no peers: creating, renewing,
 * expiring and re-saving the CSK keystore, plus the text file kept beside it. That file is a run
 * of ASCII blocks matched by BLOCK. blocks() counts them by version, and decryptFirstBlock()
 * decrypts the first one without using the writer. This lets tests check that the file holds one
 * block per keystore entry and that the first block is the active CSK. Settings a test changes are
 * reset in finally blocks, since all tests share one install.
 */
package com.norbevia.accman.jcam.crypto.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

/**
 * The CSK jobs of a CM install with no peers.
 */
public class CskTest extends InstallTest
{
    /**
     * Group 1 is the version, V3.0 or V4.0, and the \1 back-reference makes the END line carry the
     * same version. Group 2 is the Base64 body, which must sit on one line because . does not
     * match a newline.
     */
    private static final Pattern BLOCK = Pattern.compile("-----BEGIN CSK (V[34]\\.0)-----\n(.*)\n-----END CSK \\1-----\n");

    @Test
    public void createCSKMakesANewCSKOnACMAndRefusesASecond() throws Exception
    {
        // Expiring first clears any active CSK another test left, since createCSK throws
        // KeysAlreadyExistException while one exists.
        KeyStoreWriter.expireCsk();
        KeyStoreWriter.createCSK();
        SecretKey csk = activeCSK();
        assertNotNull(csk);
        // The CM store's "csk" entry must hold the same key bytes as the local active CSK.
        assertArrayEquals(csk.getEncoded(),
            new EncodedCSK(KeyStoreManager.getInstance().getCMCSKStore().getData("csk")).getKey().getEncoded());
        try
        {
            KeyStoreWriter.createCSK();
            fail();
        }
        catch (KeysAlreadyExistException e)
        {
            assertEquals(csk, activeCSK());
        }
    }

    @Test
    public void createNewCSKKeepsTheOldOneAndWritesBothFiles() throws Exception
    {
        KeyStoreWriter.createNewCSK();
        SecretKey old = activeCSK();
        KeyStoreWriter.createNewCSK();
        assertFalse(old.equals(activeCSK()));
        assertEquals(old, csk(digestAlias(old)));
        assertTrue(new File(dir + "/csk/jcamcsk.bks").exists());
        // Without FIPS, the number of V3.0 blocks equals the number of keystore entries.
        assertEquals(csks().size(), blocks("V3.0"));
        assertArrayEquals(activeCSK().getEncoded(), decryptFirstBlock().getEncoded());

        set("fipsEnabled", "true");
        try
        {
            KeyStoreWriter.createNewCSK();
        }
        finally
        {
            set("fipsEnabled", "false");
        }
        assertEquals(0, blocks("V3.0"));
        assertEquals(csks().size(), blocks("V4.0"));
        assertArrayEquals(activeCSK().getEncoded(), decryptFirstBlock().getEncoded());
    }

    @Test
    public void updateCSKRenewsOnlyAnExpiredCSK() throws Exception
    {
        KeyStoreWriter.createNewCSK();
        SecretKey csk = activeCSK();
        // A CSK just created is not renewed.
        KeyStoreWriter.updateCSK();
        assertEquals(csk, activeCSK());

        set("cskLifetimeDays", "0");
        try
        {
            Thread.sleep(5);
            KeyStoreWriter.updateCSK();
        }
        finally
        {
            set("cskLifetimeDays", "365");
        }
        assertFalse(csk.equals(activeCSK()));
    }

    @Test
    public void expireCskMovesItToItsDigestAlias() throws Exception
    {
        KeyStoreWriter.createNewCSK();
        SecretKey csk = activeCSK();
        // Expiry removes the "csk" alias, so activeCSK() reads null, while the key stays reachable
        // under its digest alias.
        KeyStoreWriter.expireCsk();
        assertNull(activeCSK());
        assertEquals(csk, csk(digestAlias(csk)));
    }

    @Test
    public void forceSaveOfCSKKeystoreWritesWithTheNewPasswordOrRemovesTheFiles() throws Exception
    {
        KeyStoreWriter.createNewCSK();
        String old = Configuration.getInstance().getCSKPassword();
        set("cskPassword", old + "2");
        // After the save, the .bks file opens only with the new password. The text file is
        // rewritten under it too, since decryptFirstBlock reads the current password from the
        // configuration.
        KeyStoreWriter.forceSaveOfCSKKeystore(old);
        assertTrue(opens(dir + "/csk/jcamcsk.bks", "BKS", old + "2"));
        assertFalse(opens(dir + "/csk/jcamcsk.bks", "BKS", old));
        assertArrayEquals(activeCSK().getEncoded(), decryptFirstBlock().getEncoded());

        set("cacheCSKLocally", "false");
        try
        {
            KeyStoreWriter.forceSaveOfCSKKeystore(old + "2");
        }
        finally
        {
            set("cacheCSKLocally", "true");
        }
        assertFalse(new File(dir + "/csk/jcamcsk.bks").exists());
        assertFalse(new File(dir + "/csk/cskcpp").exists());
    }

    private static int blocks(String version) throws Exception
    {
        // Counts matching blocks anywhere in the file, whereas decryptFirstBlock needs the file to
        // start with one.
        Matcher m = BLOCK.matcher(cFile());
        int n = 0;
        while (m.find())
        {
            n += m.group(1).equals(version) ? 1 : 0;
        }
        return n;
    }

    private static String cFile() throws Exception
    {
        return new String(Files.readAllBytes(new File(dir + "/csk/cskcpp").toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Decrypts the first block of the C file as a C reader would: Base64 of a 24-byte salt and the
     * ciphertext; V3.0 with DESede/CBC under PBKDF2 (100 rounds) of the password and salt, V4.0
     * with AES under SHA-256 of the password.
     */
    private static SecretKey decryptFirstBlock() throws Exception
    {
        Matcher m = BLOCK.matcher(cFile());
        // lookingAt anchors the match at offset 0, so the file must begin with a complete block.
        assertTrue(m.lookingAt());
        byte[] data = CryptoWrapper.decodeBase64(m.group(2).getBytes(StandardCharsets.US_ASCII));
        // The first 24 decoded bytes are the salt and the rest is ciphertext. A V4.0 block still
        // has the salt split off, but the AES key does not use it.
        byte[] salt = Arrays.copyOf(data, 24);
        byte[] encrypted = Arrays.copyOfRange(data, 24, data.length);
        String password = Configuration.getInstance().getCSKPassword();
        Cipher cipher;
        if (m.group(1).equals("V3.0"))
        {
            PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
            generator.init(password.getBytes(), salt, 100);
            // A single PBKDF2 run yields 192 key bits and 64 IV bits: a 24-byte DESede key and an
            // 8-byte IV, one DESede block.
            ParametersWithIV params = (ParametersWithIV) generator.generateDerivedParameters(192, 64);
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((KeyParameter) params.getParameters()).getKey(), "DESede"),
                new IvParameterSpec(params.getIV()));
        }
        else
        {
            // SHA-256 gives 32 bytes, so this is a 256-bit AES key. No IV is passed, so the
            // provider's default AES mode applies.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            cipher = Cipher.getInstance("AES", "BC");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        }
        // The plaintext is an encoded CSK, which EncodedCSK parses back into the key.
        return new EncodedCSK(cipher.doFinal(encrypted)).getKey();
    }
}
