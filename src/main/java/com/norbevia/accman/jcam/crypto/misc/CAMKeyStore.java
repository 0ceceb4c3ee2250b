package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.jni.JNIFileLock;
import com.norbevia.accman.jcam.crypto.jni.JNISystemProperties;
import com.norbevia.accman.res.MessageSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A keystore file holding key pairs and certificates. Entries are protected with the store
 * password; the accessors work on the in-memory store, read again from the file when it has
 * changed on disk since this object last loaded or saved it.
 */
public class CAMKeyStore
{
    private String location;
    private String password;
    private String type;
    private String provider;
    private KeyStore keyStore;
    private String fileStamp;
    private final Deque<JNIFileLock> locks = new ConcurrentLinkedDeque<JNIFileLock>();

    /**
     * @param location the keystore file
     * @param password the password of the store and its entries
     * @param type the keystore type, such as PKCS12
     * @param provider the JCA provider of the keystore type
     */
    public CAMKeyStore(String location, String password, String type, String provider)
    {
        updateParameters(location, password, type, provider);
    }

    /**
     * Changes the file, password, type and provider used from now on; the in-memory entries stay,
     * also for a new location.
     *
     * @param location the keystore file
     * @param password the password of the store and its entries
     * @param type the keystore type
     * @param provider the JCA provider of the keystore type
     */
    public synchronized void updateParameters(String location, String password, String type, String provider)
    {
        if (!location.equals(this.location))
        {
            fileStamp = stampOf(location);
        }
        this.location = location;
        this.password = password;
        this.type = type;
        this.provider = provider;
    }

    /**
     * Waits for the exclusive lock on the file location + ".lock", creating its folder.
     *
     * @throws CAMCryptoException when the lock can't be taken
     */
    public void lock() throws CAMCryptoException
    {
        String lockFile = location + ".lock";
        File folder = new File(lockFile).getAbsoluteFile().getParentFile();
        folder.mkdirs();
        StringBuffer reason = new StringBuffer();
        JNIFileLock fileLock = JNISystemProperties.lockFile(lockFile, reason);
        if (fileLock == null)
        {
            throw new CAMCryptoException(reason.toString());
        }
        locks.push(fileLock);
    }

    /**
     * Releases the calling thread's last lock; does nothing when it holds none.
     */
    public void unlock()
    {
        JNIFileLock fileLock = locks.peek();
        if (fileLock != null && fileLock.isHeldByCurrentThread())
        {
            locks.pop();
            JNISystemProperties.unlockFile(fileLock);
        }
    }

