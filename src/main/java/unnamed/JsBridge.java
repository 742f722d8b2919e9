package unnamed;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.landeno.zevy.MainActivity;

/**
 * The captcha page's ZevyBridge: once the captcha is solved, the page hands over the tokens.
 */
public final class JsBridge {
    private final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface public void onTokens(String tokensJson) throws JSONException {
        activity.store.saveTokens(new JSONObject(tokensJson));
        activity.runOnUiThread(() -> {
            activity.hideCaptcha();
            activity.updateViewState();
        });
    }
}
