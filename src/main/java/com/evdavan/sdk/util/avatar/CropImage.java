/*
 * Lets the user preview a picture, turn it in 90-degree steps, then crop and save it. onCreate
 * decodes the file named by the "image-path" extra and wires the four buttons to onClick. Turns
 * only rotate the ImageView; the total angle kept in rotation is applied to the pixels in save,
 * which rotates, centre-crops to the aspect ratio, scales and writes the result. A picture that
 * cannot be decoded closes the screen at once with no result set.
 */
package com.evdavan.sdk.util.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evdavan.sdk.util.BitmapUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util2.ResourceUtils;

/**
 * Crops the picture at "image-path" to the centre area of ratio aspectX:aspectY, scales it to
 * outputX x outputY and saves it as a JPEG to "save-path"; the result Intent carries "save-path".
 */
public class CropImage extends Activity implements View.OnClickListener {

    private Bitmap bitmap;
    private ImageView imageView;
    /**
     * Sum of all turns in degrees, never wrapped, so it can be negative or above 360; postRotate
     * accepts any such angle.
     */
    private int rotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getResourceId(this, "cropimage", "layout"));
        bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image-path"));
        if (bitmap == null) {
            finish();
            return;
        }
        imageView = (ImageView) findViewById(ResourceUtils.getResourceId(this, "image", "id"));
        imageView.setImageBitmap(bitmap);
        // Ids are looked up by name at run time, so each of these four must exist in the cropimage
        // layout.
        for (String name : new String[] {"discard", "rotateLeft", "rotateRight", "save"}) {
            findViewById(ResourceUtils.getResourceId(this, name, "id")).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getResourceId(this, "discard", "id")) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == ResourceUtils.getResourceId(this, "save", "id")) {
            save();
        } else {
            // Any other registered button is a turn: rotateLeft subtracts 90 and rotateRight adds
            // 90, and only the preview turns here.
            rotation += v.getId() == ResourceUtils.getResourceId(this, "rotateLeft", "id") ? -90 : 90;
            imageView.setRotation(rotation);
        }
    }

    private void save() {
        Intent intent = getIntent();
        int aspectX = intent.getIntExtra("aspectX", 1);
        int aspectY = intent.getIntExtra("aspectY", 1);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Rotation comes before cropping because a 90-degree turn swaps width and height, and the
        // crop box is sized from the rotated image.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Takes the widest box of ratio aspectX:aspectY that fits: for 1200x800 at 1:1, width =
        // min(1200, 800) = 800, height 800, left (1200-800)/2 = 200, top 0. Both aspects must be
        // non-zero, and integer division truncates, so 1000x1000 at 16:9 gives 1000x562 with top
        // 219.
        int width = Math.min(rotated.getWidth(), rotated.getHeight() * aspectX / aspectY);
        int height = width * aspectY / aspectX;
        Bitmap cropped = Bitmap.createBitmap(rotated, (rotated.getWidth() - width) / 2,
                (rotated.getHeight() - height) / 2, width, height);
        // A missing outputX or outputY keeps the cropped size on that axis.
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, intent.getIntExtra("outputX", width),
                intent.getIntExtra("outputY", height), true);
        String savePath = intent.getStringExtra("save-path");
        // After a failed write the screen stays open once the toast is shown, so the user can try
        // saving again.
        if (!BitmapUtils.saveBitmap(scaled, savePath)) {
            ToastUtil.show(this, getString(ResourceUtils.getResourceId(this, "not_enough_space", "string")));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("save-path", savePath));
        finish();
    }
}
