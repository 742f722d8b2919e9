package unnamed;

import android.content.Context;
import android.os.Bundle;

import org.landeno.zevy.MainActivity;

import java.util.function.Consumer;

/**
 * When the context is available, gives isCopied back from the state AppCompatHook saved.
 */
public final class ContextHook implements Consumer<Context> {
    private final MainActivity activity;

    public ContextHook(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void accept(Context context) {
        Bundle state = activity.savedStateController.registry.consumeRestoredState("androidx:appcompat");
        if (state != null) activity.isCopied = state.getBoolean("isCopied");
    }
}
