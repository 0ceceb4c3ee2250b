package com.norbevia.accman.stubs;

import com.norbevia.accman.autoca.XmlCaRequest;
import com.norbevia.accman.jcam.crypto.misc.CAMCryptoUtilities;
import com.norbevia.accman.jcam.crypto.misc.CryptoWrapper;
import com.norbevia.accman.jcam.crypto.misc.EncodedCSK;
import com.norbevia.accman.jcam.crypto.misc.JVMEnvironment;
import com.norbevia.accman.jcam.crypto.misc.KeyStoreWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * STAND-IN, not part of the library: one peer C/M server, for the tests, the example and tries,
 * since no real peer can be had here. It listens on the loopback address, holds a CA (its key,
 * certificate and CA password) and CSKs in memory, and answers the two requests the library
 * sends a peer: the signed CSK query of KeyStoreWriter, and the certificate request of CaClient.
 */
public class PeerCMStandIn
{
    private final HttpServer server;
    private final String caPassword;
    private final KeyPair caKeyPair;
    private final X509Certificate caCert;
    private final List<EncodedCSK> csks = new ArrayList<EncodedCSK>();

    /**
     * Makes a fresh CA and CSK and starts listening.
     *
     * @param port the port, 0 for a free one
     * @param caPassword the CA password that certificate requests are checked with
     * @throws Exception when the CA, the CSK or the server can't be made
     */
    public PeerCMStandIn(int port, String caPassword) throws Exception
    {
        JVMEnvironment.getInstance();
        this.caPassword = caPassword;
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        caKeyPair = keyGen.generateKeyPair();
        caCert = CryptoWrapper.createSelfSignedCertificate(caKeyPair, "O=Peer,CN=Peer CA", null, -1);
        addCSK(new Date());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Makes another CSK; the one with the latest creation date is the one sent by default.
     *
     * @param created its creation date
     * @return the new CSK
     * @throws Exception when no key can be made
     */
    public synchronized SecretKey addCSK(Date created) throws Exception
    {
        KeyGenerator keyGen = KeyGenerator.getInstance("DESede");
        keyGen.init(168);
        SecretKey csk = keyGen.generateKey();
        csks.add(new EncodedCSK(created, csk));
        return csk;
    }

    /**
     * @return the port it listens on
     */
    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * Stops listening.
     */
    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        try
        {
            reply = body.startsWith("<caRequest") ? issueCertificate(body) : answerCSKQuery(body);
        }
        catch (Exception e)
        {
            status = 403;
            reply = e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Issues a certificate for a request whose MAC checks out with the CA password.
     */
    private String issueCertificate(String body) throws Exception
    {
        XmlCaRequest request = XmlCaRequest.parse(body);
        if (!MessageDigest.isEqual(request.getMac(), XmlCaRequest.mac(caPassword, request.getPKCS10())))
        {
            throw new SecurityException("The request does not check out with the CA password.");
        }
        byte[] cert = CryptoWrapper.generateCertificate(request.getPKCS10(), caCert, caKeyPair.getPrivate()).getEncoded();
        byte[] ca = caCert.getEncoded();
        return "<caResponse><certificate>" + base64(cert) + "</certificate><caCertificate>" + base64(ca)
            + "</caCertificate><mac>" + base64(XmlCaRequest.mac(caPassword, cert, ca)) + "</mac></caResponse>";
    }

    /**
     * Answers a CSK query: [2][1][the EncodedCSK encrypted to the request's certificate], or
     * [2][9][reason] when the request is refused.
     */
    private String answerCSKQuery(String body) throws Exception
    {
        if (!body.startsWith(KeyStoreWriter.CSK_REQ_HEAD) || !body.endsWith(KeyStoreWriter.CSK_REQ_TAIL))
        {
            throw new IllegalArgumentException("Not a CSK query.");
        }
        String trustedValue = body.substring(KeyStoreWriter.CSK_REQ_HEAD.length(), body.length() - KeyStoreWriter.CSK_REQ_TAIL.length());
        byte[] response;
        try
        {
            response = encryptCSK(trustedValue.getBytes(StandardCharsets.US_ASCII));
        }
        catch (SecurityException e)
        {
            byte[] reason = e.getMessage().getBytes(StandardCharsets.UTF_8);
            response = new byte[2 + reason.length];
            response[1] = 9;
            System.arraycopy(reason, 0, response, 2, reason.length);
        }
        response[0] = 2;
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + "<cm:queryResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"><queryResult><item>"
            + "<commonSymmetricKey><value>" + base64(base64(response).getBytes(StandardCharsets.US_ASCII))
            + "</value></commonSymmetricKey></item></queryResult></cm:queryResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Checks the signature and the signer's issuer, reads the EncodedCSKRequest
     * ([2][len][locale][len][IP][len, 0 when none][digest][certificate]) and encrypts the CSK asked
     * for. Refusals are SecurityExceptions.
     */
    private synchronized byte[] encryptCSK(byte[] b64Request) throws Exception
    {
        CMSSignedData signed = new CMSSignedData(CryptoWrapper.decodeBase64(b64Request));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder signerHolder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        X509Certificate signerCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(signerHolder);
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signerCert)))
        {
            throw new SecurityException("The request's signature does not verify.");
        }
        try
        {
            signerCert.verify(caCert.getPublicKey());
        }
        catch (Exception e)
        {
            throw new SecurityException("The request's signer was not issued by this C/M's CA.");
        }

        byte[] content = (byte[]) signed.getSignedContent().getContent();
        int at = 1;
        at += 1 + (content[at] & 0xff);
        at += 1 + (content[at] & 0xff);
        byte[] digest = Arrays.copyOfRange(content, at + 1, at + 1 + (content[at] & 0xff));
        at += 1 + digest.length;
        X509Certificate requestCert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(content, at, content.length - at));

        EncodedCSK chosen = null;
        for (EncodedCSK csk : csks)
        {
            if (digest.length == 0 ? chosen == null || csk.getCreationDate().after(chosen.getCreationDate())
                : Arrays.equals(digest, CAMCryptoUtilities.digestCSK(csk.getKey())))
            {
                chosen = csk;
            }
        }
        if (chosen == null)
        {
            throw new SecurityException("This C/M holds no CSK with the requested digest.");
        }

        Cipher cipher = Cipher.getInstance("RSA", JVMEnvironment.getInstance().getJCEProvider());
        cipher.init(Cipher.ENCRYPT_MODE, requestCert.getPublicKey());
        byte[] encrypted = cipher.doFinal(chosen.getEncoded());
        byte[] response = new byte[2 + encrypted.length];
        response[1] = 1;
        System.arraycopy(encrypted, 0, response, 2, encrypted.length);
        return response;
    }

    private static String base64(byte[] data)
    {
        return new String(CryptoWrapper.encodeBase64(data), StandardCharsets.US_ASCII);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Starts a stand-in and prints where it listens and the digest of its CSK.
     *
     * @param args the port and the CA password
     * @throws Exception when it can't start
     */
    public static void main(String[] args) throws Exception
    {
        PeerCMStandIn peer = new PeerCMStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Peer C/M stand-in listening on http://localhost:" + peer.getPort() + "/");
        System.out.println("CSK digest: " + new String(CryptoWrapper.encodeBase64(CAMCryptoUtilities.digestCSK(peer.csks.get(0).getKey())), StandardCharsets.US_ASCII).toLowerCase());
    }
}
