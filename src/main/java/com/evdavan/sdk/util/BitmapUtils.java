/*
 * Stateless image helpers: rounding corners, writing JPEG files, decoding large files at reduced
 * size and reading the EXIF rotation. The rotation is returned as degrees and not applied;
 * rotating is left to the caller.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.evdavan.pay.util.DensityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {
    private static final int CORNER_DIP = 5;

    /**
     * A copy of bitmap with its corners rounded by 5dp.
     */
    public static Bitmap toRoundedCorners(Context context, Bitmap bitmap) {
        // ARGB_8888 has an alpha channel, so the clipped corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Scales 5dp by the screen density, e.g. 15px at density 3.
        float radius = DensityUtil.dipToPx(context, CORNER_DIP);
        // The rounded rectangle is drawn first as a mask; SRC_IN then keeps the bitmap only where
        // the mask is opaque, so these steps must stay in this order.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Writes bitmap to path as JPEG, making its folder first; false when there is nothing to write
     * or the write fails.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The mkdirs result is ignored; if the folder is missing, opening the stream throws
            // and the method returns false.
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 of 100; compress itself returns false if encoding fails.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.warn("BitmapUtils", "cannot save " + path + ": " + e.getMessage());
            return false;
        } finally {
            // Closes in finally whatever compress did; a failed close is only logged, and the
            // result already decided is kept.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.warn("BitmapUtils", "cannot close " + path);
                }
            }
        }
    }

    /**
     * Decodes file scaled down by a power of two to no less than reqWidth x reqHeight; null when it
     * is not an image.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles while the next halving still meets both limits. For example, 4000x3000 with a
        // request of 1000x700 goes to 2 (2000x1500), then to 4 (1000x750); 8 would give a width of
        // 500, under 1000, so it stops at 4.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The loop only produces powers of two, which the decoder uses as given.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the photo's EXIF orientation asks.
     */
    public static int getExifRotation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL; that and every orientation other than the
            // three rotations map to 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
        } catch (IOException e) {
            // An unreadable file is treated as not rotated.
            return 0;
        }
    }
}
