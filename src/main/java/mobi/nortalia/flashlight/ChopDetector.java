/*
 * Recognises a chop gesture from accelerometer readings and reports it through
 * ChopDetectionListener. A reading with x above a sensitivity-derived threshold and negative y
 * arms the detector and stamps the time. A later reading with both x and y negative, within 256 ms
 * of that stamp, disarms it and fires onChop.
 */
package mobi.nortalia.flashlight;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ChopDetector implements SensorEventListener {

    static int DEFAULT_CHOP_SENSITIVITY = 75;

    private int sensitivity = DEFAULT_CHOP_SENSITIVITY;
    private long lastDetectTime = System.currentTimeMillis();
    private boolean isChop = false;
    private final ChopDetectionListener listener;

    public interface ChopDetectionListener {
        void onChop();
    }

    ChopDetector(ChopDetectionListener listener, int sensitivity) {
        this.listener = listener;
        this.sensitivity = sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];

        // The threshold is (100 - sensitivity) percent of 100. At the default 75 it is 25.0 m/s²,
        // so a higher sensitivity lowers the bar, and sensitivity 100 gives 0. The double literal
        // keeps the division from truncating to 0.
        if (x > (100 - sensitivity)/100d * 100 && y < 0) {
            lastDetectTime = getCurrentTime();
            isChop = true;
        }
        else if (isChop && x < 0 && y < 0) {
            long now = getCurrentTime();
            // A return swing that arrives later than 256 ms is ignored and the detector stays
            // armed. The next strong swing then re-stamps the time.
            if (now - lastDetectTime < 256) {
                isChop = false;
                listener.onChop();
            }
        }
    }
}
