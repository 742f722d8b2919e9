/*
 * Starts sign-in on any editor action, whatever its actionId or event, and returns true so the
 * action counts as handled.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import org.landeno.zevy.MainActivity;
import org.landeno.zevy.R;

/**
 * The password field's keyboard action signs in.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    private final MainActivity activity;

    public EditorActionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        activity.startLogin(activity.getString(R.string.login_host));
        return true;
    }
}
