package com.norbevia.accman.autoca;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import com.norbevia.accman.autoca.client.CaClientException;
import com.norbevia.accman.jcam.crypto.misc.CryptoWrapper;
import com.norbevia.accman.res.MessageSet;

/**
 * A certificate request to a peer's CA: the PKCS#10 request and a MAC over it keyed by the CA
 * password, sent as &lt;caRequest&gt;&lt;pkcs10&gt;Base64&lt;/pkcs10&gt;&lt;mac&gt;Base64&lt;/mac&gt;&lt;/caRequest&gt;.
 */
public class XmlCaRequest
{
    private final byte[] pkcs10;
    private final byte[] mac;

    /**
     * @param pkcs10 the DER PKCS#10 request
     * @param mac the MAC of the request, see {@link #mac(String, byte[][])}
     */
    public XmlCaRequest(byte[] pkcs10, byte[] mac)
    {
        this.pkcs10 = pkcs10;
        this.mac = mac;
    }

    /**
     * @return the DER PKCS#10 request
     */
    public byte[] getPKCS10()
    {
        return pkcs10;
    }

    /**
     * @return the MAC of the request
     */
    public byte[] getMac()
    {
        return mac;
    }

    /**
     * @return the request as XML
     */
    public String toXml()
    {
        return "<caRequest><pkcs10>" + new String(CryptoWrapper.encodeBase64(pkcs10), StandardCharsets.US_ASCII)
            + "</pkcs10><mac>" + new String(CryptoWrapper.encodeBase64(mac), StandardCharsets.US_ASCII)
            + "</mac></caRequest>";
    }

    /**
     * @param xml a request as written by {@link #toXml()}
     * @return the request
     * @throws CaClientException when the text is no such request
     */
    public static XmlCaRequest parse(String xml) throws CaClientException
    {
        try
        {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = reader.read(new StringReader(xml));
            return new XmlCaRequest(CryptoWrapper.decodeBase64(doc.valueOf("/caRequest/pkcs10").getBytes(StandardCharsets.US_ASCII)),
                CryptoWrapper.decodeBase64(doc.valueOf("/caRequest/mac").getBytes(StandardCharsets.US_ASCII)));
        }
        catch (Exception e)
        {
            throw new CaClientException(e, MessageSet.getMessage("CAM_CRP_ca_request_parse_error"));
        }
    }

    /**
     * @param caPassword the CA password, the MAC key
     * @param parts the data, in order
     * @return HmacSHA256 of the parts keyed by the UTF-8 bytes of the CA password
     * @throws CaClientException when the MAC cannot be computed
     */
    public static byte[] mac(String caPassword, byte[]... parts) throws CaClientException
    {
        try
        {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(caPassword.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (byte[] part : parts)
            {
                hmac.update(part);
            }
            return hmac.doFinal();
        }
        catch (Exception e)
        {
            throw new CaClientException(e, MessageSet.getMessage("CAM_CRP_ca_request_parse_error"));
        }
    }
}
