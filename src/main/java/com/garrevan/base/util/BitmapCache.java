/*
 * Shared in-memory bitmap cache keyed by string. It evicts least recently used entries once their
 * total byte size passes one eighth of the VM's maximum heap.
 */
package com.garrevan.base.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 内存图片缓存
 */
public class BitmapCache {

    private static BitmapCache cache;

    private final LruCache<String, Bitmap> bitmaps;

    private BitmapCache() {
        // The budget is in bytes, e.g. a 256 MB maximum heap gives 32 MB. sizeOf reports each
        // bitmap's byte count in the same unit, so the limit compares like with like.
        int size = (int) (Runtime.getRuntime().maxMemory() / 8);
        bitmaps = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized BitmapCache instance() {
        if (cache == null) {
            cache = new BitmapCache();
        }
        return cache;
    }

    public Bitmap getBitmap(String key) {
        return key == null ? null : bitmaps.get(key);
    }

    /**
     * Null bitmaps and null keys are skipped, because LruCache.put throws on null.
     */
    public void addCacheBitmap(Bitmap bitmap, String key) {
        if (bitmap != null && key != null) {
            bitmaps.put(key, bitmap);
        }
    }
}
