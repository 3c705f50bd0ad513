package com.mivorio.dev711371.app955234;

import java.io.Serializable;

/**
 * One cached URL: the name of its file in the cache folder, its size, whether it is downloaded, and
 * its status.
 */
public class CacheItem
    implements Serializable
{
    /**
     * Lists the statuses an item can have; each item holds one.
     */
    public enum Status
    {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * There is no explicit serialVersionUID, so a change to these fields can make saved cache
     * files unreadable; read then throws an IOException.
     */
    public String localName = "";
    public int size = 0;
    public boolean downloaded = false;
    /**
     * New and empty items start READY.
     */
    public Status status = Status.READY;

    /**
     * The item of a URL that is not tracked.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.localName = localName;
        item.size = size;
        item.downloaded = downloaded;
        item.status = status;
        return item;
    }
}
