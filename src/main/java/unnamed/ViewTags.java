package unnamed;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Each view's insets listener, as ViewInsets set it.
 */
public final class ViewTags {
    public static final WeakHashMap<View, InsetsListener> tags = new WeakHashMap<>();
}
