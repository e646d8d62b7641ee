/*
 * Camera screen built on the android.hardware.Camera API. The permission answer is kept in
 * ViewModelClass's LiveData, and the observer set in onCreate acts on it: true opens the camera,
 * and false closes the screen with RESULT_CANCELED. The preview starts once both the camera is
 * open and the surface is valid, whichever happens last, and every preview frame replaces
 * lastFrame. Capture converts that NV21 frame, using the preview size, into GLOBAL.CAPTURED_IMAGE,
 * and onDestroy releases the camera.
 */
package com.zalrorix.icam.tracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zalrorix.icam.tracker.classes.ViewModelClass;
import com.zalrorix.icam.tracker.util.GLOBAL;

/**
 * Camera screen. Asks for ViewModelClass.REQUIRED_PERMISSIONS and records the answer in the view
 * model; granted opens the camera preview, denied returns RESULT_CANCELED. Capture turns the latest
 * preview frame into GLOBAL.CAPTURED_IMAGE and returns RESULT_OK with IMAGE_CAPTURED.
 */
public class PhotoActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    SurfaceView cameraPreview;
    Camera camera;
    /**
     * Raw NV21 bytes of the newest preview frame; it is null until the first frame arrives, and
     * CAPTURE does nothing while it is null.
     */
    byte[] lastFrame;
    ViewModelClass viewModel;

    /**
     * Registered in a field initializer so it exists before the activity starts, as the result API
     * requires; the callback uses viewModel, which onCreate sets before any launch.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // An empty result map, as when the request is interrupted, counts as denied;
                // granted needs every entry to be true.
                if (!result.isEmpty() && !result.containsValue(false)) {
                    viewModel.handlePermissionsGranted();
                } else {
                    viewModel.handlePermissionsDenied();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        cameraPreview = findViewById(R.id.cameraPreview);
        cameraPreview.getHolder().addCallback(this);
        findViewById(R.id.btnCapture).setOnClickListener(v -> CAPTURE());

        viewModel = new ViewModelProvider(this).get(ViewModelClass.class);
        // The observer follows this activity's lifecycle, so a recreated screen receives the
        // stored answer again and reopens the camera.
        viewModel.getPermissionsGranted().observe(this, granted -> {
            if (granted) {
                OPEN_CAMERA();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // A recreated screen keeps the answer in its view model and is not asked again.
        if (viewModel.getPermissionsGranted().getValue() == null) {
            permissionLauncher.launch(ViewModelClass.REQUIRED_PERMISSIONS);
        }
    }

    void OPEN_CAMERA() {
        try {
            camera = Camera.open();
            camera.setPreviewCallback((data, cam) -> lastFrame = data);
            // If the surface is not ready yet, surfaceCreated starts the preview later, because
            // camera is already set by then.
            if (cameraPreview.getHolder().getSurface() != null && cameraPreview.getHolder().getSurface().isValid()) {
                START_PREVIEW();
            }
        } catch (Exception ex) {
            Log.i("CAMERA", "OPEN FAILED " + ex);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    void START_PREVIEW() {
        try {
            camera.setPreviewDisplay(cameraPreview.getHolder());
            camera.startPreview();
        } catch (Exception ex) {
            // A preview failure is only logged, and the screen stays open.
            Log.i("CAMERA", "PREVIEW FAILED " + ex);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            START_PREVIEW();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    void CAPTURE() {
        if (camera == null || lastFrame == null) {
            return;
        }
        // The frame is read with the current preview size, so width times height times 3/2 must
        // equal lastFrame's length.
        Camera.Size size = camera.getParameters().getPreviewSize();
        GLOBAL.CAPTURED_IMAGE = NV21_TO_BITMAP(lastFrame, size.width, size.height);
        setResult(RESULT_OK, new Intent().putExtra("IMAGE_CAPTURED", true));
        finish();
    }

    /**
     * NV21: a full-size Y plane, then interleaved V and U at half resolution (ITU-R BT.601).
     */
    static Bitmap NV21_TO_BITMAP(byte[] nv21, int width, int height) {
        // frameSize is the length of the Y plane, and the chroma rows start right after it.
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int y = 0; y < height; y++) {
            // Two image rows share one chroma row: for width 4, rows 2 and 3 both read from
            // frameSize + 4.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Y, r, g and b are fixed-point values clamped to 0..262143. With luma 81, V byte
                // 240 and U byte 90: Y is 77480, V is 112 and U is -38, so r is 260488, g is -616
                // and b is -1028. g and b clamp to 0, giving 0xFFFE0000.
                int Y = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                // x & ~1 rounds x down to an even index, so pixels 2k and 2k+1 share one pair
                // stored V first, then U.
                int V = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int U = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
                int r = Math.min(Math.max(Y + 1634 * V, 0), 262143);
                int g = Math.min(Math.max(Y - 833 * V - 400 * U, 0), 262143);
                int b = Math.min(Math.max(Y + 2066 * U, 0), 262143);
                // The shifts move bits 10..17 of each value into its byte: r << 6 into red, g >> 2
                // into green and b >> 10 into blue. Alpha is always opaque.
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            // Clearing the callback before stopping and releasing means no frame is delivered to a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }
}
