/*
 * Dispatches a click by the fixed index given at construction, not by the clicked view, so the
 * index each button gets in MainActivity must match these cases. An index outside 0–8 does
 * nothing. Most cases change activity state and then call updateViewState to pick the shown
 * screen.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.landeno.zevy.MainActivity;
import org.landeno.zevy.R;

/**
 * The click listener of MainActivity's buttons, each by the index that onCreate gives it.
 */
public final class ClickHandler implements View.OnClickListener {
    private final MainActivity activity;
    private final int          index;

    public ClickHandler(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override public void onClick(View view) {
        switch (index) {
            case 0: // btnLogin
                activity.startLogin(activity.getString(R.string.login_host));
                break;
            case 1: // btnCopy
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("tokens", activity.detailsText.getText()));
                activity.isCopied = true;
                activity.updateViewState();
                break;
            case 3: // btnDetails
                // Any visibility other than VISIBLE, INVISIBLE included, counts as hidden, so the
                // click shows the panel and flips the label.
                boolean show = activity.detailsPanel.getVisibility() != View.VISIBLE;
                activity.detailsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                activity.detailsButton.setText(show ? R.string.hide_details : R.string.show_details);
                break;
            case 4: // btnOpenZepp
                activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage("com.huami.watch.hmwatchmanager"));
                break;
            // Falls through into case 2 on purpose: it clears isCopied and then signs out the same
            // way, while case 2 alone leaves isCopied unchanged.
            case 5: // btnLoginAgain, then as btnOtherAccount
                activity.isCopied = false;
            case 2: // btnOtherAccount
                // All four token keys go in one edit, and apply updates the in-memory prefs at
                // once, so updateViewState below already sees them cleared.
                SharedPreferences.Editor editor = activity.store.prefs.edit();
                for (String key : PrefsStore.KEYS) editor.remove(key);
                editor.apply();
                activity.updateViewState();
                break;
            case 6: // btnCancelCaptcha
                activity.hideCaptcha();
                break;
            case 7: // linkPrivacy
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_url))));
                break;
            case 8: // btnDevTools
                // The static call enables debugging for every WebView in the app's process, not
                // only for the captcha view.
                WebView.setWebContentsDebuggingEnabled(true);
                break;
        }
    }
}
