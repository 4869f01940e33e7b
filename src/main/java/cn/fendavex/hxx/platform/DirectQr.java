/*
 * Runs a one-shot QR scan: scan() checks the CAMERA permission and either opens the camera at once
 * or asks the Activity, whose answer comes back through permission(). open() then shows a camera
 * preview in a dialog, and frame() decodes one preview frame at a time until a code is read. Every
 * way out (a decoded text, an error, a dismissed dialog or close()) sets done and goes through
 * release(), so at most one of scanned or failed is ever called, and only once. The static show()
 * stands apart and draws text as a QR bitmap in its own dialog.
 */
package cn.fendavex.hxx.platform;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Scans one QR code with the back camera in a dialog, and shows text as a QR code. Used on the
 * main thread only; the camera is opened there, so its preview frames arrive there too.
 */
final class DirectQr {
    /**
     * Receives the decoded text for scanned, or a user-facing message for failed.
     */
    interface Callback { void accept(String value); }

    /** The request code of the CAMERA permission request; the Activity routes the answer back. */
    private static final int REQUEST = 0x5143;
    /**
     * Requested side in pixels for show(); the bitmap itself is sized from the matrix QRCodeWriter
     * returns, not from this constant.
     */
    private static final int SIZE = 512;

    private final Activity activity;
    /**
     * Called at most once, from frame(), with the text of the first code decoded.
     */
    private final Callback scanned;
    /**
     * Called at most once, from fail(): for a refused permission, a camera that cannot open, or a
     * dismissed dialog.
     */
    private final Callback failed;
    /** Tries every finder-pattern triple, so a finder-like shape in the data cannot hide the code. */
    private final QRCodeMultiReader reader = new QRCodeMultiReader();
    /** One-shot, so a frame is asked for again only after the previous one has been decoded. */
    private final Camera.PreviewCallback frames = (data, source) -> frame(data);
    /**
     * Null before open() succeeds and after release(); the surface and frame callbacks check it so
     * late events are ignored.
     */
    private Camera camera;
    private AlertDialog dialog;
    /**
     * Preview frame size read in open(); frame() treats the incoming bytes as a width by height
     * luminance plane.
     */
    private int width, height;
    /** Set once a result, an error or close() has ended the scan. Later frames are ignored. */
    private boolean done;

    DirectQr(Activity activity, Callback scanned, Callback failed) {
        this.activity = activity;
        this.scanned = scanned;
        this.failed = failed;
    }

