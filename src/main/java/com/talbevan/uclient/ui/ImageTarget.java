/*
 * Callback interface through which a loaded CachedBitmap is handed to its consumer.
 */
package com.talbevan.uclient.ui;

public interface ImageTarget {
    void setImage(CachedBitmap image);
}
