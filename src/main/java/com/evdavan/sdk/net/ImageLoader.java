/*
 * Loads images into ImageView widgets asynchronously, backed by a file cache on external storage.
 * A single instance, made by getInstance, stores the application context in a static field that
 * the static cache helpers and the download task share. display first tries the cache file named
 * by hashing the URL; on a miss it shows the placeholder and starts a LoadTask that downloads the
 * bytes through ApiService in the background, writes the decoded bitmap to the cache, then sets a
 * rounded-corner version on the view. Empty URLs and null views are ignored.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evdavan.sdk.util.BitmapUtils;
import com.evdavan.sdk.util.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 通用的图片异步加载器
 * 
 */
public final class ImageLoader {
    private static ImageLoader instance;
    private static Context appContext;
    /**
     * Hash file names are appended directly to this path, so a replacement given to setCacheDir
     * should end with a separator; files written under an earlier directory are not found after a
     * change.
     */
    private static String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/laohulib/images/";

    private ImageLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(String cacheDir) {
        ImageLoader.cacheDir = cacheDir;
    }

    /**
     * Relies on appContext, which only the constructor sets, so getInstance must have run first;
     * display ensures this because it is an instance method. Returns false when the file is
     * missing, stale, unreadable or not decodable, sending display down the download path.
     */
    private static boolean loadFromCache(ImageView imageView, String url) {
        String path = getCachePath(url);
        Bitmap bitmap = null;
        File file = null;

        if (new File(path).exists()) {
            file = new File(path);
            long modifyTime = file.lastModified();

            // Files last modified more than 6,048,000 ms (about 101 minutes) ago count as stale
            // and are fetched again.
            if ((System.currentTimeMillis() - modifyTime) > 6048000L) {
                return false;
            }

            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bitmap != null) {
            // The cache stores the unrounded bitmap, so rounding is redone on every cache hit,
            // matching what onPostExecute does after a download.
            bitmap = BitmapUtils.toRoundedCorners(appContext, bitmap);
            imageView.setImageBitmap(bitmap);
            return true;
        }

        return false;
    }

    public static String getCachePath(String url) {
        return cacheDir + HashUtils.hash(url);
    }

    public final void display(final ImageView imageView, final String url, final Drawable placeholder) {
        if (!TextUtils.isEmpty(url) && imageView != null && !loadFromCache(imageView, url)) {
            // the placeholder shows until the image is downloaded in the background
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder);
            }
            new LoadTask(imageView, url, placeholder).execute();
        }
    }

    private final class LoadTask extends AsyncTask<Integer, Integer, Bitmap> {
        private String url;
        private Drawable placeholder;
        private ImageView view;

        public LoadTask(ImageView view, String url, Drawable placeholder) {
            this.view = view;
            this.url = url;
            this.placeholder = placeholder;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Runs off the UI thread, so the network call and file write in downloadBitmap do not
            // block it.
            return downloadBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Runs on the UI thread; a null result leaves the placeholder, or whatever the view
            // already held, in place.
            if (bitmap != null && view != null) {
                view.setImageBitmap(BitmapUtils.toRoundedCorners(appContext, bitmap));
            }
        }

        private Bitmap downloadBitmap() {
            ApiService service = new ApiService(appContext);
            byte[] data = service.downloadBytes(url);

            if (data != null && data.length != 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Saves the raw decoded bitmap under the URL's hash so later display calls can
                // serve it from the cache.
                BitmapUtils.saveBitmap(bmp, getCachePath(url));
                return bmp;
            }

            return null;
        }

    }
}
