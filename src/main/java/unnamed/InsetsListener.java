package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads its view by the window insets of the given WindowInsets.Type bits.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    private final int types;

    public InsetsListener(int types) {
        this.types = types;
    }

    @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Insets insets = windowInsets.getInsets(types);
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
    }
}
