// Stand-in for uCrop (com.yalantis.ucrop, PictureSelector's uCrop fork). There is no crop screen:
// start() crops each source image at once, centred, to the options' aspect ratio, scales it down
// to fit the max result size, writes it as JPEG (the first to the destination, others beside it),
// and hands the result to the fragment's onActivityResult as the crop screen would (one image:
// output uri + size extras; several: a JSON array in MediaStore.EXTRA_OUTPUT). The image engine is
// kept but not needed: the stand-in decodes the images itself.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO = "com.yalantis.ucrop.CropAspectRatio";
    public static final String EXTRA_OUTPUT_IMAGE_WIDTH = "com.yalantis.ucrop.ImageWidth";
    public static final String EXTRA_OUTPUT_IMAGE_HEIGHT = "com.yalantis.ucrop.ImageHeight";
    public static final String EXTRA_OUTPUT_OFFSET_X = "com.yalantis.ucrop.OffsetX";
    public static final String EXTRA_OUTPUT_OFFSET_Y = "com.yalantis.ucrop.OffsetY";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    private final Uri source;
    private final Uri destination;
    private final ArrayList<String> dataSource;
    private Options options = new Options();
    private UCropImageEngine imageEngine;

    private UCrop(Uri source, Uri destination, ArrayList<String> dataSource) {
        this.source = source;
        this.destination = destination;
        this.dataSource = dataSource;
    }

    public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
        return new UCrop(source, destination, dataSource);
    }

    public UCrop withOptions(Options options) {
        this.options = options;
        return this;
    }

    public void setImageEngine(UCropImageEngine engine) {
        this.imageEngine = engine;
    }

    public void start(Activity activity, Fragment fragment, int requestCode) {
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_OK;
            try {
                if (dataSource == null || dataSource.size() <= 1) {
                    int[] r = crop(context, source, destination);
                    data.putExtra(EXTRA_OUTPUT_URI, destination)
                            .putExtra(EXTRA_OUTPUT_CROP_ASPECT_RATIO, r[0] / (float) r[1])
                            .putExtra(EXTRA_OUTPUT_IMAGE_WIDTH, r[0])
                            .putExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, r[1])
                            .putExtra(EXTRA_OUTPUT_OFFSET_X, r[2])
                            .putExtra(EXTRA_OUTPUT_OFFSET_Y, r[3]);
                } else {
                    JSONArray array = new JSONArray();
                    File dir = new File(destination.getPath()).getParentFile();
                    for (int i = 0; i < dataSource.size(); i++) {
                        String item = dataSource.get(i);
                        Uri in = item.contains("://") ? Uri.parse(item) : Uri.fromFile(new File(item));
                        Uri out = i == 0 ? destination
                                : Uri.fromFile(new File(dir, "CROP_" + System.currentTimeMillis() + "_" + i + ".jpg"));
                        int[] r = crop(context, in, out);
                        array.put(new JSONObject().put("outPutPath", out.getPath())
                                .put("imageWidth", r[0]).put("imageHeight", r[1])
                                .put("offsetX", r[2]).put("offsetY", r[3])
                                .put("aspectRatio", r[0] / (double) r[1]));
                    }
                    data.putExtra(MediaStore.EXTRA_OUTPUT, array.toString());
                }
            } catch (Exception e) {
                resultCode = RESULT_ERROR;
                data.putExtra(EXTRA_ERROR, e);
            }
            final int code = resultCode;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (fragment.isAdded()) fragment.onActivityResult(requestCode, code, data);
            });
        }, "ucrop").start();
    }

    /** Crops one image; returns width, height, x offset, y offset of the cut in the source. */
    private int[] crop(Context context, Uri in, Uri out) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = resolver.openInputStream(in)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("cannot decode " + in);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int limit = Math.max(2048, Math.max(options.maxResultWidth, options.maxResultHeight));
        while (longest / (opts.inSampleSize * 2) >= limit) opts.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream is = resolver.openInputStream(in)) {
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        }
        if (bitmap == null) throw new IOException("cannot decode " + in);
        try (InputStream is = resolver.openInputStream(in)) {
            int degrees = new ExifInterface(is).getRotationDegrees();
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int cw = w, ch = h;
        if (options.aspectRatioX > 0 && options.aspectRatioY > 0) {
            float ratio = options.aspectRatioX / options.aspectRatioY;
            if (w / (float) h > ratio) cw = Math.round(h * ratio);
            else ch = Math.round(w / ratio);
        }
        int x = (w - cw) / 2, y = (h - ch) / 2;
        Bitmap cut = Bitmap.createBitmap(bitmap, x, y, Math.max(1, cw), Math.max(1, ch));
        float scale = 1f;
        if (options.maxResultWidth > 0 && options.maxResultHeight > 0) {
            scale = Math.min(1f, Math.min(options.maxResultWidth / (float) cut.getWidth(),
                    options.maxResultHeight / (float) cut.getHeight()));
        }
        if (scale < 1f) {
            cut = Bitmap.createScaledBitmap(cut, Math.max(1, Math.round(cut.getWidth() * scale)),
                    Math.max(1, Math.round(cut.getHeight() * scale)), true);
        }
        try (OutputStream os = "file".equals(out.getScheme()) || out.getScheme() == null
                ? new FileOutputStream(out.getPath()) : resolver.openOutputStream(out)) {
            cut.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return new int[]{cut.getWidth(), cut.getHeight(), x, y};
    }

    /** The crop settings the app sets. */
    public static class Options {
        float aspectRatioX;
        float aspectRatioY;
        int maxResultWidth;
        int maxResultHeight;
        /**
         * maxScaleMultiplier, dragSmoothToCenter and forbidSkipMultipleCrop are stored but nothing
         * here reads them. In uCrop they tune the interactive crop screen, which this stub never
         * shows.
         */
        float maxScaleMultiplier = 10f;
        boolean dragSmoothToCenter = true;
        boolean forbidSkipMultipleCrop;

        public void withAspectRatio(float x, float y) {
            aspectRatioX = x;
            aspectRatioY = y;
        }

        public void withMaxResultSize(int width, int height) {
            maxResultWidth = width;
            maxResultHeight = height;
        }

        public void setMaxScaleMultiplier(float multiplier) {
            maxScaleMultiplier = multiplier;
        }

        public void isCropDragSmoothToCenter(boolean value) {
            dragSmoothToCenter = value;
        }

        public void isForbidSkipMultipleCrop(boolean value) {
            forbidSkipMultipleCrop = value;
        }
    }
}
