/*
 * Checks that ThumbnailCache's first-level byte count, read by reflection from its private
 * totalBitmapSize field, counts only the bitmaps still held there as entries are added and as the
 * cache is partly cleared.
 */
package com.evteza.gp.cache;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheTest {

    private static long firstLevelBytes(ThumbnailCache cache) throws Exception {
        Field total = ThumbnailCache.class.getDeclaredField("totalBitmapSize");
        total.setAccessible(true);
        return (long) total.get(cache);
    }

    @Test
    public void firstLevelBytesCountOnlyTheBitmapsItHolds() throws Exception {
        ThumbnailCache cache = new ThumbnailCache("test", "test", 2, 0, false);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A 10 by 10 ARGB_8888 bitmap takes 40 row bytes times 10 rows, 400 bytes, the same for
        // each bitmap put below.
        long size = bitmap.getRowBytes() * bitmap.getHeight();
        for (int i = 0; i < 5; i++) {
            cache.putThumbnail("key" + i, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }
        // three moved on to the soft references
        assertEquals(2 * size, firstLevelBytes(cache));
        // Clearing half of the two held entries leaves one, so the count falls from 2 * size to
        // size.
        cache.clearPercentCache(0.5f);
        assertEquals(size, firstLevelBytes(cache));
    }
}
