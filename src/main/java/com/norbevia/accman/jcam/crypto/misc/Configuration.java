package com.norbevia.accman.jcam.crypto.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The settings of the crypto layer: the bundled jcam.properties, where a Java system property of
 * the same name overrides a value. Values are read at each call.
 */
public class Configuration implements IConfiguration
{
    private static Configuration instance;

    private final Properties defaults = new Properties();
    private PriorityUrlList peers;
    private String peersSetting;
    private URL lastUrlTried;

    private Configuration()
    {
        try (InputStream in = Configuration.class.getResourceAsStream("/jcam.properties"))
        {
            defaults.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("jcam.properties could not be read", e);
        }
    }

    /**
     * @return the one configuration of this process
     */
    public static synchronized Configuration getInstance()
    {
        if (instance == null)
        {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * @param name the setting without its "jcam." prefix
     * @return the system property jcam.name when set, else the bundled value
     */
    public String getSetting(String name)
    {
        return System.getProperty("jcam." + name, defaults.getProperty("jcam." + name));
    }

    private boolean getFlag(String name)
    {
        return Boolean.parseBoolean(getSetting(name).trim());
    }

    private int getNumber(String name)
    {
        return Integer.parseInt(getSetting(name).trim());
    }

    public boolean getWeAreCM()
    {
        return getFlag("weAreCM");
    }

    public boolean isStandaloneCA()
    {
        return getFlag("standaloneCA");
    }

    public boolean getUsingThirdPartyCA()
    {
        return getFlag("usingThirdPartyCA");
    }

    /**
     * The list is kept, with its priority order, while the jcam.peers setting is unchanged.
     */
    public synchronized PriorityUrlList getPeers()
    {
        String setting = getSetting("peers");
        if (peers == null || !setting.equals(peersSetting))
        {
            peers = new PriorityUrlList(setting);
            peersSetting = setting;
        }
        return peers;
    }

    public URL getPeer()
    {
        java.util.Iterator<URL> it = getPeers().getIterator();
        return it.hasNext() ? it.next() : null;
    }

    public synchronized void setLastUrlTried(URL url)
    {
        lastUrlTried = url;
    }

    public String getCSKAlias()
    {
        return getSetting("cskAlias");
    }

    public String getCSKLocation()
    {
        return getSetting("cskLocation");
    }

    public String getCSKLocationForCPP()
    {
        return getSetting("cskLocationForCPP");
    }

    public String getCSKPassword()
    {
        return getSetting("cskPassword");
    }

    public String getCSKAlgorithm()
    {
        return getSetting("cskAlgorithm");
    }

    public int getCSKSize()
    {
        return getNumber("cskSize");
    }

    /**
     * @return the days a CSK stays active on a CM before updateCSK renews it
     */
    public int getCSKLifetimeDays()
    {
        return getNumber("cskLifetimeDays");
    }

    public boolean getCacheCSKLocally()
    {
        return getFlag("cacheCSKLocally");
    }

    public String getCAMKeystoreLocation()
    {
        return getSetting("camKeystoreLocation");
    }

    public String getCAKeyPassword()
    {
        return getSetting("caKeyPassword");
    }

    public String getCAFormat()
    {
        return getSetting("caFormat");
    }

    public String getAsymmKeystoreProviderName()
    {
        return getSetting("asymmKeystoreProviderName");
    }

    public String getCAPassword()
    {
        return getSetting("caPassword");
    }

    public String getCASubjectDN()
    {
        return getSetting("caSubjectDN");
    }

    public String getServerDN()
    {
        return getSetting("serverDN");
    }

    public String getCAKeyPairAlgorithm()
    {
        return getSetting("caKeyPairAlgorithm");
    }

    public int getCAKeyPairSize()
    {
        return getNumber("caKeyPairSize");
    }

    public String getEncryptionKeyPairAlgorithm()
    {
        return getSetting("encryptionKeyPairAlgorithm");
    }

    public int getEncryptionKeyPairSize()
    {
        return getNumber("encryptionKeyPairSize");
    }

    public String getDigestAlgorithm()
    {
        return getSetting("digestAlgorithm");
    }

    /**
     * @return the JDBC URL of the CM content store
     */
    public String getCMStoreURL()
    {
        return getSetting("cmStoreURL");
    }

    /**
     * @return the user of the CM content store
     */
    public String getCMStoreUser()
    {
        return getSetting("cmStoreUser");
    }

    /**
     * @return the password of the CM content store
     */
    public String getCMStorePassword()
    {
        return getSetting("cmStorePassword");
    }

    /**
     * @return true when the crypto layer runs in FIPS mode
     */
    public boolean getFIPSEnabled()
    {
        return getFlag("fipsEnabled");
    }
}
