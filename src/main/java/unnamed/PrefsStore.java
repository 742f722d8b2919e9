package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The app's SharedPreferences with access_token, refresh_token, expires_at and username.
 */
public final class PrefsStore {
    public static final String[] KEYS = { "access_token", "refresh_token", "expires_at", "username" };

    public final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences("tokens", Context.MODE_PRIVATE);
    }

    /**
     * Stores the tokens and username of a sign-in answer.
     */
    public void saveTokens(JSONObject tokens) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : KEYS) editor.putString(key, tokens.optString(key));
        editor.apply();
    }
}
