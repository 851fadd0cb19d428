/*
 * Caches decoded bitmaps by file path in a process-wide LRU cache, decoding from disk on a miss.
 */
package com.lanteria.eduapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

public class BitmapCache
{

    /**
     * Capacity is one eighth of the maximum heap, counted in bytes just as sizeOf reports, so a 64
     * MB heap allows 8 MB of bitmaps.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
    {
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            return value.getRowBytes() * value.getHeight();
        }
    };

    public static Bitmap get(String path)
    {
        Bitmap bm = bitmapCache.get(path);
        if (bm == null)
        {
            bm = BitmapFactory.decodeFile(path);
            // A failed decode is not stored, so later calls retry the file.
            if (bm != null)
            {
                bitmapCache.put(path, bm);
            }
        }
        return bm;
    }
}
