package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoServerException;
import com.norbevia.accman.res.MessageSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;

import org.apache.commons.httpclient.methods.PostMethod;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Small helpers of the key management: CSK digests, DN order, locale, HTTP replies and peer
 * refusals.
 */
public class CAMCryptoUtilities
{
    /**
     * @param csk a CSK
     * @return the SHA-1 (20 bytes) of the key's encoded bytes
     */
    public static byte[] digestCSK(SecretKey csk)
    {
        return sha1(csk.getEncoded());
    }

    /**
     * @param cert a certificate
     * @return the lowercase hex SHA-1 of its DER encoding
     * @throws CertificateEncodingException when the certificate can't be encoded
     */
    public static String fingerprint(Certificate cert) throws CertificateEncodingException
    {
        return Hex.toHexString(sha1(cert.getEncoded()));
    }

    private static byte[] sha1(byte[] data)
    {
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(data, 0, data.length);
        byte[] digest = new byte[sha1.getDigestSize()];
        sha1.doFinal(digest, 0);
        return digest;
    }

    /**
     * Reverses the RDN order of a DN, e.g. "CN=a,O=b" gives "O=b,CN=a". Escaped or quoted commas
     * stay inside their RDN, and spaces after a separating comma are dropped.
     *
     * @param dn the DN
     * @return the DN with its RDNs in reverse order
     */
    public static String reverseDN(String dn)
    {
        List<String> rdns = new ArrayList<String>();
        StringBuilder rdn = new StringBuilder();
        boolean escaped = false;
        boolean quoted = false;
        for (char c : dn.toCharArray())
        {
            if (!escaped && !quoted && c == ',')
            {
                rdns.add(rdn.toString());
                rdn.setLength(0);
                continue;
            }
            if (!escaped && c == '"')
            {
                quoted = !quoted;
            }
            escaped = !escaped && c == '\\';
            if (rdn.length() > 0 || !Character.isWhitespace(c))
            {
                rdn.append(c);
            }
        }
        rdns.add(rdn.toString());

        StringBuilder reversed = new StringBuilder();
        for (int i = rdns.size() - 1; i >= 0; i--)
        {
            reversed.append(rdns.get(i));
            if (i > 0)
            {
                reversed.append(',');
            }
        }
        return reversed.toString();
    }

    /**
     * @return the default locale of this JVM as text, e.g. "en_US"
     */
    public static String findLocale()
    {
        return Locale.getDefault().toString();
    }

    /**
     * @param post an executed POST
     * @return its response body, decoded with the response's character set ("" when there is no body)
     * @throws IOException when the body can't be read
     */
    public static String getResponseString(PostMethod post) throws IOException
    {
        InputStream in = post.getResponseBodyAsStream();
        if (in == null)
        {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
        {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), post.getResponseCharSet());
    }

    /**
     * Throws the refusal a peer sent in place of a CSK.
     *
     * @param msg the peer's message, UTF-8
     * @throws CAMCryptoServerException always, with the peer's message
     */
    public static void throwServerException(byte[] msg) throws CAMCryptoServerException
    {
        throw new CAMCryptoServerException(MessageSet.getMessage("CAM_CRP_peer_refused_request", new String[] { new String(msg, StandardCharsets.UTF_8) }));
    }
}
