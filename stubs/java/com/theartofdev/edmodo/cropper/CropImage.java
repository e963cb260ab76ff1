// Stand-in for Android-Image-Cropper's CropImage (a library no registry here serves): the image
// chooser (ACTION_GET_CONTENT image/*), the intent that starts a crop (ACTION_CROP with the
// source, output, ratio and shape as extras) and the reading of a crop's result extras.
// Nothing here crops: no activity answers ACTION_CROP, and the app has no path that gets here.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 202;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = Activity.RESULT_FIRST_USER;

    private static final String ACTION_CROP = "com.theartofdev.edmodo.cropper.CROP";
    private static final String EXTRA_SOURCE = "source";
    private static final String EXTRA_OUTPUT = "output";
    private static final String EXTRA_ASPECT_X = "aspect_x";
    private static final String EXTRA_ASPECT_Y = "aspect_y";
    private static final String EXTRA_SHAPE = "shape";
    private static final String EXTRA_RESULT_URI = "result_uri";
    private static final String EXTRA_RESULT_ERROR = "result_error";
    private static final String EXTRA_RESULT_SAMPLE_SIZE = "result_sample_size";

    private CropImage() {
    }

    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, null),
                PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** The picked image of the chooser's result. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    /** A file uri needs the storage permission to be read; content uris come with a grant. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return "file".equals(uri.getScheme())
                && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result a crop sent back, or null without a result intent. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR),
                data.getIntExtra(EXTRA_RESULT_SAMPLE_SIZE, 1));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent(ACTION_CROP);

        private ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            intent.putExtra(EXTRA_ASPECT_X, x).putExtra(EXTRA_ASPECT_Y, y);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            intent.putExtra(EXTRA_SHAPE, shape.name());
            return this;
        }

        public ActivityBuilder setOutputUri(Uri output) {
            intent.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;
        private final int sampleSize;

        private ActivityResult(Uri uri, Exception error, int sampleSize) {
            this.uri = uri;
            this.error = error;
            this.sampleSize = sampleSize;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }
}
