package com.norbevia.accman.jcam.crypto.misc;

import java.io.ByteArrayOutputStream;

/**
 * The content of a signed CSK request: version, locale, host IP, optional CSK digest and the
 * encryption certificate the CSK is to be encrypted to.
 */
public class EncodedCSKRequest
{
    private static final int VERSION = 2;

    private final byte[] locale;
    private final byte[] hostIP;
    private final byte[] rawEncCert;
    private final byte[] digest;

    /**
     * @param locale the locale of the local server as bytes
     * @param hostIP the IP address of the local host
     * @param rawEncCert the DER encryption certificate
     * @param digest the digest of an old CSK to request, or null for the latest
     */
    public EncodedCSKRequest(byte[] locale, byte[] hostIP, byte[] rawEncCert, byte[] digest)
    {
        this.locale = locale;
        this.hostIP = hostIP;
        this.rawEncCert = rawEncCert;
        this.digest = digest;
    }

    /**
     * @return [2][len locale][locale][len IP][IP][len digest, 0 when none][digest][certificate]
     */
    public byte[] genCSKRequest()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(VERSION);
        out.write(locale.length);
        out.write(locale, 0, locale.length);
        out.write(hostIP.length);
        out.write(hostIP, 0, hostIP.length);
        if (digest == null)
        {
            out.write(0);
        }
        else
        {
            out.write(digest.length);
            out.write(digest, 0, digest.length);
        }
        out.write(rawEncCert, 0, rawEncCert.length);
        return out.toByteArray();
    }
}
