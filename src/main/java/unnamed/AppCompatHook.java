package unnamed;

import android.os.Bundle;

import org.landeno.zevy.MainActivity;

import java.util.function.Supplier;

/**
 * Saved-state provider: keeps isCopied, the one piece of screen state the prefs don't hold.
 */
public final class AppCompatHook implements Supplier<Bundle> {
    private final MainActivity activity;

    public AppCompatHook(MainActivity activity) {
        this.activity = activity;
    }

    @Override public Bundle get() {
        Bundle state = new Bundle();
        state.putBoolean("isCopied", activity.isCopied);
        return state;
    }
}
