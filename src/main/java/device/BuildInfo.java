/*
 * Captures the platform SDK level once, when an instance is constructed.
 */
package device;

import android.os.Build;

public class BuildInfo {

    public final int sdkVersion;

    public BuildInfo() {
        this.sdkVersion = Build.VERSION.SDK_INT;
    }
}
