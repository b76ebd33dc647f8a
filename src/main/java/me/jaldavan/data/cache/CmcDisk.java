package me.jaldavan.data.cache;

import java.io.IOException;

/**
 * The on-disk object cache behind {@link CacheManager}, as the cache-clearing code sees it:
 * {@link #clear()} wipes every stored object and leaves an empty, usable cache.
 */
public final class CmcDisk {

    private static final CmcDisk INSTANCE = new CmcDisk();

    private CmcDisk() {
    }

    public static CmcDisk getInstance() {
        return INSTANCE;
    }

    /**
     * @return false when the cache could not be deleted
     */
    public boolean clear() {
        try {
            CacheManager.getInstance().delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
