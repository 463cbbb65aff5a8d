/*
 * Sends an exception's message and stack trace to the Android error log.
 */
package logging;

import android.util.Log;

public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public void logException(Exception e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
