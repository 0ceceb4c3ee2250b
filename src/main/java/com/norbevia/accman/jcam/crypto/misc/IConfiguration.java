package com.norbevia.accman.jcam.crypto.misc;

import java.net.URL;

/**
 * The settings of the crypto layer that the key management reads.
 */
public interface IConfiguration
{
    /** @return true when this install is a Content Manager */
    boolean getWeAreCM();

    /** @return true when this install is a standalone CA */
    boolean isStandaloneCA();

    /** @return true when a third-party CA issues the certificates */
    boolean getUsingThirdPartyCA();

    /** @return the peer C/M servers, in priority order */
    PriorityUrlList getPeers();

    /** @return the first peer, or null when none is set */
    URL getPeer();

    /** @param url the peer last tried for a certificate */
    void setLastUrlTried(URL url);

    /** @return the alias of the active CSK */
    String getCSKAlias();

    /** @return the CSK store location; the store is written to this path plus ".bks" */
    String getCSKLocation();

    /** @return the path of the C copy of the CSKs */
    String getCSKLocationForCPP();

    /** @return the password of the CSK store and its keys */
    String getCSKPassword();

    /** @return the CSK algorithm */
    String getCSKAlgorithm();

    /** @return the CSK size in bits */
    int getCSKSize();

    /** @return true when the CSK store is written to disk */
    boolean getCacheCSKLocally();

    /** @return the CAM keystore location */
    String getCAMKeystoreLocation();

    /** @return the password of the CAM keystore and its keys */
    String getCAKeyPassword();

    /** @return the CAM keystore type */
    String getCAFormat();

    /** @return the JCA provider of the CAM keystore */
    String getAsymmKeystoreProviderName();

    /** @return the CA password shared with the peers' CA */
    String getCAPassword();

    /** @return the CA subject DN */
    String getCASubjectDN();

    /** @return the server DN of this install's certificates */
    String getServerDN();

    /** @return the CA key pair algorithm */
    String getCAKeyPairAlgorithm();

    /** @return the CA key size in bits */
    int getCAKeyPairSize();

    /** @return the encryption key pair algorithm */
    String getEncryptionKeyPairAlgorithm();

    /** @return the encryption key size in bits */
    int getEncryptionKeyPairSize();

    /** @return the digest of request signatures, such as SHA256 */
    String getDigestAlgorithm();
}
