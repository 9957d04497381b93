package com.ixdalio.rx;

/**
 * Values the whole app reads while it runs: the chosen platform. Read both as
 * {@code GlobalCache.instance} and {@code GlobalCache.getInstance()}.
 */
public class GlobalCache {

    public static final GlobalCache instance = new GlobalCache();

    private int platformId = -1;

    public static GlobalCache getInstance() {
        return instance;
    }

    public int getPlatformId() {
        return platformId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }
}