    /**
     * Reads the store from its file, or starts an empty one when there is no file.
     *
     * @throws CAMCryptoException when the file can't be read
     */
    public synchronized void loadKeyStore() throws CAMCryptoException
    {
        try
        {
            KeyStore ks = KeyStore.getInstance(type, provider);
            File file = new File(location);
            String stamp = stampOf(location);
            if (file.exists())
            {
                try (InputStream in = new FileInputStream(file))
                {
                    ks.load(in, password.toCharArray());
                }
            }
            else
            {
                ks.load(null, null);
            }
            keyStore = ks;
            fileStamp = stamp;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { location }));
        }
    }

    /**
     * Writes the in-memory store to its file, creating the folders.
     *
     * @throws CAMCryptoException when the file can't be written
     */
    public synchronized void saveKeyStore() throws CAMCryptoException
    {
        KeyStore ks = getStore();
        try
        {
            File file = new File(location).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file))
            {
                ks.store(out, password.toCharArray());
            }
            fileStamp = stampOf(location);
            KeyStoreWriter.chtagKeyStoreBinaryOnzOS(file);
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { location }));
        }
    }

    /**
     * @param alias the entry
     * @return its private key, or null when there is none
     * @throws CAMCryptoException when the key can't be read
     */
    public synchronized PrivateKey getPrivateKey(String alias) throws CAMCryptoException
    {
        try
        {
            return (PrivateKey) getStore().getKey(alias, password.toCharArray());
        }
        catch (CAMCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { location }));
        }
    }

    /**
     * @param alias the entry
     * @return its certificate, or null when there is none
     * @throws CAMCryptoException when the store can't be read
     */
    public synchronized Certificate getCertificate(String alias) throws CAMCryptoException
    {
        try
        {
            return getStore().getCertificate(alias);
        }
        catch (CAMCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { location }));
        }
    }

    /**
     * @param alias the key entry
     * @return its certificate chain, or null when there is none
     * @throws CAMCryptoException when the store can't be read
     */
    public synchronized Certificate[] getCertificateChain(String alias) throws CAMCryptoException
    {
        try
        {
            return getStore().getCertificateChain(alias);
        }
        catch (CAMCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { location }));
        }
    }

    /**
     * Sets a key entry, replacing the one of that alias.
     *
     * @param alias the entry
     * @param chain the certificate chain, the key's certificate first
     * @param key the private key
     * @throws CAMCryptoException when the entry can't be set
     */
    public synchronized void setCert(String alias, Certificate[] chain, PrivateKey key) throws CAMCryptoException
    {
        try
        {
            KeyStore ks = getStore();
            // Some stores refuse to turn a certificate entry into a key entry.
            if (ks.isCertificateEntry(alias))
            {
                ks.deleteEntry(alias);
            }
            ks.setKeyEntry(alias, key, password.toCharArray(), chain);
        }
        catch (CAMCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { location }));
        }
    }

    /**
     * Moves the current entry of the alias to a backup alias, then sets the new key entry.
     *
     * @param alias the entry
     * @param chain the new certificate chain
     * @param key the new private key
     * @throws CAMCryptoException when the store can't be changed
     */
    public synchronized void rolloverCert(String alias, Certificate[] chain, PrivateKey key) throws CAMCryptoException
    {
        moveToBackup(alias, "old");
        setCert(alias, chain, key);
    }

    /**
     * Moves the entry of the alias to a backup alias, so the alias reads as absent.
     *
     * @param alias the entry
     * @throws CAMCryptoException when the store can't be changed
     */
    public synchronized void expireKeyPair(String alias) throws CAMCryptoException
    {
        moveToBackup(alias, "expired");
    }

    /**
     * Stores the CA certificate as the certificate entry "ca".
     *
     * @param caCert the CA certificate
     * @throws CAMCryptoException when the entry can't be set
     */
    public synchronized void setCaCert(Certificate caCert) throws CAMCryptoException
    {
        setCertificateEntry("ca", caCert);
    }

    /**
     * Stores a trusted certificate under its SHA-1 fingerprint in hex.
     *
     * @param cert the certificate
     * @throws CAMCryptoException when the entry can't be set
     */
    public synchronized void addTrustedCert(Certificate cert) throws CAMCryptoException
    {
        String alias;
        try
        {
            alias = CAMCryptoUtilities.fingerprint(cert);
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { location }));
        }
        setCertificateEntry(alias, cert);
    }

    /**
     * Gives the key entry of the alias a new certificate chain, keeping its private key.
     *
     * @param alias the key entry
     * @param chain the new certificate chain, the key's certificate first
     * @throws CAMCryptoException when the alias has no key or the entry can't be set
     */
    public synchronized void setThirdPartyCert(String alias, Certificate[] chain) throws CAMCryptoException
    {
        setCert(alias, chain, getPrivateKey(alias));
    }

    /**
     * Rebuilds the store in the current type and provider, reading the keys with the old password
     * and protecting them with the current one, then saves it.
     *
     * @param oldPassword the password the keys were protected with
     * @throws CAMCryptoException when the store can't be rebuilt or saved
     */
    public synchronized void reEncryptKeys(String oldPassword) throws CAMCryptoException
    {
        KeyStore old = getStore();
        try
        {
            KeyStore ks = KeyStore.getInstance(type, provider);
            ks.load(null, null);
            for (String alias : Collections.list(old.aliases()))
            {
                if (old.isKeyEntry(alias))
                {
                    Key key = old.getKey(alias, oldPassword.toCharArray());
                    ks.setKeyEntry(alias, key, password.toCharArray(), old.getCertificateChain(alias));
                }
                else
                {
                    ks.setCertificateEntry(alias, old.getCertificate(alias));
                }
            }
            keyStore = ks;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { location }));
        }
        saveKeyStore();
    }

    private KeyStore getStore() throws CAMCryptoException
    {
        if (keyStore == null || !Objects.equals(fileStamp, stampOf(location)))
        {
            loadKeyStore();
        }
        return keyStore;
    }

    /**
     * @return the file's modification time and size, or null when there is no file
     */
    private static String stampOf(String location)
    {
        try
        {
            BasicFileAttributes attributes = Files.readAttributes(Paths.get(location), BasicFileAttributes.class);
            return attributes.lastModifiedTime() + " " + attributes.size();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void setCertificateEntry(String alias, Certificate cert) throws CAMCryptoException
    {
        try
        {
            getStore().setCertificateEntry(alias, cert);
        }
        catch (CAMCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { location }));
        }
    }

    /**
     * Moves an entry to alias.tag.time (made unique when taken); does nothing when the alias is
     * absent.
     */
    private void moveToBackup(String alias, String tag) throws CAMCryptoException
    {
        try
        {
            KeyStore ks = getStore();
            if (!ks.containsAlias(alias))
            {
                return;
            }
            String backup = alias + "." + tag + "." + System.currentTimeMillis();
            for (int i = 1; ks.containsAlias(backup); i++)
            {
                backup = alias + "." + tag + "." + System.currentTimeMillis() + "." + i;
            }
            if (ks.isKeyEntry(alias))
            {
                ks.setKeyEntry(backup, ks.getKey(alias, password.toCharArray()), password.toCharArray(), ks.getCertificateChain(alias));
            }
            else
            {
                ks.setCertificateEntry(backup, ks.getCertificate(alias));
            }
            ks.deleteEntry(alias);
        }
        catch (CAMCryptoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { location }));
        }
    }
}
