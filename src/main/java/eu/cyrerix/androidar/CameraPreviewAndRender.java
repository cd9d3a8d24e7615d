package eu.cyrerix.androidar;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;

/**
 * Streams the camera preview into an external GL texture that the host renders, and hands each
 * preview frame to CyrerixAR for tracking.
 */
public class CameraPreviewAndRender implements Camera.PreviewCallback {

    private int m_TextureHandle;
    private SurfaceTexture m_SurfaceTexture;
    private Camera m_Camera;
    private int m_Width;
    private int m_Height;

    private volatile boolean m_TrackingEnabled = true;
    private boolean m_NewImage = false;
    // A frame waiting for Update when frames are not processed asynchronously.
    private volatile byte[] m_PendingFrame;
    // The library's trackables as they stood after the last processed frame.
    private volatile Object[] m_Trackables = new Object[0];

    // Counted by the same rule as CyrerixAR.UpdateTrackingFrameRate.
    private float m_Display_FrameRate;
    private long  m_Display_LastSystemTimeMS = System.currentTimeMillis();
    private long  m_Display_NumberFrames;
    private float m_Display_Rate;

    public void initialise(Context context)
    {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        m_TextureHandle = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_TextureHandle);
        m_SurfaceTexture = new SurfaceTexture(m_TextureHandle);
    }

    public void deinitialise()
    {
        StopCamera();
        m_SurfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[]{m_TextureHandle}, 0);
    }

    /**
     * Previews the camera at its supported size nearest to width×height into the texture, with
     * frames handed back through NV21-sized buffers. A null camera (none could be opened) starts
     * nothing.
     */
    public void SetCamera(Camera camera, int width, int height)
    {
        m_Camera = camera;
        if(camera == null)
        {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        for(Camera.Size size : params.getSupportedPreviewSizes())
        {
            if(best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height))
            {
                best = size;
            }
        }
        params.setPreviewSize(best.width, best.height);
        camera.setParameters(params);
        m_Width  = best.width;
        m_Height = best.height;

        try {
            camera.setPreviewTexture(m_SurfaceTexture);
        } catch (IOException e) {
            Log.e("Cyrerix", "Failed to set the camera preview texture", e);
        }
        // Two buffers, so the camera fills one while the other is tracked.
        int nBufferSize = m_Width * m_Height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        camera.addCallbackBuffer(new byte[nBufferSize]);
        camera.addCallbackBuffer(new byte[nBufferSize]);
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
    }

    public void StopCamera()
    {
        if(m_Camera != null)
        {
            m_Camera.stopPreview();
            m_Camera.setPreviewCallbackWithBuffer(null);
            m_Camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        synchronized (this) {
            m_NewImage = true;

            long NowTime = System.currentTimeMillis();
            m_Display_Rate += NowTime - m_Display_LastSystemTimeMS;
            m_Display_LastSystemTimeMS = NowTime;
            m_Display_NumberFrames++;
            if( m_Display_Rate > 1000.0f )
            {
                m_Display_FrameRate = m_Display_NumberFrames / (m_Display_Rate * 0.001f );
                m_Display_NumberFrames = 0L;
                m_Display_Rate = 0.0f;
            }
        }

        final CyrerixAR ar = CyrerixAR.getInstance();
        if(!m_TrackingEnabled || ar.m_ProcessingFrame)
        {
            camera.addCallbackBuffer(data);
            return;
        }

        ar.setProcessingFrame(true);
        if(ar.m_DoProcessFrameAsAsync)
        {
            new Thread(() -> processFrame(ar, data)).start();
        }
        else
        {
            m_PendingFrame = data;
        }
    }

    /**
     * Processes the frame that waits for it, when frames are not processed asynchronously.
     */
    public void Update(CyrerixAR ar)
    {
        byte[] data = m_PendingFrame;
        m_PendingFrame = null;
        if(data != null)
        {
            processFrame(ar, data);
        }
    }

    private void processFrame(CyrerixAR ar, byte[] data)
    {
        int nMethods = ar.GetActiveTrackerMedthods();
        for(int nMethod = 0; nMethod < 32; nMethod++)
        {
            if((nMethods & (1 << nMethod)) != 0)
            {
                ar.ProcessFrame(data, m_Width, m_Height, 0, nMethod);
            }
        }
        ar.UpdateTrackingFrameRate();

        Object[] trackables = new Object[ar.GetNumberOfTrackables()];
        for(int i = 0; i < trackables.length; i++)
        {
            trackables[i] = ar.GetTrackableFromLibrary(i);
        }
        m_Trackables = trackables;

        ar.setProcessingFrame(false);
        Camera camera = m_Camera;
        if(camera != null)
        {
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * Latches the newest camera image into the texture; true when one had arrived since the last
     * call.
     */
    public synchronized boolean render()
    {
        if(!m_NewImage)
        {
            return false;
        }
        m_NewImage = false;
        m_SurfaceTexture.updateTexImage();
        return true;
    }

    public void NativeRender()
    {
        render();
    }

    public Object getTrackable(int index)
    {
        Object[] trackables = m_Trackables;
        return index > -1 && index < trackables.length ? trackables[index] : null;
    }

    public void setTrackingEnabled(boolean bEnable)
    {
        m_TrackingEnabled = bEnable;
    }

    public synchronized float getCameraDisplayFrameRate()
    {
        return m_Display_FrameRate;
    }

    public int getTextureHandle()
    {
        return m_TextureHandle;
    }

    public int getWidth()
    {
        return m_Width;
    }

    public int getHeight()
    {
        return m_Height;
    }
}
