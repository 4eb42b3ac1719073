/*
 * Declares a callback that receives a Bitmap once an image has loaded.
 */
package com.evteza.gp.cache;

import android.graphics.Bitmap;

/**
 * 图片加载完成时的回调
 */
public interface ImageListener {
    public void onImageLoad(Bitmap b);
}
