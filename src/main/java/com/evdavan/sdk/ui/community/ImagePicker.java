/*
 * Adds images to a list of GalleryItem entries, taken with the camera or picked from the gallery,
 * with an optional square crop step. showDialog offers both sources; takePhoto and pickFromAlbum
 * each reserve a new cache file in photoFile and start an activity for result with RESULT_CAMERA
 * or RESULT_ALBUM. The host hands the result to handleResult, which resolves a local file path,
 * downsizes and rotates the image through compressImage, and appends it to items. Alternatively
 * the host hands it to handleCropResult, which sends the image to CropImage with RESULT_CROP and
 * photoFile as the save path. Activities start from fragment when it is set and otherwise from
 * context, which then has to be an Activity.
 */
package com.evdavan.sdk.ui.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evdavan.pay.util.Logger;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.SelectDialog;
import com.evdavan.sdk.util.BitmapUtils;
import com.evdavan.sdk.util.StreamUtils;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.avatar.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ImagePicker {
    /**
     * Request codes passed to startActivityForResult and matched again in handleResult and
     * handleCropResult.
     */
    public static final int RESULT_CAMERA = 20;

    public static final int RESULT_ALBUM = 21;
    public static final int RESULT_CROP = 22;

    /**
     * Grows by one entry for each image handled successfully; getItems returns this same list.
     */
    private ArrayList<GalleryItem> items;

    private BaseFragment fragment;
    private Context context;
    private SelectDialog dialog;
    /**
     * The order must match the switch in the constructor: index 0 is the camera, 1 is the gallery,
     * and 2 falls to the default branch and starts nothing.
     */
    private final String[] options = {
            "相机拍摄", "手机相册", "取消"
    };
    /**
     * Set by takePhoto and pickFromAlbum; the camera writes its photo here and the crop step saves
     * its output here.
     */
    private File photoFile;

    public ImagePicker(Context context) {
        super();
        items = new ArrayList<GalleryItem>();
        this.context = context;
        dialog = new SelectDialog(this.context, options);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnItemSelectedListener(new SelectDialog.LibOnItemSelectedListener() {
            @Override
            public final void onItemSelected(int position) {
                switch (position) {
                case 0:
                    takePhoto();
                    break;
                case 1:
                    pickFromAlbum();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Decodes the image at filePath at roughly screen size, straightens it by its EXIF rotation
     * and saves it, returning the saved path.
     */
    private String compressImage(String filePath, boolean changeName) {
        // Returns "" for an empty path but null for a missing or undecodable file; callers test
        // with TextUtils.isEmpty, so both count as failure.
        if (TextUtils.isEmpty(filePath)) {
            ToastUtil.show(context, "获取图片路径失败！");
            return "";
        }
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtil.show(context, "选择图片不存在，请选择其他图片！");
            return null;
        }
        Logger.log("filePath:" + filePath);
        int rotation = BitmapUtils.getExifRotation(filePath);
        Logger.log("degree:" + rotation);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Decoding is sampled down toward the screen's pixel size so large photos stay within
        // memory.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(file, displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        Logger.log("bitmap:" + bitmap);
        if (bitmap == null) {
            ToastUtil.show(context, "选择图片失败！");
            return null;
        }
        // A rotation of 90 creates a copy with width and height swapped; the original bitmap is
        // recycled once the copy exists.
        if (rotation > 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = newBitmap;
        }
        Logger.log("bitmap:" + bitmap);

        // With changeName false the source file is overwritten in place; with true the result goes
        // to a new cache file and the source is left unchanged.
        if (changeName) {
            filePath = createImageFilePath();
        }
        BitmapUtils.saveBitmap(bitmap, filePath);

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return filePath;
    }

    /**
     * 裁剪图片
     */
    private void cropImage(Uri imageUri) {
        try {
            // Requests a square crop scaled to 96 by 96, written to photoFile rather than returned
            // as bitmap data.
            Intent intent = new Intent(context, CropImage.class); // 自定义裁剪activity
            intent.putExtra("scale", true); // 是否保留比例
            // photoFile has to be set already, so a crop relies on an earlier takePhoto or
            // pickFromAlbum on this instance.
            intent.putExtra("save-path", photoFile.getAbsolutePath());
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 96);
            intent.putExtra("outputY", 96);
            intent.putExtra("return-data", false); // 是否以返回bitmap的方式
            intent.putExtra("image-path", StringUtil.getPath(imageUri));

            if (fragment == null) {
                ((Activity) context).startActivityForResult(intent, RESULT_CROP);
            } else {
                fragment.startActivityForResult(intent, RESULT_CROP);
            }
        } catch (Exception e) {
            Logger.error("PhotoSelect", "" + e.getMessage() + "\n" + e.getCause());
            ToastUtil.show(context, "图片裁剪出错！");
        }

    }

    /**
     * Copies the content behind a URI into a new cache file and returns that file's path, or null
     * when opening or copying fails.
     */
    private String copyUriToFile(Uri uri) {
        String imageFilePath = null;
        try {
            imageFilePath = createImageFilePath();

            File imageFile = new File(imageFilePath);

            StreamUtils.copyStream(context.getContentResolver().openInputStream(uri),
                    new FileOutputStream(imageFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            imageFilePath = null;
        } catch (IOException e) {
            e.printStackTrace();
            imageFilePath = null;
        }
        return imageFilePath;
    }

    /**
     * 创建图片保存路径
     *
     * @return 图片路径
     */
    private static String createImageFilePath() {
        // The name uses whole seconds, so two calls within the same second return the same path;
        // for example, 12345678 ms gives "12345.jpg". It is appended with no separator, so the
        // cache directory string has to end with one.
        final String fileName = System.currentTimeMillis() / 1000 + ".jpg";
        return ImageLoader.getCacheDir() + fileName;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final ArrayList<GalleryItem> getItems() {
        return items;
    }

    /**
     * Turns a RESULT_CAMERA or RESULT_ALBUM result into a compressed local image and appends it to
     * items; other codes are ignored.
     */
    public final void handleResult(int requestCode, Intent data) {
        switch (requestCode) {
        case RESULT_CAMERA:
            if (photoFile != null) {
                // The camera photo is compressed in place, so the entry points at photoFile
                // itself.
                if (!TextUtils.isEmpty(compressImage(photoFile.getAbsolutePath(), false))) {
                    GalleryItem item = new GalleryItem();
                    item.setFilePath(photoFile.getAbsolutePath());
                    items.add(item);
                }
            }
            break;
        case RESULT_ALBUM:
            if (data == null) {
                ToastUtil.show(context, "获取图片路径失败！");
                return;
            }
            Uri uri = data.getData();
            String filePath = null;
            // A URI without a path ends the case silently, with no toast.
            if ((uri == null) || TextUtils.isEmpty(uri.getPath())) {
                break;
            }
            Logger.debug("PhotoSelect", "get image from album, path:" + uri.getPath());
            final boolean isHavePicExtension = !TextUtils.isEmpty(StringUtil.findMatch(
                    "file:.*\\.(jpg|png|jpeg|gif)", uri.toString(), true));
            if (isHavePicExtension) {
                filePath = uri.getPath();
            } else {
                // Content URIs from a documents provider are copied into the cache and listed
                // without compression; a copy that fails is not listed.
                if (uri.toString().startsWith("content:") && uri.getHost().endsWith(".documents")) {
                    String path = copyUriToFile(uri);
                    if (path != null) {
                        GalleryItem item = new GalleryItem();
                        item.setFilePath(path);
                        items.add(item);
                    }
                    break;
                }
                if (uri != null) {
                    // Other URIs are resolved through the media store's DATA column, taking the
                    // first row.
                    String[] proj = {
                        MediaStore.Images.Media.DATA
                    };
                    Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null) {
                        try {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                filePath = cursor.getString(column_index);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
            // filePath can still be null here; compressImage then shows a toast and returns "", so
            // nothing is added.
            String path = compressImage(filePath, true);

            if (!TextUtils.isEmpty(path)) {
                GalleryItem item = new GalleryItem();
                item.setFilePath(path);
                items.add(item);
            }
            break;
        default:
            break;
        }
    }

    public final void showDialog() {
        dialog.show();
    }

    /**
     * Starts the crop activity for a camera or gallery result; the cropped image is written to
     * photoFile.
     */
    public final void handleCropResult(int requestCode, Intent data) {
        switch (requestCode) {
        case RESULT_CAMERA:
            if (photoFile != null) {
                cropImage(Uri.fromFile(photoFile));
            }
            break;
        case RESULT_ALBUM:
            // Unlike handleResult, data is used without a null check.
            Uri uri = data.getData();
            Logger.debug("PhotoSelect", "get image from album, path:" + uri);
            // storage: and file: URIs are checked for an existing file before cropping; other URIs
            // go to the crop step unchanged.
            if (uri.toString().startsWith("storage:") || uri.toString().startsWith("file:")) {
                String filePath = uri.getPath();
                boolean isImageExists = false;
                if (TextUtils.isEmpty(filePath)) {
                    ToastUtil.show(context, "获取图片路径失败！");
                } else {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        ToastUtil.show(context, "选择图片不存在，请选择其他图片！");
                    } else {
                        isImageExists = true;
                    }
                }
                if (isImageExists) {
                    cropImage(uri);
                }
            } else {
                cropImage(data.getData());
            }
        default:
            break;
        }
    }

    /**
     * EXTRA_OUTPUT tells the camera app to write the full-size photo to photoFile, which
     * handleResult and handleCropResult later read.
     */
    public final void takePhoto() {
        photoFile = new File(createImageFilePath());
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        if (fragment == null) {
            ((Activity) context).startActivityForResult(intent, RESULT_CAMERA);
        } else {
            fragment.startActivityForResult(intent, RESULT_CAMERA);
        }
    }

    public final void pickFromAlbum() {
        // A new photoFile is reserved here too, because the crop step saves its output to that
        // path.
        photoFile = new File(createImageFilePath());
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Asks only for openable images stored on the device.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");
        if (fragment == null) {
            ((Activity) context).startActivityForResult(intent, RESULT_ALBUM);
        } else {
            fragment.startActivityForResult(intent, RESULT_ALBUM);
        }
    }
}
