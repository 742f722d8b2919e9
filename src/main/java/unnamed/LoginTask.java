/*
 * Runs the whole network exchange on the calling thread and posts every view change through
 * runOnUiThread, so it belongs on a background executor. The answer picks one of three outcomes in
 * a fixed order. The captcha outcome leaves sign-in in progress and registers this task as the
 * captcha's Cancelable. A later cancel() then only resets the progress state.
 */
package unnamed;

import android.view.View;

import org.json.JSONObject;
import org.landeno.zevy.MainActivity;
import org.landeno.zevy.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends the e-mail and password to the sign-in server at host and acts on its answer: tokens,
 * a refusal, or the address of a captcha page.
 */
public final class LoginTask implements Runnable, Cancelable {
    private final MainActivity activity;
    private final String       email;
    private final String       password;
    private final String       host;

    public LoginTask(MainActivity activity, String email, String password, String host) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.host = host;
    }

    @Override public void run() {
        JSONObject answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/login").openConnection();
            // Setting doOutput makes HttpURLConnection send the form body as a POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Codes of 400 and above, such as the 401 for a wrong password, still carry a JSON
            // body with an error message, which is read from the error stream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            answer = new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            activity.runOnUiThread(() -> fail(activity.getString(R.string.err_network)));
            return;
        }
        // captcha_url wins over access_token when both are present. With neither, optString gives
        // the error text, or an empty string if there is none.
        if (answer.has("captcha_url")) {
            activity.runOnUiThread(() -> {
                activity.captchaScrim.setVisibility(View.VISIBLE);
                activity.captchaCallback.active = true;
                activity.captchaCallback.cancelable = this;
                activity.captchaWebView.loadUrl(answer.optString("captcha_url"));
            });
        } else if (answer.has("access_token")) {
            activity.store.saveTokens(answer);
            activity.runOnUiThread(() -> {
                activity.setLoginInProgress(false);
                activity.updateViewState();
            });
        } else {
            activity.runOnUiThread(() -> fail(answer.optString("error")));
        }
    }

    private void fail(String message) {
        activity.setLoginInProgress(false);
        activity.showLoginError(message);
    }

    /**
     * Ends a sign-in that waits for its captcha.
     */
    @Override public void cancel() {
        activity.setLoginInProgress(false);
    }
}
