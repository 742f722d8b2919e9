/*
 * Restores the registry's saved Bundle before the context listeners run in onCreate, so a listener
 * can read state that a provider saved before re-creation. onSaveInstanceState writes every
 * provider's Bundle under the same "registry" key that onCreate reads. A Back press goes to the
 * first active callback, in order of registration, whose owner is not destroyed. Only when no
 * callback qualifies does it fall back to the platform default.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Activity base that keeps registered state across re-creation, runs context listeners at the
 * start of onCreate and routes Back to active callbacks.
 */
public class BaseActivity extends Activity {
    public final SavedStateController savedStateController = new SavedStateController();
    private final List<Consumer<Context>> contextListeners = new ArrayList<>();
    private final BackDispatcher backDispatcher = new BackDispatcher();

    public static final class SavedStateController {
        public final ComponentRegistry registry = new ComponentRegistry();
    }

    /**
     * Keeps each callback while its owner is not destroyed.
     */
    public static final class BackDispatcher {
        private final Map<CaptchaState, Activity> callbacks = new LinkedHashMap<>();

        /**
         * Adding the same callback again replaces its owner but keeps its first place in the
         * order, because LinkedHashMap keeps insertion order when a key is put again.
         */
        public void addCallback(Activity owner, CaptchaState callback) {
            callbacks.put(callback, owner);
        }
    }

    public final void addContextAvailableListener(Consumer<Context> listener) {
        contextListeners.add(listener);
    }

    public final BackDispatcher getBackDispatcher() {
        return backDispatcher;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Restoring comes first: a listener such as ContextHook that called consumeRestoredState
        // before this line would get null. A null savedInstanceState also leaves
        // consumeRestoredState returning null.
        savedStateController.registry.restore(savedInstanceState == null ? null : savedInstanceState.getBundle("registry"));
        for (Consumer<Context> listener : contextListeners) listener.accept(this);
        super.onCreate(savedInstanceState);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("registry", savedStateController.registry.save());
    }

    @Override public void onBackPressed() {
        for (Map.Entry<CaptchaState, Activity> entry : backDispatcher.callbacks.entrySet()) {
            if (entry.getKey().active && !entry.getValue().isDestroyed()) {
                entry.getKey().handleOnBackPressed();
                return;
            }
        }
        super.onBackPressed();
    }
}
