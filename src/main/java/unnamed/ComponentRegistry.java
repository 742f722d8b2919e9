package unnamed;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Saves each provider's Bundle under its key and hands each saved Bundle back once.
 */
public final class ComponentRegistry {
    private final Map<String, Supplier<Bundle>> providers = new HashMap<>();
    private Bundle restored;

    public void registerProvider(String key, Supplier<Bundle> provider) {
        providers.put(key, provider);
    }

    /**
     * Returns the Bundle saved under key before re-creation, or null, and forgets it.
     */
    public Bundle consumeRestoredState(String key) {
        if (restored == null) return null;
        Bundle state = restored.getBundle(key);
        restored.remove(key);
        return state;
    }

    void restore(Bundle saved) {
        restored = saved;
    }

    Bundle save() {
        Bundle out = new Bundle();
        for (Map.Entry<String, Supplier<Bundle>> entry : providers.entrySet()) out.putBundle(entry.getKey(), entry.getValue().get());
        return out;
    }
}
