/*
 * Runs one game session under Robolectric and prints each plug-in's answer in turn: the native
 * popup, the gallery save, the notification check, then a full AR session. The Unity activity has
 * to be set up first, because its onCreate stores it in UnityPlayer.currentActivity. The fake back
 * camera and the camera feature are registered before CyrerixAR is initialised. The AR frame loop
 * pushes preview buffers through the camera's shadow, waits until the frame is processed, and then
 * updates and renders, as a game's per-frame script would.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.alvalix.ezgallery.EZGallery;
import com.alvalix.unityplugins.NativePopup;
import com.jaldario.viroj.uniandroidnotification.PermissionManager;
import com.unity3d.player.UnityPlayerActivity;

import eu.cyrerix.androidar.CyrerixAR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Plays Unity's part under Robolectric: starts the Unity activity, then calls each plug-in the way
 * a game's scripts do and prints the answers. Unity messages print as "I/Unity" lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        // With Robolectric's log sent to standard out, the "Unity" tag lines that UnitySendMessage
        // writes show up in the console.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

        // The neutral button is hidden because its label is empty, as NativePopupTest checks.
        NativePopup.Show("Quit?", "Leave the game?", "", "Yes", "No");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the next plug-in starts, as
        // NativePopupTest does before it reads the message.
        shadowOf(Looper.getMainLooper()).idle();

        File shot = new File(activity.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        // The cached file is moved to external storage under Pictures/Game/shot.png and handed to
        // the media scanner, as EZGalleryTest checks.
        EZGallery.Native_SaveMediaToGallery(shot.getPath(), "shot.png", "Pictures/Game");
        System.out.println("asked the media scanner for: " + ShadowMediaScannerConnection.getSavedPaths());

        System.out.println("areNotificationsEnabled: " + PermissionManager.areNotificationsEnabled());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera info and the camera feature must exist before Initialise, which counts the
        // cameras.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        CyrerixAR ar = CyrerixAR.getInstance();
        System.out.println("Initialise: " + ar.Initialise(activity));
        System.out.println("GetPluginVersion: " + ar.GetPluginVersion());
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        System.out.println("AddTrackableSet: " + ar.AddTrackableSet("marker".getBytes(), CyrerixAR.TRACKER_METHOD_STANDARD));
        System.out.println("GetNumberOfCameras: " + ar.GetNumberOfCameras());
        // SetCamera picks the supported preview size with the smallest summed width and height
        // distance; 640x480 is offered exactly.
        ar.startCamera(0, 640, 480);
        int[] resolution = ar.getCameraResolution();
        // m_Camera is private, so the Camera is read by reflection to reach its shadow and fire
        // preview callbacks.
        Field cameraField = CyrerixAR.class.getDeclaredField("m_Camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(ar);
        for (int frame = 0; frame < 4; frame++) {
            // Display frames accumulate elapsed milliseconds until the total passes 1000; at 400
            // ms apart the third frame, at 1200 ms, publishes a display rate.
            Thread.sleep(400);
            // An NV21 buffer holds 12 bits per pixel: 640 × 480 × 3 / 2 = 460800 bytes.
            shadowOf(camera).invokePreviewCallback(new byte[resolution[0] * resolution[1] * 3 / 2]);
            // By default the frame is processed on a new thread, and the flag clears only when
            // that thread finishes.
            while (ar.m_ProcessingFrame) {
                Thread.sleep(10);
            }
            ar.update();
            // true only when a preview frame arrived since the previous render.
            System.out.println("render: " + ar.render());
        }
        System.out.println("getCameraResolution: " + Arrays.toString(resolution));
        System.out.println("getTextureHandle: " + ar.getTextureHandle());
        System.out.println("getCameraDisplayFrameRate: " + ar.getCameraDisplayFrameRate());
        System.out.println("getTrackerFrameRate: " + ar.getTrackerFrameRate());
        System.out.println("GetNumberOfTrackables: " + ar.GetNumberOfTrackables());
        ar.ArbiTrackStart(0, 0, 0, 0, 0, 0, 1);
        // The arbi orientation is computed from the latest gyro reading.
        ar.updateArbi(0);
        System.out.println("ArbiTrackIsTracking: " + ar.ArbiTrackIsTracking());
        ar.stopCamera();
        ar.Deinitialise();
    }
}
