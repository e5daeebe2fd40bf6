/*
 * Keeps decoded bitmaps in memory by string key through one lazily created shared instance,
 * tracking their total byte count. Each put first empties the whole map if the item or byte limit
 * is already exceeded, then stores the bitmap and adds its bytes. A get is a plain lookup that
 * returns null on a miss.
 */
package com.cyvirix.qfs.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

    private static final String TAG = BitmapCache.class.getName();

    private final static int MAX_ITEMS = 10000;
    private final static int MAX_SIZE = 2 * 1024 * 1024; // 2 MB

    private static BitmapCache instance;

    private Map<String, Bitmap> cache;
    /**
     * Sum of getByteCount over the bitmaps currently stored.
     */
    private long size = 0l;

    private BitmapCache() {
        Log.d(TAG, "init");
        cache = new HashMap<String, Bitmap>();
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public void put(String key, Bitmap bitmap) {
        Log.d(TAG, "put");

        if (key == null) {
            Log.w(TAG, "key is null");
            return;
        }

        if (bitmap == null) {
            Log.w(TAG, "bitmap is null");
            return;
        }

        // Checked before inserting, so one put can push past the limits; the next put then drops
        // every entry.
        if (cache.size() > MAX_ITEMS || size > MAX_SIZE) {
            Log.d(TAG, "cache maxed out, clearing");
            cache.clear();
            size = 0l;
        }

        // Replacing a key removes the old bitmap's bytes so the total counts each key once.
        if (cache.containsKey(key)) {
            size -= cache.get(key).getByteCount();
        }

        cache.put(key, bitmap);
        size += bitmap.getByteCount();

        Log.d(TAG, "bitmap cache items = " + cache.size());
        Log.d(TAG, "bitmap cache size = " + size);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

}
