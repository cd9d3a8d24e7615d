/*
 * Drives CyrerixAR through the calls a Unity script makes, on a device with a back camera at index
 * 0, the camera feature and a rotation-vector sensor. Each test starts with a freshly initialised
 * RecordingAR, whose call list shows which frames reached tracking and in what order. Private
 * fields are read by reflection. Frames are processed on a worker thread by default, so tests poll
 * m_ProcessingFrame before reading the recorded calls, or switch to processing in update().
 */
package eu.cyrerix.androidar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The AR plug-in called as Unity calls it, on a device with a back camera and a rotation-vector
 * sensor, with the native libraries' stand-in behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class CyrerixARTest {

    /** The plug-in as it is, recording the frames it is handed and the watermark calls it makes. */
    static class RecordingAR extends CyrerixAR {
        /**
         * Synchronized because ProcessFrame runs on the worker thread while the test thread reads
         * the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void ProcessFrame(byte[] pData, int width, int height, int iProcessMode, int nTrackingMethod) {
            // The frame's first byte is recorded as a marker so each frame can be told apart.
            calls.add("ProcessFrame " + pData[0] + " " + width + "x" + height + " method " + nTrackingMethod);
            super.ProcessFrame(pData, width, height, iProcessMode, nTrackingMethod);
        }

        @Override
        void nRenderWatermark(double timeInSeconds) {
            calls.add("nRenderWatermark");
        }

        @Override
        void nUpdateWatermarkMatricies(int orientation) {
            calls.add("nUpdateWatermarkMatricies " + orientation);
        }
    }

    private Activity activity;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private RecordingAR ar;

    @Before
    public void startUnityAndInitialise() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera info and feature are registered before Initialise, which counts cameras.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // HeadTracker asks for the default rotation-vector sensor; without this sensor,
        // startTracking registers no listener.
        shadowOf(sensorManager).addSensor(rotationSensor);

        ar = new RecordingAR();
        assertTrue(ar.Initialise(activity));
    }

    static Object field(Object owner, String name) throws Exception {
        // Looked up on CyrerixAR, not getClass(), because the fields are declared there and
        // getDeclaredField does not search superclasses.
        Field field = CyrerixAR.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Camera camera() throws Exception {
        return (Camera) field(ar, "m_Camera");
    }

    /** Hands the camera a frame whose first byte is marker. */
    private void frame(byte marker) throws Exception {
        int[] resolution = ar.getCameraResolution();
        // NV21 size: 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] data = new byte[resolution[0] * resolution[1] * 3 / 2];
        data[0] = marker;
        shadowOf(camera()).invokePreviewCallback(data);
    }

    private List<String> processedFrames() {
        // A synchronized list must be locked while it is streamed, or the worker thread could add
        // during the walk.
        synchronized (ar.calls) {
            return ar.calls.stream().filter(call -> call.startsWith("ProcessFrame")).toList();
        }
    }

    @Test
    public void sessionInitialisesAnswersItsVersionAndTearsDown() throws Exception {
        assertEquals(1, ar.GetNumberOfCameras());
        assertNotEquals(0, ar.getTextureHandle());
        assertTrue(ar.GetPluginVersion() > 0);
        ar.AddTrackableSet(new byte[]{1}, CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.startCamera(0, 640, 480);
        Camera camera = camera();
        // startCamera starts head tracking, so a sensor listener is now registered.
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());

        ar.Deinitialise();

        // Deinitialise releases the camera, stops the sensor listener and empties the trackables.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertEquals(0, ar.GetNumberOfTrackables());
    }

    @Test
    public void trackingMethodsSetAndClearTheirBits() {
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
        // The method constants are bit indices (STANDARD is 1 and MARKERLESS 2, as the recorded
        // calls show): 1<<1 | 1<<2 = 6; clearing STANDARD leaves 4.
        assertEquals(6, ar.GetActiveTrackerMedthods());
        ar.DisableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        assertEquals(4, ar.GetActiveTrackerMedthods());
    }

    @Test
    public void trackablesAndTrackerSettingsComeFromTheLibrary() {
        assertTrue(ar.AddTrackableSet(new byte[]{1, 2}, CyrerixAR.TRACKER_METHOD_STANDARD));
        assertTrue(ar.AddTrackableSet(new byte[]{3}, CyrerixAR.TRACKER_METHOD_MARKERLESS));
        // An empty set is refused and the count stays 2.
        assertFalse(ar.AddTrackableSet(new byte[0], CyrerixAR.TRACKER_METHOD_STANDARD));
        assertEquals(2, ar.GetNumberOfTrackables());
        assertArrayEquals(new byte[]{1, 2}, (byte[]) ar.GetTrackableFromLibrary(0));
        // An index past the end gives null.
        assertNull(ar.GetTrackableFromLibrary(2));

        assertEquals(0, ar.GetNumberOfDetectedTrackables());
        float[] transform = {7};
        ar.Get(transform, new byte[1]);
        // With nothing detected, Get leaves the transform untouched.
        assertEquals(7, transform[0], 0);

        ar.SetMaximumSimultaneousTracking(3);
        ar.SetMarkerRecoveryStatus(true);
        ar.SetExtensibleMarkers(true);
        assertTrue(ar.GetMarkerRecoveryStatus());
        assertTrue(ar.GetExtensibleMarkersStatus());

        float[] landscape = ar.GetProjectionMatrix(640, 480);
        assertEquals(16, landscape.length);
        // A 4×4 matrix whose values depend on the aspect, so swapping width and height changes it.
        assertFalse(Arrays.equals(landscape, ar.GetProjectionMatrix(480, 640)));
    }

    @Test
    public void arbiTrackTurnsTheGyroReadingIntoTheArbiAndFloorOrientation() throws Exception {
        ar.ArbiTrackStart(0, 0, 0, 0, 0, 0, 1);
        assertTrue(ar.ArbiTrackIsTracking());
        ar.ArbiTrackStop();
        assertFalse(ar.ArbiTrackIsTracking());

        // Before any gyro reading: the identity orientation, a zero position, and the error.
        ar.updateArbi(0);
        // Read once and checked again at the end, so updateArbi must fill this same object in
        // place.
        Quaternion arbi = (Quaternion) field(ar, "m_ArbiOrientation");
        assertArrayEquals(new float[]{0, 0, 0, 1}, new float[]{arbi.x, arbi.y, arbi.z, arbi.w}, 0);
        // A missing gyro reading is logged under the "Cyrerix" tag.
        assertTrue(ShadowLog.getLogsForTag("Cyrerix").stream().anyMatch(log -> log.msg.startsWith("Failed to get Gyro Data")));

        // A quarter turn about Z, turned half about Z before and half about X after: (½√2, ½√2, 0, 0).
        ar.startCamera(0, 640, 480);
        // half = √0.5 ≈ 0.7071, so (0, 0, half, half) is a rotation vector for a quarter turn
        // about Z.
        float half = (float) Math.sqrt(0.5);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotationSensor, new float[]{0, 0, half, half}).build());
        // The event is taken up by updateGyro and turned into orientations by updateArbi.
        ar.updateGyro();
        ar.updateArbi(0);
        Quaternion floor = (Quaternion) field(ar, "m_FloorOrientation");
        Vector3 position = (Vector3) field(ar, "m_ArbiPosition");
        assertArrayEquals(new float[]{half, half, 0, 0}, new float[]{arbi.x, arbi.y, arbi.z, arbi.w}, 1e-5f);
        assertArrayEquals(new float[]{half, half, 0, 0}, new float[]{floor.x, floor.y, floor.z, floor.w}, 1e-5f);
        // Position stays at zero; only the orientation follows the gyro.
        assertArrayEquals(new float[]{0, 0, 0}, new float[]{position.x, position.y, position.z}, 0);
    }

    @Test
    public void freeModeRendersTheWatermarkAndFollowsTheDisplayRotation() {
        ar.SetApiKey("some-key".getBytes());
        // A key like this one leaves the plug-in in free mode, which draws the watermark.
        assertTrue(ar.isFree());

        ar.ProcessFrame(new byte[]{5}, 1, 1, 0, CyrerixAR.TRACKER_METHOD_STANDARD);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The watermark matrices are updated only after the display rotation changes, so the first
        // frame records no update call.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ar.ProcessFrame(new byte[]{6}, 1, 1, 0, CyrerixAR.TRACKER_METHOD_STANDARD);

        assertEquals(List.of("ProcessFrame 5 1x1 method 1", "nRenderWatermark",
                "ProcessFrame 6 1x1 method 1", "nUpdateWatermarkMatricies 4", "nRenderWatermark"), ar.calls);
    }

    @Test
    public void cameraOpensAtTheNearestPreviewSizeAndStops() throws Exception {
        assertEquals(1, ar.GetNumberOfCameras());
        // Index 1 does not exist, so no camera opens and the resolution stays 0×0.
        ar.startCamera(1, 640, 480);
        assertNull(camera());
        assertArrayEquals(new int[]{0, 0}, ar.getCameraResolution());

        ar.startCamera(0, 640, 480);
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertArrayEquals(new int[]{640, 480}, ar.getCameraResolution());
        assertNotEquals(0, ar.getTextureHandle());
        ar.stopCamera();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());

        ar.startCamera(0, 300, 200);
        // Nearest by summed distance: 320x240 is 20 + 40 = 60 away from 300x200, while 640x480 is
        // 340 + 280 = 620.
        assertArrayEquals(new int[]{320, 240}, ar.getCameraResolution());
    }

    @Test
    public void aDeviceWithoutTheBackCameraFeatureStillOpensItsCamera() throws Exception {
        // The feature flag does not stop the camera opening; the registered camera info does.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        ar = new RecordingAR();
        assertTrue(ar.Initialise(activity));

        ar.startCamera(0, 640, 480);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void cameraFramesReachTrackingOncePerMethod() throws Exception {
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
        ar.AddTrackableSet(new byte[]{9}, CyrerixAR.TRACKER_METHOD_STANDARD);
        ar.startCamera(0, 640, 480);
        // No frame has arrived yet, so nothing is latched.
        assertFalse(ar.render());

        frame((byte) 1);
        // Poll for up to 5 s while the worker thread finishes.
        for (int waited = 0; ar.m_ProcessingFrame && waited < 5000; waited += 10) {
            Thread.sleep(10);
        }
        // ProcessFrame runs once for each enabled bit, in bit order.
        assertEquals(List.of("ProcessFrame 1 640x480 method 1", "ProcessFrame 1 640x480 method 2"), processedFrames());
        assertTrue(ar.render());
        // Each frame is latched once; a second render finds nothing new.
        assertFalse(ar.render());
        // GetTrackable reads the snapshot taken after the last processed frame; index 1 is past
        // its end.
        assertArrayEquals(new byte[]{9}, (byte[]) ar.GetTrackable(0));
        assertNull(ar.GetTrackable(1));

        ar.calls.clear();
        ar.SetTrackingEnabled(false);
        frame((byte) 2);
        ar.SetTrackingEnabled(true);
        ar.setProcessingFrame(true);
        // While tracking is disabled, or a frame is still being processed, a frame's buffer goes
        // straight back to the camera unprocessed.
        frame((byte) 3);
        ar.setProcessingFrame(false);
        assertTrue(processedFrames().isEmpty());

        // Processed on the caller's thread, in update().
        ar.setProcessFrameAsAsync(false);
        // Waiting over 1000 ms makes the next frame push the display counter past its threshold,
        // so a display rate is published.
        Thread.sleep(1100);
        frame((byte) 4);
        // In synchronous mode the frame waits as pending until update().
        assertTrue(processedFrames().isEmpty());
        // update() processes the pending frame on this thread and publishes the tracker rate.
        ar.update();
        assertEquals(List.of("ProcessFrame 4 640x480 method 1", "ProcessFrame 4 640x480 method 2"), processedFrames());
        assertTrue(ar.getTrackerFrameRate() > 0);
        assertTrue(ar.getCameraDisplayFrameRate() > 0);
    }
}
