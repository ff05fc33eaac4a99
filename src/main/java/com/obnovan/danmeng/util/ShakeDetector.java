/*
 * Turns accelerometer readings into shake callbacks. The constructor registers at UI rate right
 * away, so a detector is live as soon as it exists and holds the sensor until stop. Each event is
 * reduced to its total acceleration in units of g and compared with the threshold, and
 * lastShakeTime spaces the reports out.
 */
package com.obnovan.danmeng.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer from its creation until stop() and reports a shake: an
 * acceleration above SHAKE_THRESHOLD_GRAVITY times earth gravity, at most once per
 * SHAKE_INTERVAL ms.
 */
public class ShakeDetector implements SensorEventListener {

    public static final float SHAKE_THRESHOLD_GRAVITY = 2.5F;

    public static final long SHAKE_INTERVAL = 1000;

    private final SensorManager sensorManager;

    private OnShakeListener onShakeListener;

    /**
     * Starting one interval in the past lets the first qualifying event be reported at once.
     */
    private long lastShakeTime = -SHAKE_INTERVAL;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        start();
    }

    private void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer nothing is registered and no shake is ever reported; stop then
        // does nothing.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Gravity alone gives about 1 g at rest. For example, readings of (20, 10, 9.81) m/s²
        // become about (2.04, 1.02, 1.0) g, with a magnitude near 2.49, just below the threshold.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = SystemClock.elapsedRealtime();
            // Strong readings inside the interval are dropped and do not move lastShakeTime.
            if (now - lastShakeTime >= SHAKE_INTERVAL) {
                lastShakeTime = now;
                // A shake with no listener set still uses up the interval.
                if (onShakeListener != null) {
                    onShakeListener.onShake();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
