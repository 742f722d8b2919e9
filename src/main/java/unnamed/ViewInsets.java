/*
 * Installs an InsetsListener on a view, replacing any earlier listener.
 */
package unnamed;

import android.view.View;

public final class ViewInsets {
    public static void setInsetsListener(View view, InsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
