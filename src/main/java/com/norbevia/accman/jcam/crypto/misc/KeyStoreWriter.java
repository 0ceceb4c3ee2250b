package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.autoca.XmlCaRequest;
import com.norbevia.accman.autoca.client.CaClient;
import com.norbevia.accman.autoca.client.CaClientException;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMCryptoServerException;
import com.norbevia.accman.jcam.crypto.casync.CaFreshnessHandler;
import com.norbevia.accman.jcam.crypto.casync.CaSyncHandler;
import com.norbevia.accman.jcam.crypto.jni.JNIFileLock;
import com.norbevia.accman.jcam.crypto.jni.JNISystemProperties;
import com.norbevia.accman.jcam.crypto.pkcs.PKCS7SignedData;
import com.norbevia.accman.res.MessageSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Various methods used to save and modify a C/M keystore.
 */
public class KeyStoreWriter
{
/**
 * The Base64 signed CSK request goes between CSK_REQ_HEAD and CSK_REQ_TAIL, inside trustedValue.
 * The body queries the commonSymmetricKey property of /directory, and the reply is parsed along
 * the matching queryResponse path.
 */
public static final String CSK_REQ_HEAD = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">\n<SOAP-ENV:Header>\n<bus:biBusHeader xsi:type=\"bus:biBusHeader\">\n<CAM xsi:nil=\"true\"/>\n<CAMProtect xsi:type=\"bus:CAMProtect\">\n<trustedValue xsi:type=\"xsd:base64Binary\">";
public static final String CSK_REQ_TAIL = "</trustedValue >\n<serviceId xsi:type=\"xsd:string\">CAMconfig</serviceId>\n</CAMProtect>\n</bus:biBusHeader>\n</SOAP-ENV:Header>\n<SOAP-ENV:Body>\n<cm:query xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\n<search xsi:type=\"xsd:string\">/directory</search>\n<properties xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[1]\">\n<item xsi:type=\"cm:propEnum\">commonSymmetricKey</item>\n</properties>\n</cm:query>\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n";

    /**
     * Milliseconds: 60000 ms is 60 seconds, applied separately to connecting and to reading each
     * peer's reply.
     */
    private static final int GET_REMOTE_CSK_TIMEOUT = 60000;

   static IPFTraceLogger cskTraceLogger = new IPFTraceLogger("Trace.CAM.JCAM.KeyManagement.CSK");
    static IPFTraceLogger pkiTraceLogger = new IPFTraceLogger("Trace.CAM.JCAM.KeyManagement.PKI");
    static IPFTraceLogger caTraceLogger = new IPFTraceLogger("Trace.CAM.JCAM.KeyManagement.CA");

/**
 * Fetched once at class load and shared by every static method here.
 */
private static KeyStoreManager ksMgr = KeyStoreManager.getInstance();

    /**
     * Creates the Cryptographic Shared Key (CSK).
     *
     * @throws CAMCryptoException
     * @throws KeysAlreadyExistException
     */
    public static void createCSK() throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        boolean alreadyExists = false;

