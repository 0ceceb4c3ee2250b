package com.norbevia.accman.res;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The messages of the crypto layer, read from the bundled messages.properties.
 */
public class MessageSet
{
    private static final Properties messages = new Properties();

    static
    {
        try (InputStream in = MessageSet.class.getResourceAsStream("messages.properties"))
        {
            messages.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("messages.properties could not be read", e);
        }
    }

    /**
     * @param key the message key
     * @return the message, or the key itself when the file has no such message
     */
    public static String getMessage(String key)
    {
        return messages.getProperty(key, key);
    }

    /**
     * @param key the message key
     * @param args the values for {0}, {1} and so on
     * @return the message with its arguments filled in
     */
    public static String getMessage(String key, String[] args)
    {
        return MessageFormat.format(getMessage(key), (Object[]) args);
    }
}
