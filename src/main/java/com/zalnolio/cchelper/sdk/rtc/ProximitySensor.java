package com.zalnolio.cchelper.sdk.rtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.ThreadUtils;

/**
 * Watches the default proximity sensor and the phone call state. After each near or far reading
 * the Runnable runs, and the client then reads isNear().
 */
public class ProximitySensor implements SensorEventListener {

    private Logger mLogger = Logger.getInstance();
    // This class should be created, started and stopped on one thread
    // (e.g. the main thread).
    private final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();

    private final Runnable callback;
    private final SensorManager sensorManager;
    private final TelephonyManager telephonyManager;
    private final CallStateListener callStateListener = new CallStateListener();
    private Sensor proximitySensor = null;
    private boolean near = false;
    private boolean inCall = false;

    /**
     * inCall becomes true only on OFFHOOK and false only on IDLE. RINGING leaves it unchanged, so
     * an unanswered ringing call does not count as being in a call.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            mLogger.d("--[Listener]@@@@ ringing:" + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mLogger.d("[Listener]incoming :" + incomingNumber);
                    inCall = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    mLogger.d("[Listener]wait ringing:" + incomingNumber);
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Construction
     */
    static ProximitySensor create(Context context, Runnable sensorStateListener) {
        return new ProximitySensor(context, sensorStateListener);
    }

    public boolean isInCall() {
        return inCall;
    }

    /**
     * The call state listener is registered here, so isInCall() follows calls from creation
     * until stop(), whether or not start() is ever called.
     */
    private ProximitySensor(Context context, Runnable sensorStateListener) {
        mLogger.d("AppRTCProximitySensor" + "AppRTCProximitySensor"
                + ThreadUtils.getThreadInfo());
        callback = sensorStateListener;
        sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Activates the proximity sensor. Also do initialization if called for the
     * first time.
     */
    public boolean start() {
        checkThread();
        mLogger.d("AppRTCProximitySensor" + "start" + ThreadUtils.getThreadInfo());
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // initSensor caches the sensor, so repeated start() calls look it up only once. False
        // means the device has no proximity sensor and nothing was registered.
        if (!initSensor()) {
            // Proximity sensor is not supported on this device.
            return false;
        }
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    /** Deactivates the proximity sensor. */
    public void stop() {
        checkThread();
        mLogger.d("AppRTCProximitySensor" + "stop" + ThreadUtils.getThreadInfo());
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        // Calling stop() before a successful start, or on a device without the sensor, leaves
        // the sensor alone.
        if (proximitySensor == null) {
            return;
        }

        sensorManager.unregisterListener(this, proximitySensor);
    }

    /** Getter for last reported state. Set to true if "near" is reported. */
    public boolean isNear() {
        checkThread();
        return near;
    }

    // SensorEventListener implementation.
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        checkThread();
        ThreadUtils.assertIsTrue(sensor.getType() == Sensor.TYPE_PROXIMITY);
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.e("AppRTCProximitySensor", "The values returned by this sensor cannot be trusted");
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        checkThread();

        ThreadUtils.assertIsTrue(event.sensor.getType() == Sensor.TYPE_PROXIMITY);
        // A reading below the sensor's maximum range counts as near, with the range capped at 5.
        // With a max range of 8, a reading of 4.9 is near and 5.0 is far. With a max range of 1,
        // only readings under 1 are near.
        float maxRange = proximitySensor.getMaximumRange() > 5.0 ? 5 : proximitySensor.getMaximumRange();
        if (event.values[0] < maxRange) {
            // if sensor is less than the maximum range => User is close to the screen.
            mLogger.d("AppRTCProximitySensor"
                    + "Proximity sensor => NEAR state");
            near = true;
        } else {
            mLogger.d(
                    "AppRTCProximitySensor" + "Proximity sensor => FAR state");
            near = false;
        }
        // Report about new state to listening client. Client can then call
        // isNear() to query the current state.
        if (callback != null) {
            callback.run();
        }
        mLogger.d("AppRTCProximitySensor"
                + "onSensorChanged" + ThreadUtils.getThreadInfo()
                + ": "
                + "accuracy=" + event.accuracy
                + ", timestamp=" + event.timestamp + ", distance="
                + event.values[0]);

    }

    /**
     * Get default proximity sensor if it exists.
     */
    private boolean initSensor() {
        if (proximitySensor == null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor == null) {
                return false;
            }
            logSensorInfo();
        }
        return true;
    }

    /** Helper method for logging information about a sensor. */
    private void logSensorInfo() {
        if (proximitySensor == null) {
            return;
        }
        StringBuilder info = new StringBuilder("Proximity sensor: ");
        info.append("name=").append(proximitySensor.getName());
        info.append(", vendor: ").append(proximitySensor.getVendor());
        info.append(", power: ").append(proximitySensor.getPower());
        info.append(", resolution: ").append(proximitySensor.getResolution());
        info.append(", max range: ").append(proximitySensor.getMaximumRange());
        // Each optional field is added only on API levels that provide its getter, so older
        // devices never call a missing method.
        if (Build.VERSION.SDK_INT >= 9) {
            info.append(", min delay: ").append(proximitySensor.getMinDelay());
        }
        if (Build.VERSION.SDK_INT >= 20) {
            // Added in API level 20.
            info.append(", type: ").append(proximitySensor.getStringType());
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // Added in API level 21.
            info.append(", max delay: ").append(proximitySensor.getMaxDelay());
            info.append(", reporting mode: ").append(proximitySensor.getReportingMode());
            info.append(", isWakeUpSensor: ").append(proximitySensor.isWakeUpSensor());
        }
        mLogger.d("AppRTCProximitySensor"
                + info.toString());
    }

    /** Throws if the method is not called on a valid thread. */
    private void checkThread() {
        if (!threadChecker.calledOnValidThread()) {
            throw new IllegalStateException("Method is not called on valid thread");
        }
    }

}
