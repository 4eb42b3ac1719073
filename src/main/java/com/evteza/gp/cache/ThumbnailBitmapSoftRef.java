/*
 * Soft reference to a cached Bitmap that also keeps its URI, so a cleared reference taken from the
 * queue still names its entry.
 */
package com.evteza.gp.cache;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class ThumbnailBitmapSoftRef extends SoftReference<Bitmap> {
    public String mURI = null;

    public ThumbnailBitmapSoftRef(String uri, Bitmap bitmap, ReferenceQueue<Bitmap> queue) {
        super(bitmap, queue);
        this.mURI = uri;

    }

}
