/*
 * An ImageView that loads its picture from a URL through ImageCache and remembers the last
 * requested URL in mUrl. It registers itself as the loading listener and passes every callback on
 * to an optional listener set with setListener. setImageDrawable skips the load when the URL has
 * not changed; otherwise it cancels the current task, clears the image and starts a new load with
 * the stored options. reload clears mUrl's cache entries and forces a fresh load.
 * ImageCache.utils.unbind reads mUrl through getUrl.
 */
package com.fendatra.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

public class ImageViewLoading extends ImageView implements ImageLoadingListener {
    DisplayImageOptions options = null;
    private ImageLoadingListener mListener;
    String mUrl = null;

    public ImageViewLoading(Context context) {
        super(context);
        init();
    }

    public ImageViewLoading(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public ImageViewLoading(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
    }

    public void setDisplayOptions(DisplayImageOptions options) {
        this.options = options;
    }

    /**
     * Unlike setImageDrawable, this neither cancels the running task nor clears the current
     * bitmap, and it passes null options rather than the stored ones. It returns true whenever a
     * load is started, including when either URL is null.
     */
    public boolean setImageDrawableWithoutRefresh(String url) {
        boolean valueChanged = false;
        if (((mUrl != null)&&(url != null)&&(url.equals(mUrl)))) {
            valueChanged = false;
        } else {
            valueChanged = true;
            mUrl = url;
            ImageCache.displayImage(url, this, null, this);
        }
        return valueChanged;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean setImageDrawable(String url) {
        return setImageDrawable(url, true);
    }

    public boolean setImageDrawable(String url, boolean bCheckForChange) {
        boolean valueChanged = false;
        // Equal non-null URLs count as unchanged only while bCheckForChange is true. For example,
        // calling setImageDrawable("a") twice starts one load, and the second call returns false.
        if ((bCheckForChange) && ((mUrl != null)&&(url != null)&&(url.equals(mUrl)))) {
            valueChanged = false;
        } else {
            valueChanged = true;
            // stopLoading sets mUrl to null, so the new URL has to be assigned afterwards, as the
            // next lines do.
            stopLoading();
            ImageCache.displayImage(url, this, options, this);
            mUrl = url;
        }
        return valueChanged;
    }

    /**
     * With mUrl cleared, the next setImageDrawable call starts a load for any URL, even the
     * previous one.
     */
    public void stopLoading() {
        mUrl = null;
        ImageCache.get(getContext()).cancelDisplayTask(this);
        setImageBitmap(null);
    }

    public void setListener(ImageLoadingListener listener) {
        mListener = listener;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (mListener != null) mListener.onLoadingStarted(imageUri, view);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (mListener != null) mListener.onLoadingFailed(imageUri, view, failReason);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (mListener != null) mListener.onLoadingComplete(imageUri, view, loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        if (mListener != null) mListener.onLoadingCancelled(imageUri, view);
    }

    public void refresh() {
        // Re-displays the current URL with null options and no change check. The cache entries are
        // left in place.
        ImageCache.displayImage(mUrl, this, null, this);
    }

    public void reload() {
        // Removing the cache entries first makes the following load fetch the image again. Passing
        // false skips the equality check. mUrl is evaluated as the argument before stopLoading
        // clears it, and setImageDrawable then restores it.
        recycle();
        setImageDrawable(mUrl, false);
    }

    public void recycle() {
        // Uses the same two separate removals as ImageCache.evict, and skips both when no URL has
        // been set.
        if (mUrl!=null) {
            try {
                MemoryCacheUtil.removeFromCache(mUrl, ImageLoader.getInstance().getMemoryCache());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                DiscCacheUtil.removeFromCache(mUrl, ImageLoader.getInstance().getDiscCache());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
