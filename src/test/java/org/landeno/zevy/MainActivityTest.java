/*
 * Drives MainActivity through Robolectric against a local SignInServer on the port of
 * R.string.login_host, which holds three accounts: a named one, one without a display name, and
 * one that must pass a captcha. The helpers click a view or fill fields, then wait for the
 * background executor and drain the main looper. Each assertion therefore sees the UI updates that
 * LoginTask posted. Every test gets a fresh server and activity, and the server is stopped
 * afterwards.
 */
package org.landeno.zevy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signin.SignInServer;
import unnamed.JsBridge;

/** Each job started as a user starts it: MainActivity in Robolectric, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebuggingShadow.class)
public class MainActivityTest {
    private SignInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Records WebView debugging, which Robolectric's WebView ignores. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Static because the shadowed method is static; the DevTools button test reads it after
         * the click.
         */
        static boolean debugging;

        @Implementation public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Before public void start() throws Exception {
        String host = RuntimeEnvironment.getApplication().getString(R.string.login_host);
        // The port is the part of login_host after its colon. Account strings are
        // email:password:name with an optional :captcha, so the second account has an empty name.
        server = new SignInServer(Integer.parseInt(host.split(":")[1]),
                "ann@example.com:secret:Ann", "bob@example.com:hunter2:", "cat@example.com:pw:Cat:captcha");
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stop() {
        server.stop();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        finishTasks();
    }

    private void finishTasks() throws Exception {
        // An empty job is submitted after the login job and awaited with get(). The tests count on
        // it finishing only after the earlier jobs. idle() then runs what LoginTask posted through
        // runOnUiThread.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String email, String password) throws Exception {
        activity.emailField.setText(email);
        activity.passwordField.setText(password);
        click(R.id.btnLogin);
    }

    private void assertShown(View state) {
        // The given state view must be the only visible one of the three.
        for (View view : new View[] { activity.stateLoggedOut, activity.stateLoggedIn, activity.stateCopied }) {
            assertEquals(view == state, view.getVisibility() == View.VISIBLE);
        }
    }

    private String stored(String key) {
        return activity.store.prefs.getString(key, null);
    }

    @Test public void startShowsNumberedStepsAndTheStateOfTheStoredTokens() {
        assertShown(activity.stateLoggedOut);
        LinearLayout steps = activity.findViewById(R.id.steps);
        assertEquals(3, steps.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i + 1), ((TextView) ((LinearLayout) steps.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        // Tokens written straight to prefs show up only after pause and resume, so the activity
        // must read the store again when it resumes.
        activity.store.prefs.edit().putString("access_token", "a1").putString("username", "Dee").apply();
        controller.pause().resume();
        assertShown(activity.stateLoggedIn);
        assertEquals("Dee", activity.accountName.getText().toString());
    }

    @Test public void twoAccountsSignInOneAfterTheOther() throws Exception {
        // The padded e-mail must still match the account, so the login path has to ignore the
        // surrounding spaces.
        signIn(" ann@example.com ", "secret");
        assertShown(activity.stateLoggedIn);
        assertEquals("Ann", activity.accountName.getText().toString());
        String annToken = stored("access_token");
        assertTrue(activity.detailsText.getText().toString().contains(annToken));

        click(R.id.btnOtherAccount);
        assertShown(activity.stateLoggedOut);
        assertEquals(null, stored("access_token"));
        signIn("bob@example.com", "hunter2");
        // The second account has no name, so the generic text shows and the account label is
        // hidden.
        assertEquals(activity.getString(R.string.logged_in_generic), activity.accountName.getText().toString());
        assertEquals(View.GONE, activity.accountLabel.getVisibility());
        // The server makes fresh random tokens for each sign-in, so the second access token
        // differs from the first.
        assertFalse(stored("access_token").equals(annToken));
        assertTrue(activity.detailsText.getText().toString().contains(stored("refresh_token")));
    }

    @Test public void loginErrorsShowTheirMessages() throws Exception {
        signIn("ann@example.com", "wrong");
        assertEquals("Wrong e-mail or password.", activity.loginErrorView.getText().toString());
        assertTrue(activity.loginButton.isEnabled());

        // With the server stopped, the empty password must still give err_fill_both, so that check
        // comes before any network call. The full credentials then fail with err_network.
        server.stop();
        signIn("ann@example.com", "");
        assertEquals(activity.getString(R.string.err_fill_both), activity.loginErrorView.getText().toString());
        signIn("ann@example.com", "secret");
        assertEquals(activity.getString(R.string.err_network), activity.loginErrorView.getText().toString());
        assertTrue(activity.loginButton.isEnabled());
    }

    @Test public void keyboardActionSignsIn() throws Exception {
        activity.emailField.setText("ann@example.com");
        activity.passwordField.setText("secret");
        // IME_ACTION_DONE is arbitrary, since EditorActionHandler signs in on any action.
        activity.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        finishTasks();
        assertShown(activity.stateLoggedIn);
    }

    private static String fetch(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    }

    @Test public void captchaPageSignsInThroughTheBridge() throws Exception {
        signIn("cat@example.com", "pw");
        assertEquals(View.VISIBLE, activity.captchaScrim.getVisibility());
        // The last URL loaded in the captcha WebView is the captcha_url from the login answer. The
        // code is read from the page's element with id code.
        String page = shadowOf(activity.captchaWebView).getLastLoadedUrl();
        Matcher code = Pattern.compile("id=\"code\">(\\d+)<").matcher(fetch(page));
        assertTrue(code.find());
        // Sending the right code returns the script. The greedy group takes everything up to the
        // final two parentheses, which is the tokens JSON.
        Matcher script = Pattern.compile("JSON.stringify\\((.*)\\)\\)").matcher(fetch(page + "&answer=" + code.group(1)));
        assertTrue(script.find());
        // Robolectric runs no page script, so the test calls the registered ZevyBridge object
        // itself, then drains the looper for the posted hide and update.
        JsBridge bridge = (JsBridge) shadowOf(activity.captchaWebView).getJavascriptInterface("ZevyBridge");
        bridge.onTokens(script.group(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.captchaScrim.getVisibility());
        assertShown(activity.stateLoggedIn);
        assertEquals("Cat", activity.accountName.getText().toString());
    }

    @Test public void cancelAndBackCloseTheCaptcha() throws Exception {
        signIn("cat@example.com", "pw");
        // Cancel closes the captcha and re-enables the login button. The fields keep their text,
        // so the next btnLogin click asks for a captcha again.
        click(R.id.btnCancelCaptcha);
        assertEquals(View.GONE, activity.captchaScrim.getVisibility());
        assertTrue(activity.loginButton.isEnabled());

        click(R.id.btnLogin);
        assertEquals(View.VISIBLE, activity.captchaScrim.getVisibility());
        // The first Back goes to the active captcha callback. Once the captcha is closed no
        // callback is active, so the second Back falls through to the default, which finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.captchaScrim.getVisibility());
        assertTrue(activity.loginButton.isEnabled());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void loggedInAndCopiedScreensActOnTheirButtons() throws Exception {
        signIn("ann@example.com", "secret");
        click(R.id.btnDetails);
        assertEquals(View.VISIBLE, activity.detailsPanel.getVisibility());
        assertEquals(activity.getString(R.string.hide_details), activity.detailsButton.getText().toString());
        click(R.id.btnDetails);
        assertEquals(View.GONE, activity.detailsPanel.getVisibility());
        assertEquals(activity.getString(R.string.show_details), activity.detailsButton.getText().toString());

        String details = activity.detailsText.getText().toString();
        click(R.id.btnCopy);
        assertEquals(details, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(details.contains(stored("refresh_token")) && details.contains(stored("expires_at")));
        assertShown(activity.stateCopied);
        // With no launcher activity for that package, the open button is hidden.
        assertEquals(View.GONE, activity.openZeppButton.getVisibility());

        String watch = "com.huami.watch.hmwatchmanager";
        ComponentName launcher = new ComponentName(watch, watch + ".Main");
        // A MAIN/LAUNCHER filter lets getLaunchIntentForPackage find the package. recreate()
        // rebuilds the views, and isCopied must come back through the saved registry Bundle
        // because prefs don't hold it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        activity = controller.recreate().get();
        assertShown(activity.stateCopied);
        assertEquals(View.VISIBLE, activity.openZeppButton.getVisibility());
        click(R.id.btnOpenZepp);
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());

        // btnLoginAgain clears isCopied and every stored token, returning to the logged-out
        // screen.
        click(R.id.btnLoginAgain);
        assertShown(activity.stateLoggedOut);
        assertEquals(null, stored("access_token"));

        click(R.id.linkPrivacy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.privacy_url), privacy.getDataString());
        click(R.id.btnDevTools);
        assertTrue(DebuggingShadow.debugging);
    }
}
