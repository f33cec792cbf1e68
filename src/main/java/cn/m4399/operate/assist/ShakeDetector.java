/*
 * Watches the gravity sensor for a device lying face up, where z is about +9.8, that turns face
 * down within 2 seconds. When that happens and no account dialog is showing, the detector clears
 * the ASSIST_HIDE_DIALOG reason on the account wrapper and reports click 144. init must run before
 * start; start does nothing when the hide-on-start setting is on or no sensor was found.
 */
package cn.m4399.operate.assist;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.provider.SdkCore;

public class ShakeDetector implements SensorEventListener {

    /**
     * Static and shared by every instance: any init that finds a sensor sets it true, and nothing
     * resets it.
     */
    private static boolean sensorAvailable;

    private SensorManager sensorManager;
    private Sensor sensor;
    private boolean registered;

    /**
     * lastHighTimestamp holds the event time in nanoseconds of the latest face-up reading;
     * canTrigger turns false on a face-up reading and true again on the next face-down one.
     */
    private long lastHighTimestamp = 0;
    private boolean canTrigger = true;
    private static final float NS_TO_S = 1e-9f;

    public static boolean isAvailable() {
        return sensorAvailable;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // 当z轴在 9.7 与 9.8 之间时，记录时间。
            if (event.values[2] > 9.7 && event.values[2] < 9.8) {
                lastHighTimestamp = event.timestamp;
                if (canTrigger) {
                    canTrigger = false;
                }
            } else if (!canTrigger && event.values[2] < -9.77 && event.values[2] > -9.8) {
                canTrigger = true;
                float deltaTime = (event.timestamp - lastHighTimestamp) * NS_TO_S;
                if (deltaTime < 2.0f && !SdkCore.getInstance().getAccountWrapper().isDialogShowing()) {
                    SdkCore.getInstance().getAccountWrapper().
                            onReasonCleared(AssistController.ShowReason.ASSIST_HIDE_DIALOG);
                    ClickEventReporter.reportClick(144);
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void start() {
        if (FabHideDialog.shouldHideOnStart()) {
            stop();
            return;
        }
        // The registered flag stops a second registration of the same listener.
        if (sensorAvailable && !registered) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            registered = true;
        }
    }

    public void stop() {
        // Does nothing when init found no sensor or the listener is already unregistered.
        if (sensorManager == null || !registered) {
            return;
        }
        sensorManager.unregisterListener(this, sensor);
        registered = false;
    }

    public void init(Activity activity) {
        int sensorType = Sensor.TYPE_GRAVITY;
        Logger.logError("Init, get sensor %s", sensorType);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(sensorType);
        // With no gravity sensor, the manager is dropped, so stop has nothing to unregister.
        if (sensor == null) {
            sensorManager = null;
        } else {
            sensorAvailable = true;
        }
    }
}
