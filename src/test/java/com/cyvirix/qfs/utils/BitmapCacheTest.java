/*
 * Checks BitmapCache's size accounting on its shared instance, using two 768 by 512 ARGB bitmaps
 * of 768 * 512 * 4 = 1,572,864 bytes each.
 */
package com.cyvirix.qfs.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @Test
    public void replacedKeyCountsOnceAndOverLimitClears() {

        BitmapCache cache = BitmapCache.getInstance();

        // 1.5 MB each, under the 2 MB limit alone, over it together.
        Bitmap a = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);

        cache.put("a", a);
        cache.put("a", a);
        cache.put("b", b);

        assertSame(a, cache.get("a"));
        assertSame(b, cache.get("b"));

        // Putting a twice must count its bytes once, or the put of b would already have cleared
        // it. With a and b stored, the total is over the limit, and the asserts below expect that
        // putting c leaves a gone and c present.
        cache.put("c", a);

        assertNull(cache.get("a"));
        assertSame(a, cache.get("c"));
    }
}
