package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.res.MessageSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One named store of the CM content store: binary values by key, kept in a single JDBC table
 * shared by all stores. The connection settings are the cmStore settings of Configuration.
 */
public class CMStoreWrapper
{
    private static final String TABLE = "CAM_CM_STORE";

    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (STORE_NAME VARCHAR(255) NOT NULL, DATA_KEY VARCHAR(255) NOT NULL, DATA_VALUE BLOB,"
            + " PRIMARY KEY (STORE_NAME, DATA_KEY))";

    private final String storeName;
    private final String url;
    private final Connection connection;

    /**
     * Connects to the CM content store and creates its table when missing.
     *
     * @param storeName the name of the store within the content store
     * @throws CMStoreWrapperException when the content store can't be reached
     */
    public CMStoreWrapper(String storeName) throws CMStoreWrapperException
    {
        Configuration config = Configuration.getInstance();
        this.storeName = storeName;
        this.url = config.getCMStoreURL();
        Connection con = null;
        try
        {
            con = DriverManager.getConnection(url, config.getCMStoreUser(), config.getCMStorePassword());
            try (Statement st = con.createStatement())
            {
                st.executeUpdate(CREATE_SQL);
            }
        }
        catch (SQLException e)
        {
            closeQuietly(con);
            throw failure(e);
        }
        this.connection = con;
    }

    /**
     * @return the keys of this store, or an empty array
     * @throws CMStoreWrapperException when the content store can't be read
     */
    public synchronized String[] getAllDataKeys() throws CMStoreWrapperException
    {
        List<String> keys = new ArrayList<String>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT DATA_KEY FROM " + TABLE + " WHERE STORE_NAME = ? ORDER BY DATA_KEY"))
        {
            ps.setString(1, storeName);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    keys.add(rs.getString(1));
                }
            }
        }
        catch (SQLException e)
        {
            throw failure(e);
        }
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * @param key the data key
     * @return the value stored under key, or null when absent
     * @throws CMStoreWrapperException when the content store can't be read
     */
    public synchronized byte[] getData(String key) throws CMStoreWrapperException
    {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT DATA_VALUE FROM " + TABLE + " WHERE STORE_NAME = ? AND DATA_KEY = ?"))
        {
            ps.setString(1, storeName);
            ps.setString(2, key);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
        catch (SQLException e)
        {
            throw failure(e);
        }
    }

    /**
     * Stores value under key, replacing any value already there.
     *
     * @param key the data key
     * @param value the value
     * @throws CMStoreWrapperException when the content store can't be written
     */
    public synchronized void setData(String key, byte[] value) throws CMStoreWrapperException
    {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE " + TABLE + " SET DATA_VALUE = ? WHERE STORE_NAME = ? AND DATA_KEY = ?"))
        {
            ps.setBytes(1, value);
            ps.setString(2, storeName);
            ps.setString(3, key);
            if (ps.executeUpdate() == 0)
            {
                insert(key, value);
            }
        }
        catch (SQLException e)
        {
            throw failure(e);
        }
    }

    /**
     * Adds value under a key that is not in the store yet.
     *
     * @param key the data key
     * @param value the value
     * @throws CMStoreWrapperException when the content store can't be written or holds the key
     */
    public synchronized void addData(String key, byte[] value) throws CMStoreWrapperException
    {
        try
        {
            insert(key, value);
        }
        catch (SQLException e)
        {
            throw failure(e);
        }
    }

    /**
     * @param current a store, or null
     * @param storeName the name of the store wanted
     * @return current while it uses the store URL setting and its connection is valid, else a
     *         newly connected store, current's connection being closed
     * @throws CMStoreWrapperException when the CM store can't be reached
     */
    public static CMStoreWrapper reconnect(CMStoreWrapper current, String storeName) throws CMStoreWrapperException
    {
        try
        {
            if (current != null && current.url.equals(Configuration.getInstance().getCMStoreURL()) && current.connection.isValid(5))
            {
                return current;
            }
        }
        catch (SQLException e)
        {
            throw current.failure(e);
        }
        if (current != null)
        {
            closeQuietly(current.connection);
        }
        return new CMStoreWrapper(storeName);
    }

    private void insert(String key, byte[] value) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO " + TABLE + " (STORE_NAME, DATA_KEY, DATA_VALUE) VALUES (?, ?, ?)"))
        {
            ps.setString(1, storeName);
            ps.setString(2, key);
            ps.setBytes(3, value);
            ps.executeUpdate();
        }
    }

    private CMStoreWrapperException failure(SQLException e)
    {
        return new CMStoreWrapperException(e, MessageSet.getMessage("CAM_CRP_cm_store_error", new String[] { url }));
    }

    private static void closeQuietly(Connection con)
    {
        if (con != null)
        {
            try
            {
                con.close();
            }
            catch (SQLException e)
            {
                // the connection is dropped either way
            }
        }
    }
}
