/*
 * Bridges an Android app to the native CyrerixPlugin and CyrerixCV tracking libraries through one
 * shared instance reached by getInstance. Initialise stores the activity, creates the head tracker
 * and camera preview renderer, builds the camera index list and runs native init. startCamera
 * opens a camera by list position and starts head tracking, and stopCamera and Deinitialise undo
 * this. Each camera frame goes through ProcessFrame, which may draw the watermark, feeds the gyro
 * orientation to native code for marker-less tracking and hands the pixels to native processing.
 * updateArbi combines the latest gyro quaternion with native output into the arbitrary-track and
 * floor poses, while many public methods are thin wrappers over private native functions.
 */
package eu.cyrerix.androidar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Java side of the native CyrerixPlugin and CyrerixCV libraries, used through one shared instance.
 */
public class CyrerixAR {

    // Static Variables
    private static CyrerixAR m_Instance;

    // Member Variables
    private Context m_Context;
    private Activity m_Activity;
    private Camera m_Camera;
    private ArrayList<Integer> m_aiCameraIndexes;

    private HeadTracker m_HeadTracker;

    public static final int TRACKER_METHOD_STANDARD      = 1;
    public static final int TRACKER_METHOD_MARKERLESS    = 2;
    /**
     * Bit set of enabled tracking methods, one bit (1 << method) per method, so
     * TRACKER_METHOD_STANDARD sets 2 and TRACKER_METHOD_MARKERLESS sets 4.
     */
    private int m_iActiveTrackingMethods;

    /**
     * Created in Initialise; each use checks it for null and falls back to a default such as 0,
     * {0, 0}, false or no action.
     */
    private CameraPreviewAndRender m_CameraPreviewAndRender = null;

    private Quaternion m_ArbiOrientation;
    private Vector3    m_ArbiPosition;

    private Quaternion m_FloorOrientation;
    private Vector3    m_FloorPosition;

    /**
     * Latest gyro rotation, written by updateGyro and read by updateArbi under the instance lock;
     * null until updateGyro first runs.
     */
    private com.jme3.math.Quaternion mGyroOrientation;

    /**
     * Last rotation code from getOrientation, compared on each frame so the native watermark
     * matrices are rebuilt only when it changes.
     */
    private int        m_DeviceOrientation;

    int m_ScreenWidth;
    int m_ScreenHeight;

    public boolean m_ProcessingFrame = false;
    public boolean m_DoProcessFrameAsAsync = true;

    public float m_Tracking_FrameRate;
    /**
     * Frame-rate bookkeeping for UpdateTrackingFrameRate; despite its name, m_Tracking_Rate holds
     * summed milliseconds, not a rate.
     */
    public long  m_Tracking_LastSystemTimeMS;
    public long  m_Tracking_NumberFrames;
    public float m_Tracking_Rate;

    // Native libraries
    static {
        // Runs when the class is initialised, so the native methods are bound before any instance
        // exists.
        System.loadLibrary("CyrerixPlugin");
        System.loadLibrary("CyrerixCV");
    }

    // Constructor
    public CyrerixAR()
    {
        // Each construction replaces the shared instance, so a directly created object becomes
        // what getInstance returns.
        m_Instance            = this;
        m_ArbiOrientation     = new Quaternion();
        m_ArbiPosition        = new Vector3();
        m_FloorOrientation    = new Quaternion();
        m_FloorPosition       = new Vector3();
    }

    public void updateGyro() {

        // The head tracker fills a 4x4 matrix as 16 floats from offset 0, which jME then turns
        // into a rotation quaternion.
        float[] rot = new float[16];
        m_HeadTracker.getLastHeadView(rot, 0);

        Matrix4f gyroMatrix = new Matrix4f(rot);

        // Convert to Quaternion.
        com.jme3.math.Quaternion gyroQuaternion = gyroMatrix.toRotationQuat();

        // Pairs with the locked read in updateArbi.
        synchronized (this) {
            this.mGyroOrientation = gyroQuaternion;
        }

    }

