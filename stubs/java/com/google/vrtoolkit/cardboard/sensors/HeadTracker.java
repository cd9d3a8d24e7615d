// Replacement for the Cardboard SDK's head tracker (not served), written from CyrerixAR's calls:
// it follows the device's rotation-vector sensor.
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class HeadTracker implements SensorEventListener {

    private final SensorManager mSensorManager;
    private final float[] mHeadView = new float[16];

    public HeadTracker(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Matrix.setIdentityM(mHeadView, 0);
    }

    public void startTracking() {
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        mSensorManager.unregisterListener(this);
    }

    /** Writes the 16 floats of the latest rotation matrix from offset; the identity before any reading. */
    public synchronized void getLastHeadView(float[] headView, int offset) {
        System.arraycopy(mHeadView, 0, headView, offset, 16);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mHeadView, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
