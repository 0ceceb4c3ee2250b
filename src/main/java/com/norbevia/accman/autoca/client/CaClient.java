package com.norbevia.accman.autoca.client;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import com.norbevia.accman.autoca.XmlCaRequest;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.misc.CryptoWrapper;
import com.norbevia.accman.jcam.crypto.misc.HttpClientInitializer;
import com.norbevia.accman.res.MessageSet;

/**
 * Asks a peer C/M server's CA for a certificate. The peer answers with
 * &lt;caResponse&gt;&lt;certificate/&gt;&lt;caCertificate/&gt;&lt;mac/&gt;&lt;/caResponse&gt;, each Base64, the MAC
 * over both certificates keyed by the CA password.
 */
public class CaClient
{
    private Certificate requestedCert;
    private Certificate caCert;

    /**
     * @param dn the subject DN of the certificate
     * @param pub the public key to certify
     * @param priv its private key, which signs the PKCS#10 request
     * @param caPassword the CA password shared with the peer
     * @return the request
     * @throws CaClientException when the request cannot be made
     */
    public XmlCaRequest genCARequest(String dn, PublicKey pub, PrivateKey priv, String caPassword)
    throws CaClientException
    {
        try
        {
            byte[] pkcs10 = CryptoWrapper.createCertificateRequest(dn, pub, priv, "SHA256", null);
            return new XmlCaRequest(pkcs10, XmlCaRequest.mac(caPassword, pkcs10));
        }
        catch (CaClientException e)
        {
            throw e;
        }
        catch (CAMCryptoException e)
        {
            throw new CaClientException(e, MessageSet.getMessage("CAM_CRP_ca_request_parse_error"));
        }
    }

    /**
     * Sends the request to a peer and keeps the certificates of its reply.
     *
     * @param request the request
     * @param url the peer
     * @param caPassword the CA password that the reply's MAC is checked with
     * @throws CaClientException when the peer can't be reached, refuses, or its reply doesn't check out
     */
    public void requestCertificate(XmlCaRequest request, URL url, String caPassword) throws CaClientException
    {
        PostMethod post = new PostMethod();
        post.setPath(url.getFile());
        try
        {
            post.setRequestEntity(new StringRequestEntity(request.toXml(), "text/xml", "UTF-8"));
            HttpClient hc = HttpClientInitializer.getInstance().createHttpClient(url);
            int status = hc.executeMethod(post);
            String response = post.getResponseBodyAsString();
            if (status != 200)
            {
                throw new CaClientException(MessageSet.getMessage("CAM_CRP_ca_request_refused", new String[] { url.toString(), String.valueOf(status), response }));
            }

            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = reader.read(new StringReader(response));
            byte[] cert = CryptoWrapper.decodeBase64(doc.valueOf("/caResponse/certificate").getBytes(StandardCharsets.US_ASCII));
            byte[] ca = CryptoWrapper.decodeBase64(doc.valueOf("/caResponse/caCertificate").getBytes(StandardCharsets.US_ASCII));
            byte[] mac = CryptoWrapper.decodeBase64(doc.valueOf("/caResponse/mac").getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(mac, XmlCaRequest.mac(caPassword, cert, ca)))
            {
                throw new CaClientException(MessageSet.getMessage("CAM_CRP_ca_response_mac_error", new String[] { url.toString() }));
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            requestedCert = cf.generateCertificate(new ByteArrayInputStream(cert));
            caCert = cf.generateCertificate(new ByteArrayInputStream(ca));
        }
        catch (CaClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CaClientException(e, MessageSet.getMessage("CAM_CRP_ca_request_failed", new String[] { url.toString() }));
        }
        finally
        {
            post.releaseConnection();
        }
    }

    /**
     * @return the certificate the peer's CA issued
     */
    public Certificate getRequestedCert()
    {
        return requestedCert;
    }

    /**
     * @return the certificate of the peer's CA
     */
    public Certificate getCaCert()
    {
        return caCert;
    }
}
