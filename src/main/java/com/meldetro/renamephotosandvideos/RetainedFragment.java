/*
 * Keeps a MediaFolder and a bitmap cache alive across activity recreation by marking itself
 * retained in onCreate, so callers store them with setData and read them back after a
 * configuration change.
 */
package com.meldetro.renamephotosandvideos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;

public class RetainedFragment extends Fragment {

    // data object we want to retain
    private MediaFolder data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }

    public void setData(MediaFolder data) {
        this.data = data;
    }

    public MediaFolder getData() {
        return this.data;
    }

    public LruCache<String, Bitmap> mRetainedCache;
}