        try
        {
            // Any failure reading the store other than CAMCryptoException is reported as a
            // keystore read error for the CSK location.
            if (ksMgr.getCSKKeystore().containsAlias(config.getCSKAlias()))
            {
                alreadyExists = true;
            }
        }
        catch (CAMCryptoException e)
        {
        	cskTraceLogger.logExit(e);
            throw e;
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e,MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { config.getCSKLocation()}));
            cskTraceLogger.logExit(cce);
            throw cce;
        }

        if (alreadyExists)
        {
            cskTraceLogger.trace("CSK already exists");
            // On a CM or standalone CA an existing key is never replaced here. Other installs
            // refetch from peers even when they already hold one.
            if (config.getWeAreCM() || config.isStandaloneCA())
            {
                throw new KeysAlreadyExistException(MessageSet.getMessage("CAM_CRP_csk_already_created"));
            }
            else
            {
                // request remote peer CSK
                requestAndStoreRemoteCSK(null);
            }
        }
        else if (!config.getWeAreCM() && !config.isStandaloneCA())
        {
            cskTraceLogger.trace("Not a CM install, request and store remote CSK");
            requestAndStoreRemoteCSK(null);
        }
        else
        {
            try
            {
                // A CM first asks its peers, so a CM joining a cluster picks up the key already in
                // use. Any failure, including no reachable peer, falls back to generating a new
                // key locally.
                cskTraceLogger.trace("CM install, request and store remote CSK");
                requestAndStoreRemoteCSK(null);
            }
            catch (Exception ex)
            {
            	cskTraceLogger.trace("Not able to get remote CSK, create new CSK");
                createNewCSK();
            }
        }

        cskTraceLogger.logExit(true);
        return;
    }

    /**
     * Create a new CA key pair, sign the public key and save it to the CAMKeystore.
     *
     */
    public static void createCAKeyPair() throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();

        // Passing false makes an existing CA key pair an error (KeysAlreadyExistException) rather
        // than replacing it.
        X509Certificate caCert = createCAKeyPair(false);

        if(caCert != null)
        {
            CaSyncHandler cash = CaSyncHandler.getInstance();
            // The new CA certificate is then pushed through CaSyncHandler; a null certificate
            // skips this step.
            cash.addCertToCS(caCert);
        }

        pkiTraceLogger.logExit(true);
        return;
    }

    /**
     * Create a new CSK if we are the CM and the current one has expired, otherwise
     * request the CSK from the CM.
     *
     * @throws CAMCryptoException
     */
    public static void updateCSK() throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        // Do this synchronized so we never update the keystore multiple times simultaneously.
        synchronized (KeyExpiryChecker.csklock)
        {
            // csklock is the same monitor syncCSKKeystoreWithCM takes. Java monitors are
            // reentrant, so createNewCSK reaching that sync from here does not deadlock.
            if (config.getWeAreCM())
            {
                // A CM only regenerates when the current key has expired. Other installs refetch
                // from peers on every call.
                if (KeyExpiryChecker.hasCSKExpired())
                {
                    cskTraceLogger.trace("CM install, create new CSK");
                    createNewCSK();
                }
            }
            else
            {
                cskTraceLogger.trace("Request and store remote CSK");
                requestAndStoreRemoteCSK(null);
            }
        }

        cskTraceLogger.logExit(true);
        return;
    }

    /**
     * Create the signing key pair from a C/M install.
     *
     */
    public static void updateSigningKeyPair() throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();

        createKeyPairAndAddToKeystore("encryption");

        pkiTraceLogger.logExit(true);
        return;
    }

    public static void updateEncryptionKeyPair() throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();

        createKeyPairAndAddToKeystore("encryption");

        pkiTraceLogger.logExit(true);
        return;
    }

    public static void updateCAKeyPair() throws CAMCryptoException
    {
        caTraceLogger.logEnter();

        X509Certificate caCert = createCAKeyPair(true);

        if(caCert != null)
        {
            CaSyncHandler cash = CaSyncHandler.getInstance();
            cash.addCertToCS(caCert);
        }

        caTraceLogger.logExit(true);
        return;
    }

    /**
     * Forces the encryption key pair to be treated as invalid.
     *
     * @throws CAMCryptoException
     */
    public static void expireEncryptKeyPair() throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        CAMKeyStore store = ksMgr.getCAKeystore("encryption");
        try
        {
            // The store is locked before it is loaded so no other writer changes it between load
            // and save. The finally always unlocks, even when loading fails.
            store.lock();
            store.loadKeyStore();

            // With no private key the store is left unsaved and the call does nothing.
            if (store.getPrivateKey("encryption") != null)
            {
                store.expireKeyPair("encryption");
                store.saveKeyStore();
            }
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { config.getCAMKeystoreLocation()}));
            pkiTraceLogger.logExit(cce);
            throw cce;
        }
        finally
        {
            store.unlock();
        }

        pkiTraceLogger.logExit(true);
        return;
    }

    /**
     * Forces the signing key pair to be treated as invalid.
     *
     * @throws CAMCryptoException
     */
    public static void expireSignKeyPair() throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        CAMKeyStore store = ksMgr.getCAKeystore("encryption");

        try
        {
            store.lock();
            store.loadKeyStore();

            if (store.getPrivateKey("encryption") != null)
            {
                store.expireKeyPair("encryption");
                store.saveKeyStore();
            }
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { config.getCAMKeystoreLocation()}));
            pkiTraceLogger.logExit(cce);
            throw cce;
        }
        finally
        {
            store.unlock();
        }

        pkiTraceLogger.logExit(true);
        return;
    }



    /**
     * Expire the CA private Key
     *
     * @throws CAMCryptoException
     */
    public static void expireCAKeyPair() throws CAMCryptoException
    {
        caTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        CAMKeyStore store = ksMgr.getCAKeystore("ca");

        try
        {
            store.lock();
            store.loadKeyStore();

            // With no CA private key the store is left unsaved and the call does nothing.
            if (store.getPrivateKey("ca") != null)
            {
                store.expireKeyPair("ca");
                store.saveKeyStore();
            }
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { config.getCAMKeystoreLocation()}));
            caTraceLogger.logExit(cce);
            throw cce;
        }
        finally
        {
            store.unlock();
        }

        caTraceLogger.logExit(true);
        return;
    }

    /**
     * Moves the current CSK to an alias derived from its digest, so it is no longer
     * the active CSK.
     *
     * @throws CAMCryptoException
     */
    public static void expireCsk() throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        // Only the in-memory CSK keystore changes here; neither disk copy is rewritten by this
        // method. Without an active entry the call does nothing.
        try
        {
            if (ksMgr.getCSKKeystore().containsAlias(config.getCSKAlias()))
            {
                // The backup alias is the lowercased Base64 digest of the key, the same name
                // storeOldCSK and storeLatestCSK use. A key always maps to one alias, and
                // re-adding it overwrites that entry.
                SecretKey existingCSK = (SecretKey) ksMgr.getCSKKeystore().getKey(config.getCSKAlias(), config.getCSKPassword().toCharArray());
                if (existingCSK != null)
                {
                    byte[] cskDigest = CAMCryptoUtilities.digestCSK(existingCSK);
                    String backedUpCSKAlias = new String(CryptoWrapper.encodeBase64(cskDigest)).toLowerCase();

                    // First save the key to backedUpCSKAlias and then delete CSK Key from the store.
                    ksMgr.getCSKKeystore().setKeyEntry(backedUpCSKAlias, existingCSK, config.getCSKPassword().toCharArray(), null);
                }

                // Now delete the CSK key
                ksMgr.getCSKKeystore().deleteEntry(config.getCSKAlias());
            }
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { config.getCSKLocation()}));
            cskTraceLogger.logExit(cce);
            throw cce;
        }

        cskTraceLogger.logExit(true);
        return;
    }

    /**
     * Creates a new CSK and adds it to the CSK key store. If config.getCacheCSKLocally() is set to true, this CSK is then saved to disk
     * in both its default bks format used by java servers and in a C compatible format for CPP systems that need to use it.
     *
     * @throws CAMCryptoException
     */
    public static void createNewCSK() throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        // First we create a new CSK
        try
        {
            String jceProvider = JVMEnvironment.getInstance().getJCEProvider();
        	KeyGenerator kg = KeyGenerator.getInstance(config.getCSKAlgorithm(), jceProvider);
            // Algorithm and size both come from configuration. A size the algorithm does not
            // accept makes init throw, reported as could_not_create_csk.
            kg.init(config.getCSKSize());
            SecretKey csk = kg.generateKey();
            // An empty key is only traced; it is still stored as the active CSK below.
            if ( csk == null || csk.toString().length()== 0 )
            {
            	cskTraceLogger.trace("Empty CSK is created !!! with algorithm = " +
            			config.getCSKAlgorithm() + " of jceProvider = " + jceProvider);
            }

            // Now we store the CSK in the keystore
            storeLatestCSK(csk);

            if (config.getWeAreCM())
            {
                // A CM pushes the new key to the CM store at once so peers can fetch it. Sync
                // failures other than an unreachable store surface here as could_not_create_csk.
                syncCSKKeystoreWithCM();
            }
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_could_not_create_csk", new String[] { config.getCSKLocation()}));
            cskTraceLogger.logExit(cce);
            throw cce;
        }

        cskTraceLogger.logExit(true);
        return;
    }

    /**
     * Saves the latest CSK into the CSK key store. And depending on the case, writes the store to disk.
     *
     * @param csk the latest Cryptographic Shared Key
     * @throws CAMCryptoException
     */
    private static void storeLatestCSK(SecretKey csk) throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        try
        {
            // First rename the existing csk key in the store to include it's digest name
            if (ksMgr.getCSKKeystore().containsAlias(config.getCSKAlias()))
            {
                SecretKey existingCSK =(SecretKey) ksMgr.getCSKKeystore().getKey(config.getCSKAlias(), config.getCSKPassword().toCharArray());
                // A null key under the active alias is dropped without a backup.
                if (existingCSK != null)
                {
                    byte[] cskDigest = CAMCryptoUtilities.digestCSK(existingCSK);
                    String backedUpCSKAlias = new String(CryptoWrapper.encodeBase64(cskDigest)).toLowerCase();
                    ksMgr.getCSKKeystore().setKeyEntry(backedUpCSKAlias, existingCSK, config.getCSKPassword().toCharArray(), null);
                }

                ksMgr.getCSKKeystore().deleteEntry(config.getCSKAlias());
            }

            // now add the new CSK
            ksMgr.getCSKKeystore().setKeyEntry(config.getCSKAlias(), csk, config.getCSKPassword().toCharArray(), null);
            CSKDigest.getInstance().setCSKUpdateRequired();

            // With local caching off, the method returns before any file is written and the
            // in-memory store alone holds the key.
            if (!config.getCacheCSKLocally())
            {
                // the store is kept in memory only, no need to update disk
                cskTraceLogger.logExit();
                return;
            }
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { config.getCSKLocation()}));
            cskTraceLogger.logExit(cce);
            throw cce;
        }

        // Write the keystore to disk
        writeCSKKeystoresToDisk();

        cskTraceLogger.logExit(true);
        return;
    }

    /**
     * Adds a key under its digest alias without touching the active CSK; adding a key already
     * present overwrites the same entry.
     */
    private static void storeOldCSK(SecretKey csk) throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        byte[] cskDigest = CAMCryptoUtilities.digestCSK(csk);
        String CSKAlias = new String(CryptoWrapper.encodeBase64(cskDigest)).toLowerCase();

        try
        {
            // add the CSK under its digest alias
            ksMgr.getCSKKeystore().setKeyEntry(CSKAlias, csk, config.getCSKPassword().toCharArray(), null);
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { config.getCSKLocation()}));
            cskTraceLogger.logExit(cce);
            throw cce;
        }

        if (!config.getCacheCSKLocally())
        {
            // the store is kept in memory only, no need to update disk
            cskTraceLogger.logExit();
            return;
        }

        // Write the keystore to disk
        writeCSKKeystoresToDisk();

        cskTraceLogger.logExit(true);
        return;
    }

    /**
     * Does neccessary synchronization and writes the CSK keysores to disk
     *
     * @throws CAMCryptoException
     */
    private static void writeCSKKeystoresToDisk() throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();
        // For a CSK location L, the Java store is written to L.bks and L.lock is the lock file.
        // The C copy goes to its own configured path.
        String jceksFilename = config.getCSKLocation();
        String bksFilename = jceksFilename+".bks";
        String ksLockFilename = jceksFilename+".lock";
        JNIFileLock ksFileLock = null;
        FileOutputStream bksFos = null;
        FileOutputStream fos = null;

        try
        {
            StringBuffer sb = new StringBuffer();

            // obtain lock on external lock file
            ksFileLock = JNISystemProperties.lockFile(ksLockFilename,sb);

            // The lock on L.lock is held while both files are written and is released in finally.
            File fileObj = new File(bksFilename).getParentFile();
            // mkdir creates only the last directory level. Its result is ignored, so an existing
            // directory is fine, but a missing grandparent makes the store write below fail.
            fileObj.mkdir();

            // Write out the keystore in it's default format to the DEFAULT location
            bksFos = new FileOutputStream(bksFilename);
            ksMgr.getCSKKeystore().store(bksFos, config.getCSKPassword().toCharArray());
            chtagKeyStoreBinaryOnzOS(new File(bksFilename));
            // Since the key store changed, we will now write out the key for C to use
            // We will write all keys so that during a failover C will always be able to
            // decrypt it's data with any key that the JAva system has used in the past.
            fos = new FileOutputStream(new File(config.getCSKLocationForCPP()));

            // Opening the stream has already truncated the C file. This channel lock lasts until
            // fos is closed.
            fos.getChannel().lock();

            // Write out the latest csk first
            SecretKey currentCSK = KeyStoreReader.getCSKFromKeystoreOrRemoteServer();
            // The active key is written first, so the first block in the C file is always the
            // current CSK.
            Date date = ksMgr.getCSKKeystore().getCreationDate(config.getCSKAlias());
            // FIPS mode writes V4.0 blocks, otherwise V3.0 blocks; a reader must accept the format
            // the writing process used.
            if (JVMEnvironment.getInstance().isFIPSEnabled())
            {
                writeEncryptedCSKToFile_FIPS(fos, currentCSK, date);
            }
            else
            {
                writeEncryptedCSKToFile(fos, currentCSK, date);
            }

            Enumeration<String> aliases = ksMgr.getCSKKeystore().aliases();

            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();

                SecretKey ksCSK = (SecretKey)ksMgr.getCSKKeystore().getKey(alias, config.getCSKPassword().toCharArray());

                date = ksMgr.getCSKKeystore().getCreationDate(alias);
                // Keys are compared by encoded bytes, so the active key is written only once even
                // if the same bytes sit under other aliases. Every other key is appended after it.
                boolean sameKey = Arrays.equals(ksCSK.getEncoded(),currentCSK.getEncoded());
                if (!sameKey)
                {
                    if (JVMEnvironment.getInstance().isFIPSEnabled())
                    {
                        writeEncryptedCSKToFile_FIPS(fos, ksCSK, date);
                    }
                    else
                    {
                        writeEncryptedCSKToFile(fos, ksCSK, date);
                    }
                }
            }
            fos.close();
            // The C file is tagged only after it is closed.
            chtagKeyStoreBinaryOnzOS(new File(config.getCSKLocationForCPP()));
        }
        catch (CAMCryptoException e)
        {
            cskTraceLogger.logExit(e);
            throw e;
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_save_keystore_error", new String[] { config.getCSKLocation()}));
            cskTraceLogger.logExit(cce);
            throw cce;
        }
        finally
        {
            if(ksFileLock!=null)
                JNISystemProperties.unlockFile(ksFileLock);

            if (bksFos != null)
            {
                try
                {
                    bksFos.close();
                }
                catch (IOException e)
                {
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        cskTraceLogger.logExit(true);
        return;
    }

    /**
     * Encrypts a cryptographic shared key and a creation date and writes the results to a file.
     *
     * @param fos the file FileOutputStream
     * @param csk a cryptographic shared key to be encrypted and written to disk
     * @param creationDate the creation date of the CSK
     * @throws CAMCryptoException
     */
    protected static void writeEncryptedCSKToFile(FileOutputStream fos, SecretKey csk, Date creationDate)
        throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        try
        {
            // Get the password
            String pwd = config.getCSKPassword();
            SecureRandom random = JVMEnvironment.getInstance().getSecureRandom();

            // Generate a DES key and initialize vector (IV)
            // Use PKCS5S2ParametersGenerator
            // derive PBES2 version of key and IV using HMac (PKCS5)
            byte[] salt = new byte[24];
            // A fresh 24-byte salt per block means the same CSK and password give a different key,
            // IV and ciphertext on every write.
            random.nextBytes(salt);

            PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();

            // PBKDF2 over the password bytes in the platform default charset with 100 iterations.
            // A reader must derive from the same bytes, salt and count.
            generator.init(pwd.getBytes(),salt,100);
            ParametersWithIV cpiv =
                (ParametersWithIV)generator.generateDerivedParameters(192, 64);
            KeyParameter key = (KeyParameter)cpiv.getParameters();
            byte[] keyMaster = key.getKey();
            DESedeKeySpec ks = new DESedeKeySpec(keyMaster);
            String jceProvider = JVMEnvironment.getInstance().getJCEProvider();
            SecretKeyFactory skf = SecretKeyFactory.getInstance("TripleDES", jceProvider);
            SecretKey desEdeKey = skf.generateSecret(ks);

            // Use IV with JCE crypto
            byte[] iv = cpiv.getIV();
            IvParameterSpec ivParam = new IvParameterSpec(iv);

            EncodedCSK encodedCsk = new EncodedCSK(creationDate, csk);
            byte[] cskBytes = encodedCsk.getEncoded();

            // PKCS5 padding adds 1 to 8 bytes, so 8 extra bytes always fit: a 40-byte encoding
            // becomes 48 bytes, and a 48-byte one becomes 56.
            byte[] out = new byte[cskBytes.length + 8];

            // Our encryption cypher to be used with the above key
            Cipher encryptCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, desEdeKey, ivParam, random);

            int outLen = encryptCipher.doFinal(
                cskBytes,
                0,
                cskBytes.length,
                out,
                0);

            byte[] encCsk = new byte[outLen];
            System.arraycopy(out,0,encCsk,0,outLen);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The block body is Base64 of the 24-byte salt followed by the ciphertext, so a reader
            // splits off the first 24 bytes before decrypting.
            baos.write(salt);
            baos.write(encCsk);
            baos.close();

            byte[] b64data = CryptoWrapper.encodeBase64(baos.toByteArray());

            // And now write out the encrypted data to the file
            fos.write("-----BEGIN CSK V3.0-----\n".getBytes());
            // Each key is framed by its own BEGIN/END CSK V3.0 lines, so one file can hold several
            // keys in sequence.
            fos.write(b64data);
            fos.write("\n".getBytes());
            fos.write("-----END CSK V3.0-----\n".getBytes());
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_cpp_csk_store_save_error", new String[] { config.getCSKLocationForCPP()}));
        }
    }

    protected static void writeEncryptedCSKToFile_FIPS(FileOutputStream fos, SecretKey csk, Date creationDate)
    throws CAMCryptoException
    {
    IConfiguration config = Configuration.getInstance();

    try
    {
        // Get the password
        String pwd = config.getCSKPassword();
        String jceProvider = JVMEnvironment.getInstance().getJCEProvider();
        // The AES key comes from the password alone, so every V4.0 block in a file uses the same
        // key.
        SecretKey aesKey = CAMCSKKeyStore.getSecertKeyfromString(pwd,"AES",jceProvider);

        EncodedCSK encodedCsk = new EncodedCSK(creationDate, csk);
        byte[] cskBytes = encodedCsk.getEncoded();

        SecureRandom random = JVMEnvironment.getInstance().getSecureRandom();
        byte[] salt = new byte[24];
        // The salt is written ahead of the ciphertext but is not an input to this cipher. A reader
        // skips the first 24 bytes and decrypts the rest.
        random.nextBytes(salt);

        // Leaves room for one extra 16-byte AES block of padding.
        byte[] out= new byte[cskBytes.length + 16];
        Cipher cipher= Cipher.getInstance("AES", jceProvider);

        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        int outLen= cipher.doFinal(cskBytes, 0, cskBytes.length, out, 0);

        byte[] encCsk = new byte[outLen];
        System.arraycopy(out,0,encCsk,0,outLen);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(salt);
        baos.write(encCsk);
        baos.close();

        byte[] b64data = CryptoWrapper.encodeBase64(baos.toByteArray());

        // And now write out the encrypted data to the file
        fos.write("-----BEGIN CSK V4.0-----\n".getBytes());
        fos.write(b64data);
        fos.write("\n".getBytes());
        fos.write("-----END CSK V4.0-----\n".getBytes());
    }
    catch (Exception e)
    {
        CAMCryptoException cce =
            new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_cpp_csk_store_save_error", new String[] { config.getCSKLocationForCPP()}));
        cskTraceLogger.logExit(cce);
        throw cce;
    }
    cskTraceLogger.logExit(true);
    return;
}

    /**
     * Set only by a completed syncCSKKeystoreWithCM and never cleared.
     */
    private static boolean syncCompleted = false;

    /**
     * @return the syncCompleted
     */
    public static boolean haveSyncedSuccessfully()
    {
        return syncCompleted;
    }

    /**
     * Requests a copy of the CSK, encrypted with the local C/M's encryption certificate, and saves it in the local keystore.
     * This is done because the same CSK must be used by all the servers in a failover cluster.  The request
     * is signed with the local C/M's signing private key.  The request also includes the locale and IP
     * address of the local server.
     *
     * @param digest the digest of an old CSK to request, or null for the latest CSK
     * @return the received CSK
     * @throws CAMCryptoException
     */
    public static SecretKey requestAndStoreRemoteCSK(byte[] digest) throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        // CA certificate sync runs before the request and is skipped when a third-party CA is in
        // use.
        if(config.getUsingThirdPartyCA() == false)
        {
            //check if ca freshness is up to date
            CaFreshnessHandler cafh = CaFreshnessHandler.getInstance();
            if(cafh.needSync())
            {
                //synchronize CA Certs...
                CaSyncHandler cash = CaSyncHandler.getInstance();
                cash.synchronizeCaCerts();
            }
        }

        try
        {
            // Four bytes for an IPv4 local address, sixteen for IPv6.
            byte[] hostIP = InetAddress.getLocalHost().getAddress();
            byte[] rawEncCert = KeyStoreReader.getEncryptionCertificate().getEncoded();
            byte[] locale = CAMCryptoUtilities.findLocale().getBytes();

            String cskRequestSoapXML = createCSKRequestSoapXML(locale, hostIP, rawEncCert, digest);

            // Attempt to get the csk from the peers
            PriorityUrlList peersList = config.getPeers();
            SecretKey csk = sendRequestDecryptResponseGetCSK(peersList, cskRequestSoapXML);
            if (csk == null)
            {
                // No peer returned a key, so nothing is stored and the active CSK stays.
                throw new CAMCryptoException(MessageSet.getMessage("CAM_CRP_req_csk_no_peer_answer"));
            }

            // store old csks with new name
            // store the latest one with default name
            if (digest != null)
            {//remote CSK has requested for old CSK decryption.
                // An older key requested by digest is only added under its digest alias; the
                // active CSK is left alone.
                storeOldCSK(csk);
            }
            else
            {
                // The latest key becomes the active CSK, and the previous one is kept under its
                // digest alias.
                storeLatestCSK(csk);
            }

            cskTraceLogger.logExit(true);
            return csk;
        }
        catch (CAMCryptoException cce)
        {
            cskTraceLogger.logExit(cce);
            throw cce;
        }
        catch (Exception e)
        {
            // Unexpected failures are reported against the single configured peer, not the URL
            // that failed.
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_req_csk_http_error", new String[] { config.getPeer().toString()}));
            cskTraceLogger.logExit(cce);
            throw cce;
        }
    }

    public static SecretKey sendRequestDecryptResponseGetCSK(PriorityUrlList peersList, String cskRequestSoapXML) throws CAMCryptoException
    {
        SecretKey csk = null;
        CAMCryptoException firstError = null;
        Iterator<URL> urlIt = peersList.getIterator();

        // Peers are tried in the list's priority order until one returns a usable key, and that
        // peer is promoted with updateURLPriority so it is tried first next time. With an empty
        // list nothing is sent and null is returned.
        while (urlIt.hasNext())
        {
            URL url = urlIt.next();
            try
            {
                PostMethod post = new PostMethod();
                post.setRequestBody(cskRequestSoapXML);
                post.setPath(url.getFile());
                post.setRequestHeader("Content-type", "text/xml");
                post.setRequestHeader("SOAPAction", "\"http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201404/\"");

                HttpClient hc = HttpClientInitializer.getInstance().createHttpClient(url);

                // Both the connect and the read timeout are 60 s, so one unresponsive peer can
                // hold the caller for about two minutes before the next peer is tried.
                hc.setConnectionTimeout(GET_REMOTE_CSK_TIMEOUT);
                hc.setTimeout(GET_REMOTE_CSK_TIMEOUT);

                String response = null;
                int resultCode = 0;
                try
                {
                    resultCode = hc.executeMethod(post);
                    response = CAMCryptoUtilities.getResponseString(post);
                    post.releaseConnection();
                }
                catch (HttpRecoverableException e)
                {
                    // A recoverable HTTP failure ends the whole loop, so later peers are not tried
                    // for this request.
                    if (firstError == null)
                    {
                        firstError = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_req_csk_http_error", new String[] { url.toString()}));
                    }
                    //Throw error to notify user to check C/M or Content store
                    break;
                }
                catch (Exception e)
                {
                    // Any other transport failure, like a non-2xx status below, moves on to the
                    // next peer. Only the first error is kept for the report.
                    if (firstError == null)
                    {
                        firstError = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_req_csk_http_error", new String[] { url.toString()}));
                    }
                    continue;
                }

                if (resultCode < 200 || resultCode > 299)
                {
                    //The respose is not 200 OK, so try next server
                    if (firstError == null)
                    {
                        firstError = new CAMCryptoException(MessageSet.getMessage("CAM_CRP_req_http_ret_code_error", new String[] { String.valueOf(resultCode)}));
                    }
                    continue;
                }

                // Parsing response XML, refusing document type declarations
                SAXReader reader = new SAXReader();
                // Any response carrying a DOCTYPE is rejected by the parser before its content is
                // read, so entity declarations in a reply are never expanded.
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = reader.read(new StringReader(response));
                // The path matches on local names only, so any namespace prefix the peer uses is
                // accepted. Exactly one value node must be found; zero or several both raise the
                // parse error below, which the outer catch records as this peer's failure.
                List nodeList = doc.selectNodes("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='queryResponse']/*[local-name()='queryResult']/*[local-name()='item']/*[local-name()='commonSymmetricKey']/*[local-name()='value']");
                Iterator<Node> it = nodeList.iterator();
                if (!it.hasNext())
                {
                    CAMCryptoException cce = new CAMCryptoException(MessageSet.getMessage("CAM_CRP_remote_csk_req_parse_error"));
                    cskTraceLogger.logExit(cce);
                    throw cce;
                }
                Node node = it.next();

                if (it.hasNext())
                {
                    CAMCryptoException cce = new CAMCryptoException(MessageSet.getMessage("CAM_CRP_remote_csk_req_parse_error"));
                    cskTraceLogger.logExit(cce);
                    throw cce;
                }
                byte[] b64CSKResponse = node.getText().getBytes();

                try
                {
                    csk = decryptReqponseGetCSK(b64CSKResponse);
                }
                catch (CAMCryptoException cce)
                {
                    // A server-side refusal replaces any earlier error and stops the loop. Other
                    // crypto failures from this peer are skipped without being recorded.
                    if (cce instanceof CAMCryptoServerException)
                    {
                        firstError = cce;
                        //Stop if could not Authenticate C/M on local server
                        break;
                    }
                    else
                    {
                        continue;
                    }
                }
                catch (Exception cce)
                {
                    continue;
                }

                peersList.updateURLPriority(url);
                break;
            }
            catch (Exception e)
            {
                if (firstError == null)
                {
                    firstError = new CAMCryptoException(e,MessageSet.getMessage("CAM_CRP_req_csk_http_error", new String[] { url.toString()}));
                }

                continue;
            }
        }

        if (csk == null && firstError != null)
        {
            cskTraceLogger.logExit(firstError);
            throw firstError;
        }
        return csk;
    }

    public static SecretKey decryptReqponseGetCSK(byte[] b64CSKResponse)
    throws CAMCryptoException
    {
        SecretKey csk =null;
        // The value text is Base64 of Base64: the first decode yields the inner Base64 text, the
        // second yields the raw response bytes.
        byte [] rawResponse =CryptoWrapper.decodeBase64(b64CSKResponse);
        rawResponse =CryptoWrapper.decodeBase64(rawResponse);

        // Raw layout: byte 0 is the message version, byte 1 the response type, and the rest is the
        // RSA ciphertext. A reply shorter than two bytes fails on these reads with a runtime
        // exception, which the caller's peer loop treats as a failed peer.
        byte reqVersion = rawResponse[0];
        byte respType = rawResponse[1];
        byte[] rawEncryptedCSK = new byte[rawResponse.length - 2];

        System.arraycopy(rawResponse, 2, rawEncryptedCSK, 0, rawResponse.length - 2);

        //throw exceptions if version not supported
        if (reqVersion != 2)
        {
            CAMCryptoException cce = new CAMCryptoException(MessageSet.getMessage("CAM_CRP_csk_invalid_msg_version"));
            cskTraceLogger.logExit(cce);
            throw cce;
        }

        //throw exceptions if response type indicated failure
        if (respType == 9)
        {
            // Type 9 carries a server-side error in place of a key. The version is checked first,
            // so an error reply with any version other than 2 reports the version error instead.
            CAMCryptoUtilities.throwServerException(rawEncryptedCSK);
        }

        try
        {
            PrivateKey encPrivateKey = KeyStoreReader.getEncryptionPrivateKey();

            String jceProvider = JVMEnvironment.getInstance().getJCEProvider();
            // The payload is encrypted to the public key of the encryption certificate sent in the
            // request, so only the matching local private key can open it. The plaintext is an
            // EncodedCSK holding the key and its creation date.
            Cipher c = Cipher.getInstance("RSA", jceProvider);
            c.init(Cipher.DECRYPT_MODE, encPrivateKey);
            EncodedCSK ecsk = new EncodedCSK(c.doFinal(rawEncryptedCSK));

            csk = ecsk.getKey();
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_req_csk_cm_failure"));
            cskTraceLogger.logExit(cce);
            throw cce;
        }

        return csk;
    }

    /***********************************************************************
     * Synchronize the local CSK keystore with the CM CSK store. Handling is the following:
     *   - if CM has no CSK, store local keystore CSK in CM store
     *   - if local keystore has no CSK, store CM CSK in local keystore
     *   - if CM CSK and local keystore CSK are different, the newer one
     *     becomes the master CSK
     *   - ensure local keystore has all non-master keys from CM store
     *   - ensure CM store has all non-master keys from local keystore
     *
     */
    public static void syncCSKKeystoreWithCM() throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        try
        {
            // Lock down this code to prevent any race conditions between the sync and the periodic
            // update.
            synchronized (KeyExpiryChecker.csklock)
            {
                // The first store access throws CMStoreWrapperException when the CM store cannot
                // be reached. That skips the whole merge and goes to the background synchroniser
                // path below.
                ksMgr.getCMCSKStore();
                cskTraceLogger.trace("Merging CM keystore with local copy");
                // first sync the master csk
                String currentAlias = config.getCSKAlias();

                // Upgrade the format of the keys in the CM store, looping over them all because
                // they don't always have a common alias.
                //
                // Note: We only want to do this once per restart of C/M. However, the sync code can be
                // called several times. Therefore, create a static variable to keep track
                if (!keyFormatUpgradeCompleted)
                {
                    cskTraceLogger.trace("Trying to upgrade CM CSK store key format");

                    CMStoreWrapper cmks = ksMgr.getCMCSKStore();
                    String[] cmAliases = cmks.getAllDataKeys();

                    if (cmAliases != null)
                    {
                        for (int i = 0; i < cmAliases.length; i++)
                        {
                            String alias = cmAliases[i];

                            byte[] cmCskBytes = cmks.getData(alias);
                            if (cmCskBytes != null)
                            {
                                cskTraceLogger.trace("Upgrading CSK with name " + alias + " in CM.");

                                EncodedCSK ecsk = new EncodedCSK(cmCskBytes);

                                // Only entries decoded from the old format are rewritten;
                                // re-encoding gives the current format with the same key and date.
                                if (ecsk.getWasInOldFormat())
                                {
                                    byte[] upgradedCsk = ecsk.getEncoded();
                                    cmks.setData(alias, upgradedCsk);
                                }
                            }
                        }
                    }

                    // Set even when the store has no aliases, so the upgrade pass runs at most
                    // once per process. The flag is only read and written under csklock.
                    keyFormatUpgradeCompleted = true;
                }

                // now process
                if (ksMgr.getCMCSKStore().getData(currentAlias) == null)
                {
                    // CM CSK store does not have an active CSK
                    cskTraceLogger.trace("CM keystore does not have a master CSK");

                    // If neither side has an active CSK, both stores are left as they are; no key
                    // is created here.
                    if (ksMgr.getCSKKeystore().containsAlias(currentAlias))
                    {
                        // the default key exists, add it to the CM store
                        SecretKey ksCsk = (SecretKey) ksMgr.getCSKKeystore().getKey(currentAlias, config.getCSKPassword().toCharArray());
                        Date ksCskCreationDate = ksMgr.getCSKKeystore().getCreationDate(currentAlias);

                        EncodedCSK ecsk = new EncodedCSK(ksCskCreationDate, ksCsk);
                        byte[] encodedCSK = ecsk.getEncoded();

                        // Only add a non-empty CSK to the CM store
                        if (encodedCSK.length != 0)
                        {
                            // An empty encoding is never written as the CM master, so peers cannot
                            // fetch a blank key.
                            ksMgr.getCMCSKStore().setData(currentAlias, encodedCSK);
                            cskTraceLogger.trace("Added master CSK to CM keystore");
                        }
                        else
                        {
                            cskTraceLogger.trace("Not able to add empty CSK to CM database !!!");
                        }
                    }
                }
                else if (!ksMgr.getCSKKeystore().containsAlias(currentAlias))
                {
                    // local keystore does not have an active CSK
                    cskTraceLogger.trace("Local keystore does not have a master CSK");
                    byte[] cmKeyData = ksMgr.getCMCSKStore().getData(currentAlias);
                    if (cmKeyData != null)
                    {
                        EncodedCSK ecsk = new EncodedCSK(cmKeyData);
                        SecretKey cmCsk = ecsk.getKey();
                        // storeLatestCSK also writes the local files when local caching is on.
                        storeLatestCSK(cmCsk);
                        cskTraceLogger.trace("Added master CSK to local keystore");
                    }
                }
                else
                {
	                // Check if value got from CM store is different from the current
	                // current is about the active key and it has the same name,
	                // so, we should do a comparison
                    byte[] cmKeyData = ksMgr.getCMCSKStore().getData(currentAlias);
                    if (cmKeyData != null)
                    {
                        EncodedCSK ecsk = new EncodedCSK(cmKeyData);
                        SecretKey cmCsk = ecsk.getKey();
                        Date cmCskCreationDate = ecsk.getCreationDate();

                        SecretKey ksCsk = (SecretKey) ksMgr.getCSKKeystore().getKey(currentAlias, config.getCSKPassword().toCharArray());
                        Date ksCskCreationDate = ksMgr.getCSKKeystore().getCreationDate(currentAlias);
                        if (!cmCsk.equals(ksCsk))
                        {
                            // Dates decide the master: the strictly newer key wins, and on equal
                            // dates the local key is kept.
                            if (cmCskCreationDate.after(ksCskCreationDate))
                            {
                                cskTraceLogger.trace("Master CSK Mismatch, using the CM one as the new master");
                                // The local key is backed up under its digest alias before the CM
                                // key takes the active alias, so data under either key stays
                                // decryptable.
                                storeLatestCSK(cmCsk);
                            }
                            else
                            {
                                cskTraceLogger.trace("Master CSK Mismatch, using the local one as the new master");
                                // The CM key is kept locally under its digest alias before the CM
                                // master entry is overwritten with the local key and its keystore
                                // creation date.
                                storeOldCSK(cmCsk);
                                // Replace the CM key with the local one in the key store
                                ksMgr.getCMCSKStore().setData(currentAlias, new EncodedCSK(ksCskCreationDate, ksCsk).getEncoded());
                            }
                        }
                    }
                }

                // sync the non-master CSKs
                // first add the keys which do not exist in the local keystore and are stored in the CM keystore
                String[] cmAliases = ksMgr.getCMCSKStore().getAllDataKeys();
                // Captured before CM-only keys are copied in. The loop at the end checks each
                // alias against the CM store, so a key just copied from CM is found there and not
                // sent back.
                Enumeration<String> ksAliases = ksMgr.getCSKKeystore().aliases();

                if (cmAliases != null)
                {
                    for (int i = 0; i < cmAliases.length; i++)
                    {
                        String alias = cmAliases[i];
                        if (!alias.equals(currentAlias) && !ksMgr.getCSKKeystore().containsAlias(alias))
                        {
                            byte[] cmCskBytes = ksMgr.getCMCSKStore().getData(alias);
                            if (cmCskBytes != null)
                            {
                                cskTraceLogger.trace("Adding CSK with name " + alias + " to local keystore.");

                                EncodedCSK ecsk = new EncodedCSK(cmCskBytes);
                                SecretKey cmCsk = ecsk.getKey();

                                // With local caching on, each copied key rewrites both CSK files;
                                // n missing keys mean n rewrites.
                                storeOldCSK(cmCsk);
                            }
                        }
                    }
                }

                // now add the keys which do not exist in the CM keystore and are stored in the local keystore
                while (ksAliases.hasMoreElements())
                {
                    String alias = ksAliases.nextElement();

                    if (!alias.equals(currentAlias))
                    {
                        if (ksMgr.getCMCSKStore().getData(alias) == null)
                        {
                            cskTraceLogger.trace("Adding CSK with name " + alias + " to the CM keystore.");

                            SecretKey ksCsk = (SecretKey)ksMgr.getCSKKeystore().getKey(alias, config.getCSKPassword().toCharArray());

                            EncodedCSK ecsk = new EncodedCSK(ksMgr.getCSKKeystore().getCreationDate(alias), ksCsk);
                            // The entry's local keystore creation date is encoded together with
                            // the key.
                            ksMgr.getCMCSKStore().addData(alias, ecsk.getEncoded());
                        }
                    }
                }

                cskTraceLogger.trace("Done merging the CM keystore with local copy");

                if(config.getUsingThirdPartyCA() == false) //in case of third party CA do not sync
                {
                    //check if local ca issuer cert has been synced with CM
                    cskTraceLogger.trace("Sync local CA Certificate with CM");
                    //check freshness timestamp
                    CaFreshnessHandler cafh = CaFreshnessHandler.getInstance();
                    if(cafh.needSync())
                    {
                        //need to sync CAs with CM
                        CaSyncHandler cash = CaSyncHandler.getInstance();
                        cash.synchronizeCaCerts();
                    }
                }

                // Reached only after the full merge. It is never reset, so haveSyncedSuccessfully
                // reports whether any sync in this process finished.
                syncCompleted = true;
            }
        }
        catch (CMStoreWrapperException e)
        {
            try
            {
                // A second attempt decides the next step. If the store is reachable now and no
                // synchroniser runs, one is started on a new thread. If it still fails, the error
                // is dropped and the method returns normally with syncCompleted unchanged.
                ksMgr.getCMCSKStore();
                if (!CSKToCMSyncher.isRunning)
                {
                    // Start a background CSK synchronizer if one is not already running
                    CSKToCMSyncher cskToCmSyncer = new CSKToCMSyncher();
                    Thread cskToCMSyncherThread = new Thread(cskToCmSyncer);
                    cskToCMSyncherThread.start();
                }
            }
            catch (CMStoreWrapperException e1)
            {
            }
        }
        catch (Exception e)
        {
            // Any other failure leaves the merge partly done; steps already applied to either
            // store are not undone.
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_cm_csk_synchronize_error"));
            cskTraceLogger.logExit(cce);
            throw cce;
        }
        cskTraceLogger.logExit(true);
    }

    /**
     * This method forces the saving of the CSK store when changes are made to the password
     * of the keystore or that of the private keys contained within them.
     *
     * @throws CAMCryptoException
     */
    public static void forceSaveOfCSKKeystore(String oldPassword) throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        if (!config.getCacheCSKLocally())
        {
            // we should not write the keystores to the file system if we are not caching the store
            // locally. To remove the files if present.
            File file = new File(config.getCSKLocation() + ".bks");
            // Deletion failures are ignored. File.delete removes the directory only when it is
            // empty, so it stays if other files remain in it.
            file.delete();
            file = new File(config.getCSKLocationForCPP());
            file.delete();
            file = new File(config.getCSKLocation()).getParentFile();
            file.delete();

            pkiTraceLogger.logExit();
            return;
        }

        // Every key entry is read with the old password and written back under the current
        // configured one; certificate entries are left as they are.
        char[] oldPass = oldPassword.toCharArray();
        KeyStore ks = ksMgr.getCSKKeystore();
        Enumeration<String> ksEntries;
        try
        {
            ksEntries = ks.aliases();
        }
        catch (Exception e)
        {
            throw new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { config.getCSKLocation()}));
        }

        //First change passwords on existing key entries (if any)
        while (ksEntries.hasMoreElements())
        {
            String alias = ksEntries.nextElement();

            try
            {
                if (ksMgr.getCSKKeystore().isKeyEntry(alias))
                {
                    java.security.Key key = ks.getKey(alias, oldPass);
                    ks.setKeyEntry(alias, key, config.getCSKPassword().toCharArray(), null);
                }
            }
            catch (Exception e)
            {
                CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_read_keystore_error", new String[] { config.getCSKLocation()}));
                pkiTraceLogger.logExit(cce);
                throw cce;
            }
        }

        // Write out the keystore in it's default format to the DEFAULT location
        writeCSKKeystoresToDisk();

        pkiTraceLogger.logExit(true);
        return;
    }

    /**
     * This method forces the saving of the CA store when changes are made to the password
     * for the store.
     *
     * @throws CAMCryptoException
     */
    public static void forceSaveOfCAKeystore(String oldPassword) throws CAMCryptoException
    {
        caTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        CAMKeyStore keystore = ksMgr.getCAKeystore("ca");

        // Parameters switch to the current configured location, password, format and provider
        // before saving. The key entries are then re-encrypted from oldPassword.
        keystore.updateParameters(config.getCAMKeystoreLocation(), config.getCAKeyPassword(),
                                  config.getCAFormat(),
                                  config.getAsymmKeystoreProviderName());

        keystore.saveKeyStore();

        keystore.reEncryptKeys(oldPassword);
        caTraceLogger.logExit(true);
        return;
    }

    /**
     * Creates the Asymmetric key pair as well as a PKCS10 certificate and adds it to
     * the keystore.  The PKCS10 certificate is then signed by the C/M.
     *
     * @param alias
     */
    public static void createKeyPairAndAddToKeystore(String alias)
    throws CAMCryptoException
    {
        // Only the aliases "encryption" and "ca", in any case, produce a key pair; for any other
        // alias createKeyPair returns null.
        KeyPair                 keyPair = createKeyPair(alias);
        Certificate[] certChain = buildCertificateChain(alias, keyPair);
        updateKeystore(alias, keyPair, certChain);
    }

    /**
     * Creates the Asymmetric key pair.
     *
     * @param alias The alias which this key pair will be indexed under in the keystore.
     * @return A KeyPair containing the generated key pair.
     * @throws CAMCryptoException
     */
    private static KeyPair createKeyPair(String alias) throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        String keyAlgorithm = null;
        int keySize = 0;

        if (0 == alias.compareToIgnoreCase("encryption"))
        {
            keyAlgorithm = config.getEncryptionKeyPairAlgorithm();
            keySize = config.getEncryptionKeyPairSize();
        }
        else if (0 == alias.compareToIgnoreCase("ca"))
        {
            keyAlgorithm = config.getCAKeyPairAlgorithm();
            keySize = config.getCAKeyPairSize();
        }
        else
        {
            return null;
        }

        try
        {
            KeyPairGenerator keyGen;
            // In FIPS mode the configured JCE provider is required; otherwise the first installed
            // provider supporting the algorithm is used.
            if (JVMEnvironment.getInstance().isFIPSEnabled())
            {
                String jceProvider = JVMEnvironment.getInstance().getJCEProvider();
                keyGen = KeyPairGenerator.getInstance(keyAlgorithm, jceProvider);
            }
            else
            {
                keyGen = KeyPairGenerator.getInstance(keyAlgorithm);
            }

            keyGen.initialize(keySize);
            KeyPair keyPair = keyGen.generateKeyPair();

            pkiTraceLogger.logExit(true);
            return keyPair;
        }
        catch (NoSuchAlgorithmException e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_could_not_create_enc_key_pair"));
            pkiTraceLogger.logExit(cce);
            throw cce;
        }
        catch (NoSuchProviderException nspe)
        {
        	pkiTraceLogger.logExit(nspe);
        	throw new CAMCryptoException(nspe, MessageSet.getMessage("CAM_CRP_could_not_create_enc_key_pair"));
        }
    }

    /**
     * Generates the PKCS10 certificate request and sends the request to the C/M for signing. The signed certificate
     * is then returned in a certificate chain Certificate[] array.
     *
     * @param alias The alias which this certificate will be indexed under in the keystore.
     * @param keyPair The KeyPair this certificate will be made for.
     * @return A certificate chain.
     * @throws CAMCryptoException
     */
    public static Certificate[] createAndRequestCertificateFromCM(String alias, KeyPair keyPair)
    throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();
        CAMKeyStore caStore = ksMgr.getCAKeystore(alias);

        Certificate cert = null;
        Certificate caCert = null;

        // Send cert to C/M to get signed
        caStore.loadKeyStore();

        PriorityUrlList urls = config.getPeers();
        boolean bFoundTarget = false;
        Iterator<URL> urlIt = urls.getIterator();
        CaClient caClient = new CaClient();
        CaClientException firstError = null;
        // Peers are tried in priority order and the first that issues the certificate is promoted.
        // If none does, the first CaClientException is thrown.
        while (urlIt.hasNext())
        {
            URL url = urlIt.next();
            // The URL is recorded before each attempt, so after a failure the configuration names
            // the last peer tried.
            config.setLastUrlTried(url);
            try
            {
                XmlCaRequest caRequest = caClient.genCARequest(config.getServerDN(), keyPair.getPublic(), keyPair.getPrivate(), config.getCAPassword());
                caClient.requestCertificate(caRequest,url, config.getCAPassword());
            }
            catch (CaClientException ca)
            {
                if (firstError == null)
                {
                    firstError = ca;
                }
                continue;
            }

            //If we got here, we have a good URL.
            urls.updateURLPriority(url);
            bFoundTarget=true;
            break;
        }
        if (!bFoundTarget)
        {
            pkiTraceLogger.logExit("No available URL", firstError);
            throw firstError;
        }

        cert = caClient.getRequestedCert();
        caCert = caClient.getCaCert();

        //Store the CA certificate in the CA keystore
        storeCACertificate(caCert);

        // Chain order is the issued certificate first, then the CA certificate, which was also
        // written to the "ca" store above.
        Certificate[] certChain = new Certificate[2];
        certChain[0] = cert;
        certChain[1] = caCert;

        pkiTraceLogger.logExit(true);
        return certChain;
    }

    public static Certificate[] buildCertificateChain(String alias, KeyPair keyPair)
    throws CAMCryptoException, CryptoWrapperException
    {
        IConfiguration config = Configuration.getInstance();
        Certificate[] certChain = null;

        // A CM or standalone CA signs the request with its own CA key and returns [issued cert, CA
        // cert]; other installs ask the peers.
        if (config.getWeAreCM() || config.isStandaloneCA())
        {
            // Create the certificate request and sign it with our own CA
            byte[] pkcs10data = CryptoWrapper.createCertificateRequest(config.getServerDN(), keyPair.getPublic(), keyPair.getPrivate(), "SHA1", null);
            Certificate cert = CryptoWrapper.generateCertificate(pkcs10data, KeyStoreReader.getCACertificate(), KeyStoreReader.getCAPrivateKey());
            Certificate caCert = KeyStoreReader.getCACertificate();

            certChain = new Certificate[2];
            certChain[0] = cert;
            certChain[1] = caCert;
        }
        else
        {
            // send cert request to C/M
            certChain = createAndRequestCertificateFromCM(alias, keyPair);
        }
        return certChain;
    }

    private static void updateKeystore(String alias, KeyPair keyPair, Certificate[] certChain)
    throws CAMCryptoException
    {
        CAMKeyStore caStore = ksMgr.getCAKeystore(alias);

        try
        {
            caStore.lock();
            caStore.loadKeyStore();
            // The encryption entry is always replaced. Any other alias is rolled over when a
            // private key already exists and set otherwise.
            if (0 == alias.compareToIgnoreCase("encryption"))
            {
                caStore.setCert(alias, certChain, keyPair.getPrivate());
            }
            else
            {
                if (caStore.getPrivateKey(alias) != null)
                {
                    //because this is a re-cert and not the intial certificate install
                    caStore.rolloverCert(alias, certChain, keyPair.getPrivate());
                }
                else
                {
                    /*
                     * This is an initial install and not a rollover of the CA certificates
                     */
                    caStore.setCert(alias, certChain, keyPair.getPrivate());
                }
            }

            caStore.saveKeyStore();
        }
        finally
        {
            caStore.unlock();
        }
    }
    
    /**
     * Create a new CA key pair, have it signed by it's self, then request an encryption cert be signed by it.
     *
     * @param overideCurrentKeyPair If this is false and a CA key pair already exists, an exception will be thrown.
     * It is here so user consent can be requested and obtained.
     * @return the new self signed CA certificate
     * @throws CAMCryptoException
     */
    public static X509Certificate createCAKeyPair(boolean overideCurrentKeyPair) throws CAMCryptoException
    {
        caTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        CAMKeyStore store = ksMgr.getCAKeystore("ca");
        X509Certificate caCert = null;
        try
        {
            // The "ca" store stays locked from load to save, including the request for the
            // encryption certificate, which may contact peers.
            store.lock();
            store.loadKeyStore();

            // Without the override, an existing CA key aborts the call before anything is
            // generated.
            if (!overideCurrentKeyPair && store.getPrivateKey("ca") != null)
            {
                /*
                 * The CA key pair already exists and we were not asked to replace it.
                 */
                throw new KeysAlreadyExistException(MessageSet.getMessage("CAM_CRP_ca_key_pair_already_created"));
            }

            KeyPair caPair = createKeyPair("ca");

            caCert = CryptoWrapper.createSelfSignedCertificate(caPair, CAMCryptoUtilities.reverseDN(config.getCASubjectDN()), null, -1);
            Certificate[] certChain = {caCert};

            /*
             * If the store already has an entry for the alias we need to rollover the key
             * vice replacing it
             */
            if (store.getPrivateKey("ca") != null)
            {
                store.rolloverCert("ca", certChain, caPair.getPrivate());
            }
            else
            {
                /**
                 * we are setting the certificate vice rolling over the private key
                 */
                store.setCert("ca", certChain, caPair.getPrivate());
            }

            // The encryption certificate is issued only after the new CA entry has been set in the
            // store.
            KeyPair encKeyPair = createKeyPair("encryption");
            Certificate[] encCertChain = requestAndSignCertificate(encKeyPair);
            PrivateKey encPrivateKey = encKeyPair.getPrivate();

            // The override flag, not the store contents, decides between rollover and set for the
            // encryption entry.
            if (overideCurrentKeyPair)
            {
                //we replace the key pair, so we roll over the certificate vice replacing it
                store.rolloverCert("encryption", encCertChain, encPrivateKey);
            }
            else
            {
                //we are initializing the keys so we just set it
                store.setCert("encryption", encCertChain, encPrivateKey);
            }

            // Nothing is saved if any step above throws; the lock is still released.
            store.saveKeyStore();
        }
        finally
        {
            store.unlock();
        }

        caTraceLogger.logExit(true);
        return caCert;
    }

    public static Certificate[] requestAndSignCertificate(KeyPair keyPair)
    throws CAMCryptoException, CryptoWrapperException, CaClientException
    {
        IConfiguration config = Configuration.getInstance();
        Certificate cert = null;
        Certificate caCert = null;

        if (config.getWeAreCM() || config.isStandaloneCA())
        {
            // Create the certificate request
            byte[] pkcs10data = CryptoWrapper.createCertificateRequest(config.getServerDN(), keyPair.getPublic(), keyPair.getPrivate(), "SHA1", null);
            cert = CryptoWrapper.generateCertificate(pkcs10data, KeyStoreReader.getCACertificate(), KeyStoreReader.getCAPrivateKey());
            caCert = KeyStoreReader.getCACertificate();
        }
        else
        {
            // Send cert to C/M to get signed
            PriorityUrlList urls = config.getPeers();
            boolean bFoundTarget = false;
            Iterator<URL> urlIt = urls.getIterator();
            CaClient caClient = new CaClient();
            CaClientException firstError = null;
            while (urlIt.hasNext())
            {
                URL url = urlIt.next();
                config.setLastUrlTried(url);

                try
                {
                    XmlCaRequest caRequest = caClient.genCARequest(config.getServerDN(), keyPair.getPublic(), keyPair.getPrivate(), config.getCAPassword());
                    caClient.requestCertificate(caRequest, url, config.getCAPassword());
                }
                catch (CaClientException ca)
                {
                    if (firstError == null)
                    {
                        // The first failure is wrapped with the connection-failed message; later
                        // ones are dropped.
                        CaClientException newException = new CaClientException(ca, MessageSet.getMessage("CAM_CRP_ca_connection_failed"));
                        firstError = newException;
                    }
                    continue;
                }
                urls.updateURLPriority(url);
                bFoundTarget=true;
                break;
            }
            if (!bFoundTarget)
            {
                pkiTraceLogger.logExit("No available URL", firstError);
                throw firstError;
            }

            cert = caClient.getRequestedCert();
            caCert = caClient.getCaCert();
        }

        Certificate[] certChain = { cert, caCert };
        return certChain;
    }

    /**
     * Save the CA's public key and cert into the CAM keystore.
     *
     * @param caCert The CA's public key.
     * @throws CAMCryptoException
     */
    public static void storeCACertificate(Certificate caCert) throws CAMCryptoException
    {
        caTraceLogger.logEnter();

        CAMKeyStore store = ksMgr.getCAKeystore("ca");


        try
        {
            // Locking before loading means the CA certificate is added to the latest file
            // contents, and the unlock runs even on failure.
            store.lock();
            store.loadKeyStore();
            store.setCaCert(caCert);

            store.saveKeyStore();
        }
        finally
        {
            store.unlock();
        }

        caTraceLogger.logExit(true);
    }

    /**
     * Takes a CA public key certificate and saves it in the server's key store.
     *
     * @param thirdPartyCaCerts An array of X509Certificate, CA public key.This can also be a cert chain
     * @param ksLoc The key store location, PKCS12 file.
     * @param password The keystore password
     * @throws CAMCryptoException
     */
    public static void storeThirdPartyCaCert(Certificate[] thirdPartyCaCerts, String ksLoc, String password)
    throws CAMCryptoException
    {
        caTraceLogger.logEnter();
        CAMKeyStore store = null;
        String storeType = JVMEnvironment.getInstance().getPKCS12KeystoreType();

        try
        {
            store = new CAMKeyStore(ksLoc, password, storeType, "BC");
            store.lock();
            store.loadKeyStore();

            // Local CA freshness is invalidated before each certificate is added. When no
            // CaFreshnessHandler can be obtained yet, the certificates are stored without it. An
            // empty array still loads and saves the store.
            for (int i = 0; i<thirdPartyCaCerts.length; i++){
                //Check if we have a CaFreshnessHandler already
                CaFreshnessHandler cafh = null;
                try
                {
                    cafh = CaFreshnessHandler.getInstance();
                } catch (Exception ex) {
                    //it has not been created yet.  Do not worry about it yet.
                }
                //If it has, invalidate the local one.
                if(cafh != null)
                {
                    cafh.invalidateLocalFreshness();
                }
                store.addTrustedCert(thirdPartyCaCerts[i]);
            }

            store.saveKeyStore();
        }
        finally
        {
            store.unlock();
        }
        caTraceLogger.logExit(true);
    }

    /**
     * Saves a third party signed encryption certificate into local C/M keystore
     *
     * @param thirdPartyEncryptionCert The third party signed encryption certificate.
     * @param externalCaCertChain The certificate chain of the third party CA.
     * @param ksLoc The key store location, PKCS12 file.
     * @param password The keystore password
     * @throws CAMCryptoException
     */

    public static void storeThirdPartyCamCryptoCert( Certificate thirdPartyEncryptionCert,
                                                     Certificate[] externalCaCertChain,
                                                     String ksLoc,
                                                     String password )
    throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();
        CAMKeyStore store = null;
        String storeType = JVMEnvironment.getInstance().getPKCS12KeystoreType();

        try
        {
            store = new CAMKeyStore(ksLoc, password, storeType, "BC");
            store.lock();
            store.loadKeyStore();
            // The chain is reordered to end entity first and root last before it is stored as the
            // encryption entry.
            store.setThirdPartyCert("encryption", _orderCertChain(thirdPartyEncryptionCert, externalCaCertChain));
            store.saveKeyStore();
        }
        catch (Exception e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_could_not_store_third_party_enc_cert"));
            pkiTraceLogger.logExit(cce);
            throw cce;
        }
        finally
        {
            store.unlock();
        }
        pkiTraceLogger.logExit(true);
    }

    /**
     * Orders the certificate chian of the third party CA by the certPathBuilder.
     *
     * @param externalEncryptionCert The third party signed encryption cert.
     * @param externalCaCertChain The certificate chain for the third party CA.
     * @return A Certificate array of the full certificate chain with the encryption cert first and the CA root cert
     * last.  Intermediate certs can follow the end entity encryption cert and oreder matters.
     * @throws Exception
     */
    private static Certificate[] _orderCertChain( Certificate externalEncryptionCert,
                                                  Certificate[] externalCaCertChain ) throws Exception {
        caTraceLogger.logEnter();

        List certlist = new ArrayList();

        java.security.cert.CertificateFactory cf = null;
        if (JVMEnvironment.getInstance().isFIPSEnabled())
        {
            String jceProvider = JVMEnvironment.getInstance().getJCEProvider();
            cf = java.security.cert.CertificateFactory.getInstance("X.509",jceProvider); //$NON-NLS-1$
        }
        else
        {
            cf = java.security.cert.CertificateFactory.getInstance("X.509","BC"); //$NON-NLS-1$
        }

        // Each certificate is re-parsed by this factory so that all of them come from one provider
        // before path building.
        ByteArrayInputStream certBais = new ByteArrayInputStream( externalEncryptionCert.getEncoded() );
        X509Certificate bcThirdPartyCert = (X509Certificate)cf.generateCertificate( certBais );
        certlist.add( bcThirdPartyCert );

        Set trustAnchors = new HashSet();
        X509Certificate rootCert = null; //Be sure to add the root cert back in at the end when done

        for( int c=0; c<externalCaCertChain.length; c++ ) {
            byte[] encoded = externalCaCertChain[c].getEncoded();

            // Re-create the certificate with our certificate factory
            ByteArrayInputStream bais = new ByteArrayInputStream( encoded );
            X509Certificate bcCert = (X509Certificate) cf.generateCertificate( bais );
            // Issuer DN equal to subject DN marks a self-signed certificate. It is used as a trust
            // anchor and kept out of the path store; if several are given, only the last is
            // appended at the end.
            if( bcCert.getIssuerDN().equals( bcCert.getSubjectDN() ) ) {
                // self signed certificates are used as trust anchors
                TrustAnchor ta = new TrustAnchor( bcCert, null );
                trustAnchors.add( ta );
                rootCert = bcCert;
            } else {
                certlist.add( bcCert );
            }
        }

        // A chain without any self-signed certificate is refused, since there is no anchor to
        // build to.
        if( trustAnchors.isEmpty() ) {
            CAMCryptoException cce =
            		new CAMCryptoException(MessageSet.getMessage("CAM_CRP_ca_cert_chain_missing_root_cert"));
            caTraceLogger.logExit(cce);
            throw cce;
        }

        CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters( certlist );
        Provider provider = Security.getProvider( "BC" );
        CertStore certstore = CertStore.getInstance( "Collection", ccsp, provider );
        X509CertSelector targetConstraints = new X509CertSelector();
        byte[] subject = bcThirdPartyCert.getSubjectX500Principal().getEncoded();
        // The path is built to a certificate whose subject equals the encryption certificate's
        // subject.
        targetConstraints.setSubject( subject );
        PKIXBuilderParameters params = new PKIXBuilderParameters( trustAnchors, targetConstraints );
        params.addCertStore( certstore );
        // Revocation is not checked while building.
        params.setRevocationEnabled( false );

        CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX","BC");
        PKIXCertPathBuilderResult result;
        try {
            result = (PKIXCertPathBuilderResult)cpb.build(params);
        } catch (CertPathBuilderException cpbe){
        	CAMCryptoException cce = new CAMCryptoException(cpbe, MessageSet.getMessage("CAM_CRP_could_not_build_cert_chain"));
        	caTraceLogger.logExit(cce);
        	throw cce;
        }
        CertPath certPath = result.getCertPath();

        List builtlist = certPath.getCertificates();
        // The built path excludes the anchor, so one slot is added for the root. Given leaf,
        // intermediate and root, the builder yields [leaf, intermediate] and this returns [leaf,
        // intermediate, root].
        Certificate[] chain = new Certificate[builtlist.size()+1];
        builtlist.toArray( chain );
        chain[ chain.length-1 ] = rootCert; //add the CA root cert back in

        caTraceLogger.logExit(true);
        return chain;
    }

    /**
     * Creates a self signed encryption certificate and a PKCS10 certificate request
     * that can be used to request a certificate from a third party.
     *
     * @param dn The DN to use in the PKCS10 certificate request.
     * @param ksLoc The key store location to use. Must be PKCS12 format. The new certs will be
     * stored here.
     * @param password The password used with the keystore.
     * @param algorithm The PK algorithm to use when generating the new key pair.  Use "RSA".
     * @param sanExtAttrs The list of SAN extension attributes to be added to new certificate request. Optional
     * attribute, it is set to null for non-ssl third party CA certificates.
     * @return A PEM encoded PKCS10 certificate request
     * @throws CAMCryptoException
     */
    public static String createNewCamCryptoKeyPairAndGenerateCSR(
        String dn,
        String ksLoc,
        String password,
        String algorithm,
        SANExtAttributes sanExtAttrs)
    throws CAMCryptoException
    {
        pkiTraceLogger.logEnter();
        CAMKeyStore store = null;

        try
        {
            String storeType = JVMEnvironment.getInstance().getPKCS12KeystoreType();
            // The store is locked for the whole call and unlocked in finally.
            store = new CAMKeyStore(ksLoc, password, storeType,"BC");
            store.lock();
            store.loadKeyStore();

            KeyPairGenerator keyGen;
            if (JVMEnvironment.getInstance().isFIPSEnabled())
            {
                String jceProvider = JVMEnvironment.getInstance().getJCEProvider();
                keyGen = KeyPairGenerator.getInstance(algorithm,jceProvider);
            }
            else
            {
                keyGen = KeyPairGenerator.getInstance(algorithm);
            }

            // Key length comes from the native side: the FIPS length in FIPS mode, the RSA length
            // otherwise.
            int keyLength = 0;
            if (JVMEnvironment.getInstance().isFIPSEnabled())
            {
                keyLength = JNISystemProperties.getFIPSKeyLength();
            }
            else
            {
                keyLength = JNISystemProperties.getRSAKeyLength();
            }

            keyGen.initialize(keyLength);
            KeyPair encryptionPair = keyGen.generateKeyPair();

            // Create a self signed certificate for the "encryption" key
            // until the request has been signed.
            String shaAlg = null;
            // The same digest name signs both the placeholder certificate and the CSR.
            if (JVMEnvironment.getInstance().isFIPSEnabled())
            {
                shaAlg = "SHA256";
            }
            else
            {
                shaAlg = "SHA1";
            }

            // A self-signed placeholder holds the new key until the third-party certificate
            // arrives.
            X509Certificate selfSignedCert = CryptoWrapper.createSelfSignedCertificate(encryptionPair, CAMCryptoUtilities.reverseDN(dn), shaAlg, 
            		30L);
            Certificate[] certChain = { selfSignedCert };

            boolean weShouldRollover = true;

            /*
             * If there is no certificate yet or it is self signed, the encryption
             * key is just replaced.
             */

            X509Certificate oldCert = (X509Certificate) store.getCertificate("encryption");

            // Only a CA-issued certificate is rolled over; a missing or self-signed one is simply
            // replaced.
            if( oldCert == null || oldCert.getIssuerDN().equals( oldCert.getSubjectDN() ) ) {
                weShouldRollover = false;
            }

            if (weShouldRollover)
            {
                store.rolloverCert("encryption", certChain, encryptionPair.getPrivate());
            }
            else
            {
                store.setCert("encryption", certChain, encryptionPair.getPrivate());
            }

            // Need to save the store now and then create the CSR
            // From here down we will choose to make no changes to the keyStore
            store.saveKeyStore();
            // Create the PKCS10 request
            byte[] pkcs10data = CryptoWrapper.createCertificateRequest(dn, encryptionPair.getPublic(), encryptionPair.getPrivate(), shaAlg, sanExtAttrs);
            // PEM-encoded with the NEW CERTIFICATE REQUEST label.
            byte[] pemCSR = PemGenerator.encode(pkcs10data, "NEW CERTIFICATE REQUEST"); //$NON-NLS-1$

            pkiTraceLogger.logExit(true);
            return new String(pemCSR);
        }
        catch (NoSuchAlgorithmException e)
        {
            CAMCryptoException cce = new CAMCryptoException(e, MessageSet.getMessage("CAM_CRP_could_not_create_enc_key_pair"));
            pkiTraceLogger.logExit(cce);
            throw cce;
        }
        catch (NoSuchProviderException nspe)
        {
        	throw new CAMCryptoException(nspe, MessageSet.getMessage("CAM_CRP_could_not_create_enc_key_pair"));
        }
        finally
        {
            store.unlock();
        }
    }

    public static void chtagKeyStoreBinaryOnzOS(File fileObj)  throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // Only on z/OS: chtag -b tags the file as binary so its bytes are not treated as text.
        if (System.getProperty("os.name").equals("z/OS"))
        {
            try
            {
                // Pass the path as a single argument so paths with spaces stay intact
                Process p = Runtime.getRuntime().exec(new String[] { "chtag", "-b", fileObj.getAbsolutePath() });
                // Reading stderr to its end waits until the command closes it.
                BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String errStr = null;
                // Any output on stderr counts as failure. The collected messages are rethrown,
                // wrapped in a generic tagging exception.
                while ( (errStr = stderr.readLine()) != null) {
                  sb.append("Norbevia could not tag keystore "+fileObj.getAbsolutePath()+ "due to error "+errStr);
                  sb.append("Either the files are missing or insufficient ownership/permissions on the files/folders.");
                }
                if(sb.length()!=0) {
                    throw new Exception(sb.toString());
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                throw new Exception("Norbevia has encountered an exception while tagging files."+
                                "  A runtime error related to reading in the file or executing the tag command.",e);
            }
        }
    }

    /**
     * Generate the XML request document to get the common symmetric key.
     * This version includes a signature over the data, hence the SAOP-ENV.
     *
     * @param hostIP the IP address of the local host
     * @param rawEncCert the encoded encryption certificate
     * @param digest the digest of an old CSK to request, or null
     * @return the SOAP request
     * @throws CAMCryptoException
     */
    private static String createV1Request(
        byte[] hostIP,
        byte[] rawEncCert,
        byte[] digest)
    throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();
        // Get the signature key and cert
        PrivateKey signPrivateKey = KeyStoreReader.getSigningPrivateKey();
        Certificate[] signCertChain = KeyStoreReader.getSigningCertificateChain();

        // PKCS7SignedData uses X509Certs, so we get the certs from the keystore and
        // convert them back into X509 certs again.
        X509Certificate[] x509SignCertChain = new X509Certificate[signCertChain.length];
        // System.arraycopy throws ArrayStoreException if any certificate in the chain is not an
        // X509Certificate.
        System.arraycopy(signCertChain, 0, x509SignCertChain, 0, signCertChain.length);

        byte[] contentData;
        int sFlag;
        // Without a digest the content is [len(IP)][IP][cert]. With an IPv4 address and a 900-byte
        // certificate that is 1+4+900 = 905 bytes.
        if (digest == null)
        {
            // message format - concatenate sizeofIP, IP, cert_enc
            contentData = new byte[1 + hostIP.length + rawEncCert.length];
            contentData[0] = (byte) hostIP.length;
            System.arraycopy(hostIP, 0, contentData, 1, hostIP.length);
            System.arraycopy(rawEncCert, 0, contentData, hostIP.length + 1, rawEncCert.length);
            sFlag = PKCS1_WITH_IPADDR;
        }
        else
        {
            // message format - concatenate sizeofIP, IP, sizeofDigest, digest,
            // cert_enc
            contentData = new byte[1 + hostIP.length + 1 + digest.length + rawEncCert.length];
            // With a digest the content is [len(IP)][IP][len(digest)][digest][cert]; a 20-byte
            // digest makes the example 1+4+1+20+900 = 926 bytes. Each length is one byte, so IP
            // and digest must stay within 255 bytes.
            contentData[0] = (byte) hostIP.length;
            System.arraycopy(hostIP, 0, contentData, 1, hostIP.length);
            contentData[hostIP.length + 1] = (byte) digest.length;
            System.arraycopy(digest, 0, contentData, hostIP.length + 2, digest.length);
            System.arraycopy(rawEncCert, 0, contentData, hostIP.length + digest.length + 2, rawEncCert.length);
            sFlag = PKCS1_WITH_IPADDR_DIGEST;
        }

        // The signature is the only protection for data messed with in
        // transit.
        byte[] signedContentData = PKCS7SignedData.sign(contentData,
                signPrivateKey,
                x509SignCertChain,
                config.getDigestAlgorithm());

        // request format:
        // byte 0 - requestType
        // bytes 1..n - signedDataContents
        byte[] signedRequest = new byte[1 + signedContentData.length];
        // Request type byte 4 or 5 precedes the PKCS7 blob and tells the receiver which layout the
        // signed content uses.
        signedRequest[0] = (byte) sFlag;
        System.arraycopy(signedContentData, 0, signedRequest, 1, signedContentData.length);

        String b64CSKReqBytes = new String(CryptoWrapper.encodeBase64(signedRequest));

        StringBuffer sbInitialRequest = new StringBuffer();
        sbInitialRequest.append(CSK_REQ_HEAD)
            .append(b64CSKReqBytes)
            .append(CSK_REQ_TAIL);

        String strXMLRequest = sbInitialRequest.toString();

        if (strXMLRequest == null || strXMLRequest.length() == 0)
        {
            cskTraceLogger.logExit();
        }
        else
        {
            cskTraceLogger.logExit(true);
        }
        return strXMLRequest;
    }


    /**
     * Generate the XML request document to get the common symmetric key.
     * This version includes a signature over the data, hence the SAOP-ENV.
     * Uses the EncodedCSKRequest class to build the request content.
     *
     * @param locale the locale of the local server
     * @param hostIP the IP address of the local host
     * @param rawEncCert the encoded encryption certificate
     * @param digest the digest of an old CSK to request, or null
     * @return the SOAP request
     * @throws CAMCryptoException
     */
    private static String createCSKRequestSoapXML(
            byte[] locale,
            byte[] hostIP,
            byte[] rawEncCert,
            byte[] digest)
    throws CAMCryptoException
    {
        cskTraceLogger.logEnter();
        IConfiguration config = Configuration.getInstance();

        // Get the signature key and cert
        PrivateKey signPrivateKey = KeyStoreReader.getSigningPrivateKey();
        Certificate[] signCertChain = KeyStoreReader.getSigningCertificateChain();

        // PKCS7SignedData uses X509Certs, so we get the certs from the keystore and
        // convert them back into X509 certs again.
        X509Certificate[] x509SignCertChain = new X509Certificate[signCertChain.length];
        // System.arraycopy throws ArrayStoreException if any certificate in the chain is not an
        // X509Certificate.
        System.arraycopy(signCertChain, 0, x509SignCertChain, 0, signCertChain.length);

        // encode the locale, IP, encryption certificate and digest
        EncodedCSKRequest encodedCSKRequest = new EncodedCSKRequest(locale, hostIP, rawEncCert, digest);
        byte[] contentData = encodedCSKRequest.genCSKRequest();

        // The signature is the only protection for data messed with in
        // transit.
        byte[] signedContentData = PKCS7SignedData.sign(contentData,
                signPrivateKey,
                x509SignCertChain,
                config.getDigestAlgorithm());

        // Unlike createV1Request, no request type byte is prefixed; the signed blob is encoded
        // directly.
        String b64CSKReqBytes = new String(CryptoWrapper.encodeBase64(signedContentData));

        String soapCSKRequest = new StringBuffer()
                .append(CSK_REQ_HEAD)
                .append(b64CSKReqBytes)
                .append(CSK_REQ_TAIL)
                .toString();

        if (soapCSKRequest == null || soapCSKRequest.length() == 0)
        {
            cskTraceLogger.logExit();
        }
        else
        {
            cskTraceLogger.logExit(true);
        }

        return soapCSKRequest;
    }

    /**
     * Per process: set once the CM store key format upgrade in syncCSKKeystoreWithCM has run, and
     * accessed only under csklock.
     */
    private static boolean keyFormatUpgradeCompleted = false;

    /**
     * Request type bytes for createV1Request: 4 for IP plus certificate, 5 when a CSK digest is
     * included.
     */
    private static final byte PKCS1_WITH_IPADDR = 4;
    private static final byte PKCS1_WITH_IPADDR_DIGEST = 5;
}