    /**
     * Does nothing once the scan has ended, and done is never reset, so a DirectQr cannot be
     * reused after a result or close().
     */
    void scan() {
        if (done) return;
        // With the permission already held the camera opens now; otherwise the answer arrives
        // later through permission().
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open();
        else activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST);
    }

    /**
     * Answer to the CAMERA request; ignored once the scan has ended, for example when close() ran
     * while the system prompt was up.
     */
    void permission(boolean granted) {
        if (done) return;
        if (granted) open();
        else fail("未获得相机权限，无法扫码");
    }

    /**
     * Ends the scan without calling either callback: done is set before release(), so the dismiss
     * listener's call to fail() returns at once.
     */
    void close() {
        done = true;
        release();
    }

    /**
     * Opens and configures the camera first and builds the dialog only if every camera step
     * succeeded; a failure there reports through fail(), whose release() closes a camera that was
     * already opened.
     */
    private void open() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The first back-facing camera, otherwise camera 0.
            int count = Camera.getNumberOfCameras(), id = 0;
            // Counting down leaves id at the lowest-numbered back camera; with back cameras at 0
            // and 2, id becomes 2 and then 0. If none faces back, id stays 0.
            for (int index = count - 1; index >= 0; index--) {
                Camera.getCameraInfo(index, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) id = index;
            }
            // An empty camera list and a null from Camera.open both become the RuntimeException
            // handled below. The assignment stores the camera before setup goes on, so release()
            // can close it if a later step throws.
            if (count == 0 || (camera = Camera.open(id)) == null) throw new RuntimeException("no camera");
            // Read again for the chosen id, because the loop left info holding camera 0's details.
            Camera.getCameraInfo(id, info);
            // getRotation() gives a Surface rotation index from 0 to 3; multiplying by 90 turns it
            // into degrees, for example index 1 gives 90.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // The front camera's preview is mirrored, so its angle is negated. A back sensor at 90
            // with the display at 90 gives (90 - 90 + 360) % 360 = 0; a front sensor at 270 with
            // the display at 0 gives (360 - 270) % 360 = 90.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + rotation) % 360) % 360 : (info.orientation - rotation + 360) % 360);
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            // The focus mode is changed, and the parameters written back, only when continuous
            // focus is in the supported list.
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The preview size stays at the camera default and is read back so frame() knows the
            // size of the plane.
            Camera.Size size = parameters.getPreviewSize();
            width = size.width; height = size.height;
            // Set before the surface exists; frames only arrive once startPreview runs in
            // surfaceCreated.
            camera.setOneShotPreviewCallback(frames);
        } catch (RuntimeException error) {
            fail("相机无法打开");
            return;
        }
        SurfaceView preview = new SurfaceView(activity);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // The scan may have ended and released the camera before the surface was created.
                if (camera == null) return;
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                    camera.setOneShotPreviewCallback(frames); // again, in case an earlier stopPreview() dropped it
                } catch (Exception error) {
                    fail("相机无法打开");
                }
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            // Stops drawing into a surface that is going away; a new surfaceCreated restarts the
            // preview and sets the frame callback again.
            @Override public void surfaceDestroyed(SurfaceHolder holder) { if (camera != null) camera.stopPreview(); }
        });
        FrameLayout frame = new FrameLayout(activity);
        // A 360 dp tall preview; density converts dp to pixels, for example 360 × 2.0 = 720 px.
        frame.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (360 * activity.getResources().getDisplayMetrics().density)));
        // Covers the cancel button, the back key and touches outside the dialog alike.
        dialog = new AlertDialog.Builder(activity).setView(frame).setNegativeButton("取消", null)
                .setOnDismissListener(closed -> fail("已取消扫码")).show();
    }

    /**
     * Runs on the main thread once per requested frame. Only the first width*height bytes, the
     * luminance of the frame, are decoded; a null or shorter buffer is skipped and another frame
     * is requested.
     */
    private void frame(byte[] data) {
        if (done || camera == null) return;
        String text = null;
        try {
            if (data != null && data.length >= width * height) {
                // Crops nothing (offset 0,0, full size) and does not mirror; HybridBinarizer
                // thresholds the image by local blocks rather than with one global level.
                Result[] codes = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
                // Corners without a decodable code between them give no results rather than an exception.
                if (codes.length > 0) text = codes[0].getText();
            }
        } catch (ReaderException notFound) {
            // No readable code in this frame.
        }
        // No code in this frame: one more frame is requested, so at most one decode is ever
        // pending.
        if (text == null) {
            camera.setOneShotPreviewCallback(frames);
            return;
        }
        // Released before the callback, which may start another scan.
        done = true;
        release();
        scanned.accept(text);
    }

    /**
     * Single exit for errors and cancellation: the done check turns repeat calls, including the
     * one the dismiss listener makes during release(), into no-ops.
     */
    private void fail(String message) {
        if (done) return;
        done = true;
        release();
        failed.accept(message);
    }

    private void release() {
        if (camera != null) {
            // The field is cleared before the camera stops, so callbacks that run meanwhile see
            // null and leave it alone.
            Camera old = camera;
            camera = null;
            try {
                // Drops any one-shot callback still armed.
                old.setPreviewCallback(null);
                old.stopPreview();
            } catch (RuntimeException ignored) {
            }
            // Outside the try, so the camera is freed even when stopping the preview threw.
            old.release();
        }
        if (dialog != null) {
            // Dismissing fires the dismiss listener and with it fail(); done is already true on
            // every path that reaches this point, so no second message is reported.
            dialog.dismiss();
            dialog = null;
        }
    }

    /** UTF-8, so non-Latin room names survive; text too long for a QR code throws WriterException. */
    static AlertDialog show(Activity activity, String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // Row-major array: pixel (x, y) lands at index y*width + x, so in a 512-wide matrix (3, 2)
        // is at 2*512 + 3 = 1027.
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        ImageView image = new ImageView(activity);
        image.setImageBitmap(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
        // Keeps the square aspect when the image is scaled to fit the dialog.
        image.setAdjustViewBounds(true);
        // Returned so the caller can dismiss it.
        return new AlertDialog.Builder(activity).setView(image).setPositiveButton("关闭", null).show();
    }
}
