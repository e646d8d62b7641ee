/*
 * Covers the photo path from the main screen: PhotoUploadActivity starts PhotoActivity for a
 * result, and the test plays the camera by firing the surface callbacks and feeding one synthetic
 * NV21 frame. It then hands PhotoActivity's result back to the upload screen. The upload tests
 * check what the backend stored under photos, or the toast and button state when there is no fix
 * or no server. The last test answers the permission request with denials.
 */
package com.zalrorix.icam.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.zalrorix.icam.tracker.classes.ViewModelClass;
import com.zalrorix.icam.tracker.util.GLOBAL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTestBase {

    /** Opens the photo screen from the main screen, as a driver does. */
    static PhotoUploadActivity openUploadPhoto() {
        // A driver with node N1 saved makes the launcher open MainActivity directly.
        saveDriver("D1", "N1");
        MainActivity main = launch(MainActivity.class);
        main.openUploadPhoto(null);
        return next(main, PhotoUploadActivity.class);
    }

    static PhotoActivity openCamera(ShadowActivity.IntentForResult request) {
        assertEquals(PhotoActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoActivity.class, request.intent).setup().get();
    }

    /** Takes a red frame with the camera screen and hands it back to the upload screen. */
    static Camera.Size capture(PhotoUploadActivity upload) {
        ShadowActivity.IntentForResult request = shadowOf(upload).getNextStartedActivityForResult();
        PhotoActivity photo = openCamera(request);

        // Robolectric's fake surface holder does not create a surface on its own, so each
        // registered callback is called here; this starts the preview because the camera is
        // already open.
        for (SurfaceHolder.Callback callback : shadowOf(photo.cameraPreview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(photo.cameraPreview.getHolder());
        }
        assertTrue(shadowOf(photo.camera).isPreviewing());
        Camera.Size size = photo.camera.getParameters().getPreviewSize();
        // An NV21 frame holds width times height luma bytes followed by half as many chroma bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 81);
        // Luma 81 with every V,U pair set to 240,90 converts to 0xFFFE0000 (red 254, green 0, blue
        // 0), within the bounds asserted below.
        for (int i = size.width * size.height; i < frame.length; i += 2) {
            frame[i] = (byte) 240;
            frame[i + 1] = (byte) 90;
        }
        shadowOf(photo.camera).invokePreviewCallback(frame);
        photo.findViewById(R.id.btnCapture).performClick();
        int pixel = GLOBAL.CAPTURED_IMAGE.getPixel(size.width / 2, size.height / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());

        // receiveResult delivers PhotoActivity's result intent to the upload screen, as the system
        // would after PhotoActivity finishes.
        shadowOf(upload).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        assertEquals(View.VISIBLE, upload.btnUpload.getVisibility());
        return size;
    }

    @Test
    public void capturedFrameIsUploadedWithItsPosition() throws Exception {
        // Granting first lets the camera open without the test answering a permission request.
        shadowOf((Application) app()).grantPermissions(ViewModelClass.REQUIRED_PERMISSIONS);
        PhotoUploadActivity upload = openUploadPhoto();
        Camera.Size size = capture(upload);

        TrackingTest.gpsAt(12.5, 77.25);
        upload.btnUpload.performClick();
        File photos = data.resolve("photos").toFile();
        waitFor("the photo on the server", () -> upload.pBar.getVisibility() == View.GONE);
        // The upload must leave exactly one JPEG at the preview size, with a .txt of the same name
        // beside it giving the node and the position.
        File[] jpegs = photos.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, jpegs.length);
        BufferedImage image = ImageIO.read(jpegs[0]);
        assertEquals(size.width, image.getWidth());
        assertEquals(size.height, image.getHeight());
        String meta = Files.readString(new File(jpegs[0].getPath().replace(".jpg", ".txt")).toPath());
        assertTrue(meta, meta.contains("node=N1\n") && meta.contains("lat=12.5\n") && meta.contains("lon=77.25\n"));
        // After a successful upload, the preview shows the placeholder drawable again.
        assertEquals(R.drawable.placeholder_image, shadowOf(upload.preview.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failedUploadsShowTheButtonAgain() {
        shadowOf((Application) app()).grantPermissions(ViewModelClass.REQUIRED_PERMISSIONS);
        PhotoUploadActivity upload = openUploadPhoto();
        capture(upload);

        upload.btnUpload.performClick();
        // No position is given before this click; the main looper's clock moves ahead 60 s, and
        // the button must come back with the LOCATION NOT FOUND toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("no fix", () -> upload.btnUpload.getVisibility() == View.VISIBLE);
        assertEquals("LOCATION NOT FOUND", ShadowToast.getTextOfLatestToast());

        server.stop();
        upload.btnUpload.performClick();
        // The position is given after the click, so only the stopped server can fail and the toast
        // must be CHECK INTERNET.
        TrackingTest.gpsAt(12.5, 77.25);
        waitFor("the network error", () -> upload.btnUpload.getVisibility() == View.VISIBLE);
        assertEquals("CHECK INTERNET", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, upload.pBar.getVisibility());
    }

    @Test
    public void deniedPermissionReturnsNoPicture() {
        PhotoUploadActivity upload = openUploadPhoto();
        ShadowActivity.IntentForResult request = shadowOf(upload).getNextStartedActivityForResult();
        PhotoActivity photo = openCamera(request);

        // Nothing was granted in this test, so PhotoActivity asked. Answering every requested
        // permission with DENIED must close it with RESULT_CANCELED.
        ShadowActivity.PermissionsRequest asked = shadowOf(photo).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        photo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());

        shadowOf(upload).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(photo).getResultIntent());
        // A cancelled capture leaves the upload button hidden.
        assertEquals(View.GONE, upload.btnUpload.getVisibility());
    }
}
