/*
 * Runs an install that is not a CM against three local HTTP peers. peer holds two extra CSKs, one
 * dated ahead and one at the epoch. otherCAPeer has a CA of its own. badPeer replies with whatever
 * status and body badReply() last set. Class setup points jcam.peers at peer and gets the
 * encryption certificate from it. askThePeer points there again before each test, so a test that
 * moves the setting does not affect the next. The tests cover fetching the latest or a given CSK,
 * falling through the peers list, and refusing malformed replies.
 */
package com.norbevia.accman.jcam.crypto.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMCryptoServerException;
import com.norbevia.accman.res.MessageSet;
import com.norbevia.accman.stubs.PeerCMStandIn;
import com.sun.net.httpserver.HttpServer;

/**
 * An install that is not a CM: its certificate and CSKs come from peers (the stubs/ stand-in,
 * another stand-in with another CA, and a peer that answers as a test sets it).
 */
public class PeerTest extends InstallTest
{
    private static PeerCMStandIn peer;
    private static PeerCMStandIn otherCAPeer;
    private static HttpServer badPeer;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private static volatile int badStatus;
    private static volatile String badReply;
    private static SecretKey latest;
    private static SecretKey old;

    @BeforeClass
    public static void startPeersAndGetACertificate() throws Exception
    {
        peer = new PeerCMStandIn(0, "caSecret");
        // Dated one second ahead, this CSK outdates the one the peer made at construction (dated
        // now) and the epoch-dated one. So it is the one sent when no digest is asked for.
        latest = peer.addCSK(new Date(System.currentTimeMillis() + 1000));
        old = peer.addCSK(new Date(0));
        // Same CA password but a freshly generated CA key pair, so this peer's CA did not issue
        // this install's certificate.
        otherCAPeer = new PeerCMStandIn(0, "caSecret");
        // Port 0 on the loopback address picks a free port. The handler reads badStatus and
        // badReply anew on each request.
        badPeer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badPeer.createContext("/", exchange ->
        {
            byte[] reply = badReply.getBytes(StandardCharsets.UTF_8);
            // The declared length is that of the UTF-8 bytes, not of the string.
            exchange.sendResponseHeaders(badStatus, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        badPeer.start();
        set("weAreCM", "false");
        set("caPassword", "caSecret");
        set("peers", url(peer.getPort()));
        // With weAreCM false and caPassword set, the encryption certificate is obtained from the
        // peer named in jcam.peers.
        KeyStoreWriter.updateEncryptionKeyPair();
    }

    @AfterClass
    public static void stopPeers()
    {
        peer.stop();
        otherCAPeer.stop();
        badPeer.stop(0);
    }

    @Before
    public void askThePeer()
    {
        set("peers", url(peer.getPort()));
    }

    private static String url(int port)
    {
        return "http://localhost:" + port + "/p2pd/servlet";
    }

    private static void badReply(int status, String body)
    {
        badStatus = status;
        // The peers setting is switched too, so the next request goes to badPeer alone.
        badReply = body;
        set("peers", url(badPeer.getAddress().getPort()));
    }

    private static String value(String... values)
    {
        StringBuilder items = new StringBuilder();
        for (String value : values)
        {
            // Each value becomes one item, so value() with no arguments yields an empty
            // queryResult.
            items.append("<item><commonSymmetricKey><value>").append(value).append("</value></commonSymmetricKey></item>");
        }
        return "<e:Envelope xmlns:e=\"urn:e\"><e:Body><queryResponse><queryResult>" + items
            + "</queryResult></queryResponse></e:Body></e:Envelope>";
    }

    private static String wrap(byte[] raw)
    {
        // Base64 is applied twice, the same wrapping the peer gives the commonSymmetricKey value.
        return new String(CryptoWrapper.encodeBase64(CryptoWrapper.encodeBase64(raw)), StandardCharsets.US_ASCII);
    }

    @Test
    public void updateEncryptionKeyPairIsCertifiedByThePeersCAWhoseCertificateIsStored() throws Exception
    {
        CAMKeyStore store = KeyStoreManager.getInstance().getCAKeystore("encryption");
        X509Certificate ca = (X509Certificate) store.getCertificate("ca");
        // The CA certificate kept in the encryption keystore is the peer's, with the subject it
        // was created under.
        assertEquals(new X500Principal("CN=Peer CA,O=Peer"), ca.getSubjectX500Principal());
        ((X509Certificate) store.getCertificate("encryption")).verify(ca.getPublicKey());
    }

    @Test
    public void createCSKFetchesThePeersLatestCSK() throws Exception
    {
        KeyStoreWriter.createCSK();
        assertEquals(latest, activeCSK());
    }

    @Test
    public void updateCSKRefetches() throws Exception
    {
        // Two seconds ahead beats the setup's one second, so this CSK becomes the peer's latest.
        // latest is reassigned so later tests expect it.
        latest = peer.addCSK(new Date(System.currentTimeMillis() + 2000));
        KeyStoreWriter.updateCSK();
        assertEquals(latest, activeCSK());
    }

    @Test
    public void updateCSKWithNoPeerToAnswerKeepsTheActiveCSK() throws Exception
    {
        KeyStoreWriter.createCSK();
        set("peers", "");
        try
        {
            KeyStoreWriter.updateCSK();
            fail();
        }
        catch (CAMCryptoException e)
        {
            assertEquals(MessageSet.getMessage("CAM_CRP_req_csk_no_peer_answer"), e.getMessage());
        }
        assertEquals(latest, activeCSK());
    }

    @Test
    public void anOldCSKIsFetchedByItsDigestAndAnUnknownDigestIsRefused() throws Exception
    {
        KeyStoreWriter.createCSK();
        // Fetching by digest returns the old key and stores it under its digest alias without
        // replacing the active CSK.
        assertEquals(old, KeyStoreWriter.requestAndStoreRemoteCSK(CAMCryptoUtilities.digestCSK(old)));
        assertEquals(old, csk(digestAlias(old)));
        assertEquals(latest, activeCSK());
        try
        {
            // The peer holds no CSK with this digest. Its refusal text reaches the caller in the
            // exception message.
            KeyStoreWriter.requestAndStoreRemoteCSK(new byte[20]);
            fail();
        }
        catch (CAMCryptoServerException e)
        {
            assertTrue(e.getMessage().contains("no CSK with the requested digest"));
        }
    }

    @Test
    public void unreachableAndFailingPeersAreSkippedAndTheOneThatAnsweredGoesFirst() throws Exception
    {
        badReply(500, "down");
        set("peers", "http://localhost:1/p2pd," + url(badPeer.getAddress().getPort()) + "," + url(peer.getPort()));
        KeyStoreWriter.createCSK();
        assertEquals(latest, activeCSK());
        assertEquals(new URL(url(peer.getPort())), Configuration.getInstance().getPeer());
    }

    @Test
    public void aPeerWhoseCADidNotIssueTheSignerRefusesAndEndsTheLoop() throws Exception
    {
        set("peers", url(otherCAPeer.getPort()) + "," + url(peer.getPort()));
        try
        {
            KeyStoreWriter.createCSK();
            fail();
        }
        catch (CAMCryptoServerException e)
        {
            assertEquals(new URL(url(otherCAPeer.getPort())), Configuration.getInstance().getPeer());
        }
    }

    @Test
    public void repliesWithoutOneValueOrOfAnotherVersionAreErrors() throws Exception
    {
        String parseError = MessageSet.getMessage("CAM_CRP_remote_csk_req_parse_error");
        // A reply with no value and one with two values both fail to parse; the parse error
        // arrives as the cause.
        for (String reply : new String[] { value(), value("AA==", "AA==") })
        {
            badReply(200, reply);
            try
            {
                KeyStoreWriter.sendRequestDecryptResponseGetCSK(Configuration.getInstance().getPeers(), "query");
                fail();
            }
            catch (CAMCryptoException e)
            {
                assertEquals(parseError, e.getCause().getMessage());
            }
        }
        try
        {
            // The peer's replies begin with byte 2, so a message starting with 3 must be refused
            // as an invalid version.
            KeyStoreWriter.decryptReqponseGetCSK(wrap(new byte[] { 3, 1, 0 }).getBytes(StandardCharsets.US_ASCII));
            fail();
        }
        catch (CAMCryptoException e)
        {
            assertEquals(MessageSet.getMessage("CAM_CRP_csk_invalid_msg_version"), e.getMessage());
        }
    }
}
