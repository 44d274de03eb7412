/*
 * Static helpers built around the single ImageLoader instance. displayImage starts a load and
 * wraps the caller's listener, evict drops one URL from the memory and disk caches, and
 * utils.unbind walks a view tree to free the bitmaps shown by ImageViewLoading views. Every method
 * goes through ImageLoader.getInstance(), so they all share that loader's caches and its pending
 * display tasks.
 */
package com.fendatra.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.fendatra.util.logging.L;

import java.util.ArrayList;
import java.util.List;

public class ImageCache {
    public static void displayImage(final String uri, final ImageView imageView, final DisplayImageOptions options,
                                    final ImageLoadingListener listener) {
        // The wrapper passes each callback on with the ImageView given here in place of the view
        // the loader reports, and it checks for null, so callers may pass no listener.
        ImageLoader.getInstance().displayImage(uri, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (listener != null) listener.onLoadingStarted(imageUri, imageView);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (listener != null) listener.onLoadingFailed(imageUri, imageView, failReason);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (listener != null) listener.onLoadingComplete(imageUri, imageView, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (listener != null) listener.onLoadingCancelled(imageUri, imageView);
            }
        });
    }

    /**
     * The Context is never read, so this overload returns the same instance as the one without
     * arguments.
     */
    public static ImageLoader get(Context c) {
        return ImageLoader.getInstance();
    }


    public static ImageLoader get() {
        return ImageLoader.getInstance();
    }


    /**
     * Each cache removal has its own try block, so a failure in the memory cache still lets the
     * disk removal run. Exceptions are printed and then swallowed.
     */
    public static void evict(String url) {
        try {
            MemoryCacheUtil.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            DiscCacheUtil.removeFromCache(url, ImageLoader.getInstance().getDiscCache());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only writes a log entry. No bitmap or cache entry is touched.
     */
    public static void recycle(Context c) {
        L.e().log("Recycling cache: Not implemented yet");
    }

    public static class utils {
        /**
         * Works depth first: each ViewGroup adds up the counts from its children and is never
         * treated as an image itself. The result is the number of non-null bitmaps that were
         * recycled.
         */
        public static int unbind(View view) {
            int num = 0;
            // recycles cached bitmaps of ImageViewLoading views, returns how many were recycled
            if (view instanceof ViewGroup) {
                for (int i = 0, len = ((ViewGroup) view).getChildCount(); i < len; i++) {
                    num += unbind(((ViewGroup) view).getChildAt(i));
                }
            } else {
                if (view instanceof ImageViewLoading) {
                    ImageViewLoading iv = (ImageViewLoading) view;
                    final String url = iv.getUrl();
                    // The view's pending display task is cancelled before its cached bitmaps are
                    // removed and recycled.
                    ImageLoader.getInstance().cancelDisplayTask(iv);
                    if (url != null) {
                        MemoryCacheAware<String, Bitmap> cache = ImageCache.get(view.getContext()).getMemoryCache();
                        if (cache != null) {
                            // Matching keys are gathered first and removed in a second loop, so
                            // the cache is not changed while its key collection is being iterated.
                            List<String> toDelete = new ArrayList<String>();
                            for (String key : cache.keys()) {
                                if (key.startsWith(url))
                                    toDelete.add(key);
                            }
                            for (String key : toDelete) {
                                final Bitmap bmp = cache.get(key);
                                cache.remove(key);
                                if (bmp != null) {
                                    // A bitmap is recycled only after its key has been removed,
                                    // and only non-null bitmaps add to the count.
                                    bmp.recycle();
                                    num++;
                                }
                            }
                        }
                    } else {
                        // When the view has no URL there are no cache keys to look for, so only
                        // its displayed bitmap is cleared.
                        iv.setImageBitmap(null);
                    }
                }
            }
            return num;
        }
    }
}