    public void updateArbi(float timestamp) {

        com.jme3.math.Quaternion rotation;

        synchronized (this) {
            rotation = this.mGyroOrientation;
        }

        if(rotation != null){
            // Native code gets the raw gyro quaternion and the timestamp; of the returned array
            // only indices 0 to 2 and 7 to 9 are used here.
            float[] nOut = nGetArbi(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW(), timestamp);
            // Rotate half a turn about Z, apply the gyro rotation, then half a turn about X.
            com.jme3.math.Quaternion q = new com.jme3.math.Quaternion();
            q.fromAngleAxis(FastMath.PI, new Vector3f(0,0,1));
            // multLocal multiplies on the right, so q ends up as Rz(pi) * gyro * Rx(pi).
            q.multLocal(rotation);
            com.jme3.math.Quaternion q2 = new com.jme3.math.Quaternion();
            q2.fromAngleAxis(FastMath.PI, new Vector3f(1,0,0));
            q.multLocal(q2);

            // X and Z of the native position are negated and Y is kept, e.g. native (1, 2, 3)
            // gives (-1, 2, -3); the floor position below is copied unchanged.
            m_ArbiPosition.set(-nOut[0], nOut[1], -nOut[2]);
            m_ArbiOrientation.set(q.getX(), q.getY(), q.getZ(), q.getW());

            m_FloorPosition.set(nOut[7], nOut[8], nOut[9]);
            // The floor uses the same composed rotation as the arbitrary-track pose.
            m_FloorOrientation.set(q.getX(), q.getY(), q.getZ(), q.getW());
        }
        else
        {
            // fail
            m_ArbiPosition.set(0,0,0);
            // Resets to the origin and identity rotation; the floor pose keeps its previous
            // values.
            m_ArbiOrientation.set(0,0,0,1);

            Log.e("Cyrerix", "Failed to get Gyro Data. Does your device have a working Gyroscope?");

        }
    }

