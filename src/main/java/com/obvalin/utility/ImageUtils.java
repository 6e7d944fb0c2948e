package com.obvalin.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image for a screen (camera or gallery) and makes a compressed JPEG of it.
 * The screen hands the picker's result back through onActivityResult.
 */
public class ImageUtils {

    /**
     * Example: 4000x3000 scales by 0.256 to 1024x768. Smaller images are never enlarged.
     */
    private static final int MAX_SIDE_PX = 1024;
    /**
     * JPEG quality on the 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 80;

    private final Activity activity;
    /**
     * Request codes of the latest pickImage. Results with other codes leave source unchanged.
     */
    private int cameraCode;
    private int galleryCode;
    private File cameraFile;
    private Uri source;

    public ImageUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks camera or gallery, then opens it with the matching request code. The field attribute
     * does not change the choice.
     */
    public void pickImage(int cameraCode, int galleryCode, String attribute) {
        this.cameraCode = cameraCode;
        this.galleryCode = galleryCode;
        String[] items = {Restring.getString(activity, R.string.image_source_camera),
                Restring.getString(activity, R.string.image_source_gallery)};
        new AlertDialog.Builder(activity)
                .setItems(items, (dialog, which) -> {
                    // Index 0 is the camera item, matching the order of items.
                    if (which == 0) {
                        openCamera();
                    } else {
                        openGallery();
                    }
                })
                .show();
    }

    private void openCamera() {
        // nanoTime gives each capture its own file name.
        cameraFile = new File(Utils.getDirectory(Constants.FileType.IMAGE_FILE), "camera_" + System.nanoTime() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo to this file rather than into data, so onActivityResult
        // reads cameraFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        activity.startActivityForResult(intent, cameraCode);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, galleryCode);
    }

    /**
     * Records the picked image: the camera's file, or the uri the gallery returned.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel clears the earlier pick, so compressImage then returns null.
        if (resultCode != Activity.RESULT_OK) {
            source = null;
        } else if (requestCode == cameraCode && cameraFile != null) {
            source = Uri.fromFile(cameraFile);
        } else if (requestCode == galleryCode && data != null) {
            source = data.getData();
        }
    }

    /**
     * Writes the recorded image, scaled to at most 1024 px a side, as a JPEG in the images folder.
     * Returns its path, or null when the image cannot be read.
     */
    public String compressImage() {
        if (source == null)
            return null;
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null)
            return null;
        // The longer side sets the scale, so both sides end at or below 1024 and the aspect ratio
        // is kept.
        float scale = Math.min(1f, (float) MAX_SIDE_PX / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            // A fresh temp name each call, so earlier outputs are not overwritten. The picked
            // image itself is left as it is.
            File file = File.createTempFile("IMG_", ".jpg", new File(Utils.getDirectory(Constants.FileType.IMAGE_FILE)));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
