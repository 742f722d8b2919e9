package unnamed;

import android.util.Log;

public final class Fields {
    /**
     * Logs that the named view or property was never set; the caller then throws.
     */
    public static void uninitialized(String name) {
        Log.e("Zevy", name + " was never initialized");
    }
}