    public void ProcessFrame(byte[] pData, int width, int height, int iProcessMode, int nTrackingMethod)
    {
        // The watermark is drawn only while the native isFree check returns true, and its matrices
        // are refreshed first if the screen rotation changed since the last frame.
        if( getInstance().isFree() )
        {
            if( m_DeviceOrientation != getOrientation() )
            {
                m_DeviceOrientation = getOrientation();
                getInstance().nUpdateWatermarkMatricies(m_DeviceOrientation);
            }
            getInstance().nRenderWatermark(10.0);
        }

        // For marker-less tracking the gyro is sampled and passed to native code before the frame,
        // so processing uses the current device orientation.
        if (nTrackingMethod == TRACKER_METHOD_MARKERLESS ){
            updateGyro();
            nSetSensedOrientation(new float[] { mGyroOrientation.getX(), mGyroOrientation.getY(), mGyroOrientation.getZ(), mGyroOrientation.getW() });
        }

        nProcessFrame(pData, width, height, iProcessMode, nTrackingMethod);
    }
    /**
     * Maps display rotation to the codes the native watermark functions take: 0 degrees gives 1,
     * 90 gives 4, 180 gives 2, 270 gives 3, anything else 0. Needs the context stored by
     * Initialise.
     */
    private int getOrientation(){
        int screenOrientation;
        switch (((WindowManager) getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_0: screenOrientation = 1; break;
            case Surface.ROTATION_90: screenOrientation = 4; break;
            case Surface.ROTATION_180: screenOrientation = 2; break;
            case Surface.ROTATION_270: screenOrientation = 3; break;
            default: screenOrientation = 0; break;
        }
        return screenOrientation;
    }

    /**
     * Creates the shared instance on first call; because the constructor also stores itself, an
     * instance constructed earlier is returned instead.
     */
    public static CyrerixAR getInstance()
    {
        if(m_Instance == null)
        {
            m_Instance = new CyrerixAR();
        }
        return m_Instance;
    }

    public boolean Initialise(Activity activity) {

        Log.d("Cyrerix", "CyrerixAR initialise called");

        m_Context            = activity;
        m_Activity           = activity;
        m_ScreenHeight       = activity.getWindow().getDecorView().getHeight();
        m_ScreenWidth        = activity.getWindow().getDecorView().getWidth();
        m_HeadTracker        = new HeadTracker(m_Context);
        m_Tracking_FrameRate = 0.0f;
        m_Tracking_NumberFrames = 0;
        m_Tracking_Rate      = 0.0f;
        m_Tracking_LastSystemTimeMS = System.currentTimeMillis();

        // Stored before the first frame, so ProcessFrame updates the watermark matrices only after
        // a real rotation change.
        m_DeviceOrientation = getOrientation();

        if(m_Context != null)
        {
            // Check for cameras on the device and add them to the list.
            boolean bHasCamera = m_Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            // Without the camera feature the index list is not built here. GetNumberOfCameras,
            // which startCamera also calls, builds it later.
            if (bHasCamera)
            {
                getCameraIndexes();
            }

            // The renderer exists whenever a context is present and is initialised with it before
            // native Init runs.
            m_CameraPreviewAndRender = new CameraPreviewAndRender();
            if(m_CameraPreviewAndRender != null) {
                m_CameraPreviewAndRender.initialise(m_Context);
            }
        }

        // The native initialisation result is what Initialise returns.
        return Init();
    }

    public void Deinitialise()
    {
        // The renderer is torn down before the camera is released and before native Deinit.
        if(m_CameraPreviewAndRender != null)
        {
            m_CameraPreviewAndRender.deinitialise();
        }

        stopCamera();
        Deinit();
    }

    public void startCamera(int Id, int nWidth, int nHeight)
    {
        // Id is a position in the camera index list, which GetNumberOfCameras builds if empty; an
        // out-of-range Id opens no camera, but head tracking still starts.
        if(Id > -1 && Id < GetNumberOfCameras()) {
           setCameraFromIndex(m_aiCameraIndexes.get(Id), nWidth, nHeight);
        }
        // Started after setCameraFromIndex, because the stopCamera inside it stops the head
        // tracker.
        m_HeadTracker.startTracking();
    }

    /**
     * Needs Initialise first, since the head tracker it stops is created there.
     */
    public void stopCamera()
    {
        Log.d("Cyrerix", "stopCamera() called");

        if(m_CameraPreviewAndRender != null) {
            m_CameraPreviewAndRender.StopCamera();
        }
        releaseCamera();
        Log.d("Cyrerix", "stopCamera() finished");
        m_HeadTracker.stopTracking();
    }

    public int[] getCameraResolution() {
        // Width then height; stays {0, 0} without a renderer.
        int[] nRes = new int[]{0,0};

        if(m_CameraPreviewAndRender != null)
        {
            nRes[0] = m_CameraPreviewAndRender.getWidth();
            nRes[1] = m_CameraPreviewAndRender.getHeight();
        }

        return nRes;
    }

    public int getTextureHandle() {

        int nRet = 0;

        if(m_CameraPreviewAndRender != null)
        {
            nRet = m_CameraPreviewAndRender.getTextureHandle();
        }
        return nRet;
    }

    public float getCameraDisplayFrameRate() {
        float fRet = 0f;
        if(m_CameraPreviewAndRender != null)
        {
            fRet = m_CameraPreviewAndRender.getCameraDisplayFrameRate();
        }
        return fRet;
    }

    public float getTrackerFrameRate() {
        return m_Tracking_FrameRate;
    }

    public int GetActiveTrackerMedthods(){
        return m_iActiveTrackingMethods;
    }

    public void setProcessingFrame(boolean bProcessingFrame )
    {
        m_ProcessingFrame = bProcessingFrame;
    }

    @SuppressWarnings("unused")
    public void setProcessFrameAsAsync(boolean bDoAsync )
    {
        m_DoProcessFrameAsAsync = bDoAsync;
    }

    @SuppressWarnings("unused")
    public int GetNumberOfCameras()
    {
        // The list is built lazily and rebuilt whenever it is empty, so with no cameras the system
        // is queried again on every call.
        if(m_aiCameraIndexes == null || m_aiCameraIndexes.size() == 0)
        {
            getCameraIndexes();
        }
        return m_aiCameraIndexes.size();
    }

    public void update()
    {
        if(m_CameraPreviewAndRender != null)
        {
            m_CameraPreviewAndRender.Update(this);
        }
    }

    public void NativeRender()
    {
        if(m_CameraPreviewAndRender != null)
        {
            m_CameraPreviewAndRender.NativeRender();
        }
    }

    public boolean render()
    {
        boolean bRet = false;
        if(m_CameraPreviewAndRender != null)
        {
            bRet = m_CameraPreviewAndRender.render();
        }
        return bRet;
    }

    /**
     * Each call counts one frame and adds the milliseconds since the previous call; once the sum
     * passes 1000 ms, the rate is frames divided by seconds and both counters reset. E.g. 30 calls
     * 35 ms apart sum to 1050 ms, giving 30 / 1.05, about 28.6 frames per second.
     */
    public void UpdateTrackingFrameRate()
    {
        long NowTime = System.currentTimeMillis();
        long Delta = NowTime - m_Tracking_LastSystemTimeMS;

        m_Tracking_LastSystemTimeMS = NowTime;

        m_Tracking_NumberFrames++;
        m_Tracking_Rate += Delta;

        if( m_Tracking_Rate > 1000.0f )
        {
            m_Tracking_FrameRate = m_Tracking_NumberFrames / (m_Tracking_Rate * 0.001f );

            m_Tracking_NumberFrames = 0L;
            m_Tracking_Rate = 0.0f;
        }
    }


    private void setCameraFromIndex(int nIdx, int nWidth, int nHeight) {

        // A camera still open from an earlier start is released first. If open throws, m_Camera
        // stays null, and null is what the renderer receives.
        stopCamera();
        try {
            m_Camera  = Camera.open(nIdx);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.e("Cyrerix", "Camera " + nIdx + " could not be opened", e);
        } finally {
            if(m_CameraPreviewAndRender != null) {
                m_CameraPreviewAndRender.SetCamera(m_Camera, nWidth, nHeight);
            }
        }
    }

    /**
     * Nulling the field makes a repeated call a no-op apart from the log.
     */
    private void releaseCamera() {
        Log.d("Cyrerix", "releaseCamera() called");
        if (m_Camera != null) {
            m_Camera.release();        // release the camera for other applications
            m_Camera = null;
        }
    }

    /**
     * Fills the list with 0 to n-1, so list position and camera id match; two cameras give [0, 1].
     */
    private void getCameraIndexes()
    {
        m_aiCameraIndexes = new ArrayList<>();
        int numCams = Camera.getNumberOfCameras();
        for(int i = 0; i < numCams; i++)
        {
            m_aiCameraIndexes.add(i);
        }
    }

    public Object GetTrackable(int index)
    {
        if(m_CameraPreviewAndRender != null)
        {
           return m_CameraPreviewAndRender.getTrackable(index);
        }
        else
        {
           return GetTrackableFromLibrary(index);
        }
    }

    @SuppressWarnings("unused")
    public void SetTrackingEnabled(boolean bEnable){
        if(m_CameraPreviewAndRender != null)
        {
            m_CameraPreviewAndRender.setTrackingEnabled( bEnable );
        }
    }

    public boolean EnableTrackingMethod(int TrackingMethod){
        // Sets bit (1 << TrackingMethod): enabling STANDARD (1) and then MARKERLESS (2) gives 2 |
        // 4 = 6, and disabling STANDARD afterwards leaves 4.
        m_iActiveTrackingMethods |=( 1 << TrackingMethod );
        Log.d("Cyrerix", "EnableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);
        return true;
    }

    public boolean DisableTrackingMethod(int TrackingMethod){
        // Clears only that bit, so disabling a method that is not enabled leaves the set
        // unchanged.
        m_iActiveTrackingMethods &=~( 1 << TrackingMethod );
        Log.d("Cyrerix", "DisableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);
        return true;
    }

    // JNI External functions
    public float GetPluginVersion() {
        return nGetPluginVersion();
    }

    public boolean Init(){
        return nInit();
    }
    public void Deinit(){
        nDeinit();
    }

    public boolean AddTrackableSet(byte[] trackableSet, int nTrackingMethod) {
        return nAddTrackableSet(trackableSet, nTrackingMethod);
    }

    public void SetMaximumSimultaneousTracking(int number){
        nSetMaximumSimultaneousTracking(number);
    }

    public boolean GetMarkerRecoveryStatus(){
        return nGetMarkerRecoveryStatus();
    }

    public void SetMarkerRecoveryStatus(boolean status){
        nSetMarkerRecoveryStatus(status);
    }

    public int GetNumberOfTrackables(){
        return nGetNumberOfTrackables();
    }

    public int GetNumberOfDetectedTrackables(){
        return nGetNumberOfDetectedTrackables();
    }

    public float[] GetProjectionMatrix(float cameraWidth, float cameraHeight) {
        return nGetProjectionMatrix(cameraWidth,cameraHeight);
    }

    public Object GetTrackableFromLibrary(int index) {
        return nGetTrackable(index);
    }

    public void Get(float[] transform, byte[] idBuffer) {
        nGet(transform, idBuffer);
    }

    public void ArbiTrackStart(float xy, float xz, float xw, float yx, float yy, float yz, float yw){
        nArbiTrackStart(xy, xz, xw, yx, yy, yz, yw);
    }
    /**
     * Package-level accessor that getOrientation reaches through the shared instance.
     */
    Context getContext() {
        return m_Context;
    }

    public void ArbiTrackStop(){
        nArbiTrackStop();
    }

    public boolean ArbiTrackIsTracking(){
        return nArbiTrackIsTracking();
    }

    /**
     * Gates the watermark in ProcessFrame.
     */
    boolean isFree()	{ return nIsFree(); }

    public void SetApiKey(byte[] apiKey){
        // Key bytes are decoded as UTF-8 and sent with this app's package name, which needs the
        // context from Initialise.
        String key = new String(apiKey, Charset.forName("UTF-8"));
        nSetApiKey(key,m_Context.getPackageName());
    }

    public boolean GetExtensibleMarkersStatus(){
        return nGetExtensibleMarkersStatus();
    }

    public void SetExtensibleMarkers(boolean status){
        nSetExtensibleMarkers(status);
    }

    private native float nGetPluginVersion();
    private native boolean nInit();
    private native void nDeinit();
    private native boolean nAddTrackableSet(byte[] trackableSet, int technique);
    private native void nSetMaximumSimultaneousTracking(int number);
    private native boolean nGetMarkerRecoveryStatus();
    private native void nSetMarkerRecoveryStatus(boolean status);
    private native int nGetNumberOfTrackables();
    private native int nGetNumberOfDetectedTrackables();
    private native float[] nGetProjectionMatrix(float cameraWidth, float cameraHeight);
    private native Object nGetTrackable(int index);
    private native void nGet(float[] data, byte[] state);
    private native void nArbiTrackStart(float xy, float xz, float xw, float yx, float yy, float yz, float yw);
    private native void nArbiTrackStop();
    private native boolean nArbiTrackIsTracking();
    private native void nSetApiKey(String apiKey, String packageName);
    private native boolean nIsFree();
    private native boolean nGetExtensibleMarkersStatus();
    private native void nSetExtensibleMarkers(boolean status);

    /**
     * rotated receives ProcessFrame's iProcessMode, and technique receives its tracking method.
     */
    private native void nProcessFrame(byte[] arIn, int width, int height, int rotated, int technique);
    private native float[] nGetArbi(float x, float y, float z, float w, float timestamp);
    private native void nSetSensedOrientation(float[] fOrientationQuaternion);
    native void nInitialiseWatermark(int width, int height, int orientation, int nWaterMarkPos);
    /**
     * ProcessFrame calls nRenderWatermark with 10.0 each time the watermark is drawn, and calls
     * nUpdateWatermarkMatricies only when the rotation code changes.
     */
    native void nRenderWatermark(double timeInSeconds);
    native void nUpdateWatermarkMatricies(int orientation);
}
