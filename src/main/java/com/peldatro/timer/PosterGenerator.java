package com.peldatro.timer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Draws a 1080x1440 PNG poster of a saved result and offers it to other apps.
 */
final class PosterGenerator {
    static final int WIDTH = 1080, HEIGHT = 1440;
    private static final String AUTHORITY = "com.peldatro.timer.posters";
    private static final String FOLDER = "posters";

    interface Callback { void onComplete(File file, Exception error); }

    private PosterGenerator() {}

    /**
     * Draws off the main thread; the outcome is posted to the main thread.
     */
    static void generate(Activity activity, TestResultRecord record, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Drawable background = activity.getDrawable("S".equals(record.performanceGrade) ? R.drawable.poster_bg_s
                : "A".equals(record.performanceGrade) ? R.drawable.poster_bg_a : R.drawable.poster_bg_b);
        Typeface display = AppTheme.display(activity);
        Typeface body = AppTheme.body(activity);
        File folder = new File(activity.getCacheDir(), FOLDER);
        new Thread(() -> {
            try {
                Bitmap bitmap = draw(record, background, display, body);
                folder.mkdirs();
                File file = new File(folder, "result-" + record.resultId + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG 编码失败");
                }
                main.post(() -> callback.onComplete(file, null));
            } catch (Exception e) {
                main.post(() -> callback.onComplete(null, e));
            }
        }, "poster").start();
    }

    private static Bitmap draw(TestResultRecord r, Drawable background, Typeface display, Typeface body) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.setBounds(0, 0, WIDTH, HEIGHT);
        background.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text(canvas, paint, body, 40, AppTheme.MUTED, "0–100 km/h", 96, 160);
        text(canvas, paint, display, 260, AppTheme.BONE,
                r.t0100 == null ? "--.--" : String.format(Locale.US, "%.2f", r.t0100), 84, 480);
        text(canvas, paint, display, 220, AppTheme.gradeColor(r.performanceGrade), r.performanceGrade, 800, 480);
        text(canvas, paint, body, 56, AppTheme.BONE, r.vehicleLabel != null ? r.vehicleLabel : "未填写车型", 96, 640);
        text(canvas, paint, body, 44, AppTheme.SILVER, String.format(Locale.US, "0–60 %s  ·  60–100 %s",
                seconds(r.t060), seconds(r.t60100)), 96, 760);
        text(canvas, paint, body, 44, AppTheme.CYAN, String.format(Locale.US, "测量可信度 %s  ·  预计误差 %.2f–%.2f s",
                r.qualityGrade, r.errorLowS, r.errorHighS), 96, 860);
        text(canvas, paint, body, 36, AppTheme.MUTED,
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(r.createdAtMs)), 96, 1320);
        return bitmap;
    }

    private static void text(Canvas canvas, Paint paint, Typeface face, float size, int color, String value,
                             float x, float y) {
        paint.setTypeface(face);
        paint.setTextSize(size);
        // Steps the size down until the line ends inside a right margin as wide as the left one.
        while (paint.getTextSize() > 2 && x + paint.measureText(value) > WIDTH - 96) {
            paint.setTextSize(paint.getTextSize() - 2);
        }
        paint.setColor(color);
        canvas.drawText(value, x, y, paint);
    }

    private static String seconds(Double value) {
        return value == null ? "—" : String.format(Locale.US, "%.2fs", value);
    }

    /**
     * Opens the share sheet with the poster, readable by the receiving app through Provider.
     */
    static void share(Activity activity, File file) {
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "分享成绩图"));
    }

    /**
     * Serves the posters folder of the app's cache, read-only.
     */
    public static final class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) { return "image/png"; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(new File(getContext().getCacheDir(), FOLDER), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
