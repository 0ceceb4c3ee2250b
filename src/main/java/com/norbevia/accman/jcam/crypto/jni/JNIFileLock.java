package com.norbevia.accman.jcam.crypto.jni;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One hold of an exclusive lock on a file. Threads of this JVM queue on a per-path ReentrantLock;
 * the outermost hold of a thread also takes the FileChannel lock that keeps other processes out.
 */
public class JNIFileLock
{
    private static final ConcurrentHashMap<String, ReentrantLock> threadLocks = new ConcurrentHashMap<String, ReentrantLock>();

    private final ReentrantLock threadLock;
    private FileChannel channel;

    private JNIFileLock(ReentrantLock threadLock)
    {
        this.threadLock = threadLock;
    }

    /**
     * Waits for the lock on a file, creating the file but not its folders.
     *
     * @param path the lock file
     * @return the hold, to be released by the same thread
     * @throws IOException when the file can't be opened or locked
     */
    static JNIFileLock acquire(String path) throws IOException
    {
        String key = new File(path).getCanonicalPath();
        ReentrantLock threadLock = threadLocks.computeIfAbsent(key, k -> new ReentrantLock());
        threadLock.lock();
        JNIFileLock hold = new JNIFileLock(threadLock);
        if (threadLock.getHoldCount() == 1)
        {
            try
            {
                hold.channel = FileChannel.open(new File(key).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                hold.channel.lock();
            }
            catch (IOException | RuntimeException e)
            {
                hold.close();
                threadLock.unlock();
                throw e;
            }
        }
        return hold;
    }

    /**
     * @return true when the calling thread holds this lock
     */
    public boolean isHeldByCurrentThread()
    {
        return threadLock.isHeldByCurrentThread();
    }

    /**
     * Releases this hold; the outermost one also releases the file lock.
     */
    void release()
    {
        try
        {
            close();
        }
        finally
        {
            threadLock.unlock();
        }
    }

    private void close()
    {
        if (channel != null)
        {
            try
            {
                // Closing the channel releases its file lock.
                channel.close();
            }
            catch (IOException e)
            {
                // nothing more can be done: the lock goes with the channel anyway
            }
            channel = null;
        }
    }
}
