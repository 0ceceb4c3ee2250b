package com.norbevia.accman.jcam.crypto.misc;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;

/**
 * Makes the HTTP clients that talk to peer C/M servers.
 */
public class HttpClientInitializer
{
    private static final HttpClientInitializer instance = new HttpClientInitializer();

    /**
     * @return the one initializer of this process
     */
    public static HttpClientInitializer getInstance()
    {
        return instance;
    }

    /**
     * @param url the peer's URL
     * @return a client whose host, port and scheme are those of the URL
     */
    public HttpClient createHttpClient(URL url)
    {
        HttpClient client = new HttpClient();
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        client.getHostConfiguration().setHost(url.getHost(), port, url.getProtocol());
        return client;
    }
}
