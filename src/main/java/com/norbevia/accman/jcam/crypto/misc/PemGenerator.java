package com.norbevia.accman.jcam.crypto.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Wraps DER data in PEM armour.
 */
public class PemGenerator
{
    /**
     * @param der the DER data
     * @param label the PEM label, e.g. "NEW CERTIFICATE REQUEST"
     * @return the PEM text: BEGIN line, Base64 in 64-character lines, END line
     */
    public static byte[] encode(byte[] der, String label)
    {
        String body = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der);
        String pem = "-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n";
        return pem.getBytes(StandardCharsets.US_ASCII);
    }
}
