package com.norbevia.accman.jcam.crypto.misc;

/**
 * The subject alternative names, DNS names and IP addresses, that a certificate request asks for.
 */
public class SANExtAttributes
{
    private final String[] dnsNames;
    private final String[] ipAddresses;

    /**
     * @param dnsNames the DNS names, or null for none
     * @param ipAddresses the IP addresses as text, or null for none
     */
    public SANExtAttributes(String[] dnsNames, String[] ipAddresses)
    {
        this.dnsNames = dnsNames;
        this.ipAddresses = ipAddresses;
    }

    /**
     * @return the DNS names, or null for none
     */
    public String[] getDnsNames()
    {
        return dnsNames;
    }

    /**
     * @return the IP addresses as text, or null for none
     */
    public String[] getIpAddresses()
    {
        return ipAddresses;
    }
}
