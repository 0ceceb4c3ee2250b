package com.norbevia.accman.jcam.crypto.misc;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The peer URLs in the order they are tried; a peer that answered is moved first.
 */
public class PriorityUrlList
{
    private final List<URL> urls = new ArrayList<URL>();

    /**
     * @param commaSeparatedUrls the peer URLs, comma-separated; blank entries are skipped
     * @throws IllegalArgumentException when an entry is not a URL
     */
    public PriorityUrlList(String commaSeparatedUrls)
    {
        for (String entry : commaSeparatedUrls.split(","))
        {
            if (entry.trim().length() > 0)
            {
                try
                {
                    urls.add(new URL(entry.trim()));
                }
                catch (MalformedURLException e)
                {
                    throw new IllegalArgumentException(entry, e);
                }
            }
        }
    }

    /**
     * @return an iterator over a copy of the list, in priority order
     */
    public synchronized Iterator<URL> getIterator()
    {
        return new ArrayList<URL>(urls).iterator();
    }

    /**
     * Moves a URL to the front, so it is tried first next time.
     *
     * @param url the URL that answered
     */
    public synchronized void updateURLPriority(URL url)
    {
        if (urls.remove(url))
        {
            urls.add(0, url);
        }
    }
}
