/*
 * Tests DirectQr, which draws a text as a QR code in a dialog and scans codes through the camera,
 * handing decoded text or an error message to the two callbacks given to its constructor. setUp
 * builds a fresh activity and a scanner whose callbacks collect into texts and errors, so each
 * test runs the main looper and then asserts on those lists. The static nv21 helper turns a shown
 * code into a camera preview frame and is also used by DirectPlayTest.
 */
package cn.fendavex.hxx.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DirectQrTest {
    /** Its code has a finder-like shape in the data, which a single-triple reader takes for a corner. */
    private static final String TEXT = "HXX-DIRECT/1:{\"name\":\"客厅的房间\",\"port\":1710}";

    /**
     * Filled by the scanner's success and error callbacks; both are rebuilt per test, since JUnit
     * creates a new instance for each.
     */
    private final List<String> texts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private Activity activity;
    private DirectQr scanner;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        scanner = new DirectQr(activity, texts::add, errors::add);
    }

    @Test
    public void showDisplaysReadableCode() throws Exception {
        AlertDialog dialog = DirectQr.show(activity, TEXT);
        assertTrue(dialog.isShowing());
        Bitmap bitmap = bitmap(dialog);
        // Decoding the drawn bitmap as luminance data proves that the code reads back as the exact
        // text.
        assertEquals(TEXT, new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                nv21(bitmap), bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), false))))[0].getText());
    }

    @Test
    public void scanDeliversFirstCodeOnceAndReleasesCamera() throws Exception {
        // A code is shown first only to obtain a bitmap and its size; dismissing it makes the scan
        // dialog the latest one.
        AlertDialog code = DirectQr.show(activity, TEXT);
        Bitmap bitmap = bitmap(code);
        code.dismiss();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // ShadowCamera keeps one live Parameters object per camera id, so the open(0) in scan()
        // sees this preview size.
        Camera probe = Camera.open(0);
        probe.getParameters().setPreviewSize(bitmap.getWidth(), bitmap.getHeight());
        probe.release();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // With the camera registered and permitted, scan opens camera 0 and shows its own dialog.
        scanner.scan();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        byte[] frame = nv21(bitmap), blotted = frame.clone();
        // Whitens a 100 by 100 square, rows and columns 200 to 299 of the Y plane, which hides
        // part of the code.
        for (int y = 200; y < 300; y++) Arrays.fill(blotted, y * bitmap.getWidth() + 200, y * bitmap.getWidth() + 300, (byte) 255);
        shadowOf(camera).invokePreviewCallback(blotted); // corners but no readable code: another frame is asked for
        // Two readable frames arrive, yet only one text may be delivered.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame);
        // Callbacks posted to the main looper run only when it is idled, before the lists are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(TEXT), texts);
        assertEquals(List.of(), errors);
        // After delivery the camera is released and the scan dialog closed.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedPermissionReportsError() {
        // Without the permission, scan asks for the camera permission instead of opening it;
        // permission(false) then plays the refusal.
        scanner.scan();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        scanner.permission(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("未获得相机权限，无法扫码"), errors);
        assertEquals(List.of(), texts);
    }

    @Test
    public void cancelReportsErrorAndReleasesCamera() {
        // A default camera info is enough here because no frame is ever delivered.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.scan();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // Pressing the negative button cancels the scan, which reports an error and releases the
        // camera.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("已取消扫码"), errors);
        assertTrue(shadowOf(camera).isReleased());
    }

    private static Bitmap bitmap(AlertDialog dialog) {
        // The code image is the dialog's custom view, an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap();
    }

    /** A preview frame: the code as the Y plane, then a neutral chroma plane. */
    static byte[] nv21(Bitmap bitmap) {
        // The red channel serves as luminance, which fits a black and white code; the frame is
        // width*height*3/2 bytes, so a 400 by 400 image gives 160000 Y bytes followed by 80000
        // chroma bytes set to the neutral 128.
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) frame[i] = (byte) Color.red(pixels[i]);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
