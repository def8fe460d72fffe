/*
 * Holds a serializable text size that pager pages can copy through the copy constructor and adjust
 * in steps of 10.
 */
package com.quatatra.dafyomi.utils;

import android.util.Log;

import java.io.Serializable;

public final class DynamicPagerTextSizeManager implements Serializable{
    private static final String TAG = DynamicPagerTextSizeManager.class.getSimpleName();

    private float currentSize;

    public DynamicPagerTextSizeManager(float size) {
        currentSize = size;

        Log.d(TAG,"Initialized with size " + currentSize);
    }

    public DynamicPagerTextSizeManager(DynamicPagerTextSizeManager orig) {
        currentSize = orig.currentSize;

        Log.d(TAG,"New instance cloned by size: " + currentSize);
    }

    public float getCurrentSize() {
        return currentSize;
    }

    /**
     * Growth is allowed only below 100 and shrinking only from 18 up. So 95 becomes 105, 18
     * becomes 8, and 17 stays 17.
     */
    public void incOrDecCurrentSize(boolean inc) {
        if (inc) {
            if (currentSize < 100) {
                currentSize += 10;
            }
        } else {
            if (currentSize >= 18) {
                currentSize -= 10;
            }
        }

        Log.d(TAG,"Size is now: " + currentSize);
    }
}
