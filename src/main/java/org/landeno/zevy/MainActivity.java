/*
 * Runs a sign-in screen that shows one of three panels (logged out, logged in, copied), chosen
 * from the isCopied flag and the access token stored in PrefsStore. onCreate binds the views,
 * builds numbered how-to rows, attaches listeners and prepares a script-enabled WebView for the
 * captcha. onResume then calls updateViewState so the visible panel matches stored data.
 * startLogin reads and checks the form, shows progress and hands a LoginTask to a single-thread
 * executor, so that work runs off the UI thread. hideCaptcha, setLoginInProgress and
 * showLoginError are public UI toggles, and startLogin itself calls the last two.
 */
package org.landeno.zevy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppCompatHook;
import unnamed.BaseActivity;
import unnamed.CaptchaState;
import unnamed.Cancelable;
import unnamed.ClickHandler;
import unnamed.ContextHook;
import unnamed.EditorActionHandler;
import unnamed.Fields;
import unnamed.InsetsListener;
import unnamed.JsBridge;
import unnamed.LoginTask;
import unnamed.PrefsStore;
import unnamed.ViewInsets;

/**
 * Login screen: signs in with e-mail and password, shows the stored tokens
 * and hosts the captcha WebView.
 */
public final class MainActivity extends BaseActivity {
    public static final int INITIAL_STATE;

    /**
     * These view fields stay null until onCreate binds them, and every use first checks for null.
     */
    public View              stateLoggedIn;
    public View              stateCopied;
    public TextInputEditText emailField;
    public TextInputEditText passwordField;
    public TextView          loginErrorView;
    public MaterialButton    loginButton;
    public View              loginProgressView;
    public TextView          accountLabel;
    public TextView          accountName;
    public View              detailsPanel;
    public TextView          detailsText;
    public MaterialButton    detailsButton;
    public View              openZeppButton;
    public View              captchaScrim;
    public WebView           captchaWebView;

    /**
     * When true, updateViewState shows the copied panel even if a token is stored; nothing in this
     * class sets it.
     */
    public       boolean              isCopied;
    /**
     * Created in onCreate; updateViewState reads the access_token, refresh_token, expires_at and
     * username keys from its prefs.
     */
    public       PrefsStore           store;
    public       View                 stateLoggedOut;
    /**
     * Assigned in the constructor because the field is final; with a single thread, LoginTasks run
     * one at a time in the order they were submitted.
     */
    public final ExecutorService      executor;
    /**
     * Registered as a back callback at the end of onCreate; hideCaptcha clears its active flag and
     * cancels its cancelable if one is set.
     */
    public final CaptchaState captchaCallback;

    static {
        INITIAL_STATE = 0;
    }

    public MainActivity() {
        // The hook is registered as a saved-state provider under the fixed key, and the context
        // hook is added as a context-available listener, both before any lifecycle method runs.
        savedStateController.registry.registerProvider("androidx:appcompat", new AppCompatHook(this));
        addContextAvailableListener(new ContextHook(this));
        executor = Executors.newSingleThreadExecutor();
        captchaCallback = new CaptchaState(1, this);
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must exist before onResume, because updateViewState reads it and fails on null.
        store = new PrefsStore(this);

        // --- bind views ----------------------------------------------------
        View root = findViewById(R.id.root);
        InsetsListener insetsListener = new InsetsListener(5);
        ViewInsets.setInsetsListener(root, insetsListener);
        stateLoggedOut     = findViewById(R.id.stateLoggedOut);
        stateLoggedIn      = findViewById(R.id.stateLoggedIn);
        stateCopied        = findViewById(R.id.stateCopied);
        emailField         = findViewById(R.id.email);
        passwordField      = findViewById(R.id.password);
        loginErrorView     = findViewById(R.id.loginError);
        loginButton        = findViewById(R.id.btnLogin);
        loginProgressView  = findViewById(R.id.loginProgress);
        accountLabel       = findViewById(R.id.accountLabel);
        accountName        = findViewById(R.id.accountName);
        detailsPanel       = findViewById(R.id.details);
        detailsText        = findViewById(R.id.detailsText);
        detailsButton      = findViewById(R.id.btnDetails);
        openZeppButton     = findViewById(R.id.btnOpenZepp);
        captchaScrim       = findViewById(R.id.captchaScrim);
        captchaWebView     = findViewById(R.id.captchaWebView);

        // --- How-to steps: build numbered rows from string resources ----------
        LinearLayout stepsContainer = findViewById(R.id.steps);
        // The array order sets the numbering, so step_1 gets badge 1, step_2 gets badge 2, and so
        // on.
        int[] stepRes = { R.string.step_1, R.string.step_2, R.string.step_3 };
        float density = getResources().getDisplayMetrics().density;
        // Converts 24 density-independent units to pixels; for example, density 2.0 gives a 48 px
        // square badge.
        int stepSize = (int) (24 * density);
        for (int i = 0; i < stepRes.length; i++) {
            int stepTextRes = stepRes[i];

            // Badges count from 1, not from the loop index 0.
            int stepNumber = i + 1;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, (int) (10 * density), 0, 0);

            TextView badge = new TextView(this);
            badge.setText(String.valueOf(stepNumber));
            badge.setGravity(Gravity.CENTER);
            badge.setTextSize(12);
            badge.setTypeface(badge.getTypeface(), Typeface.BOLD);
            badge.setTextColor(getColor(R.color.paper));
            badge.setBackgroundResource(R.drawable.bg_step);
            row.addView(badge, new LinearLayout.LayoutParams(stepSize, stepSize));

            TextView text = new TextView(this);
            text.setText(stepTextRes);
            text.setTextAppearance(R.style.Zevy_Body);
            text.setPadding((int) (12 * density), 0, 0, 0);
            // A width of 0 with weight 1 lets the text take all the width left after the badge and
            // wrap inside it.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            stepsContainer.addView(row);
        }

        // --- wire up actions ----------------------------------------------
        final MaterialButton localLoginBtn = loginButton;
        // Each required view is checked before use. A missing one passes its id name to
        // Fields.uninitialized and then fails with a NullPointerException.
        if (localLoginBtn == null) {
            Fields.uninitialized("btnLogin");
            throw null;
        }
        // Each listener is built with a distinct index, 0 through 8 across onCreate, together with
        // this activity.
        localLoginBtn.setOnClickListener(new ClickHandler(this, 0));

        final TextView localPasswordField = passwordField;
        if (localPasswordField == null) {
            Fields.uninitialized("password");
            throw null;
        }
        // Keyboard actions on the password field are routed to EditorActionHandler.
        localPasswordField.setOnEditorActionListener(new EditorActionHandler(this));

        findViewById(R.id.btnCopy).setOnClickListener(new ClickHandler(this, 1));
        findViewById(R.id.btnOtherAccount).setOnClickListener(new ClickHandler(this, 2));
        final MaterialButton localDetailsBtn = detailsButton;
        if (localDetailsBtn == null) {
            Fields.uninitialized("btnDetails");
            throw null;
        }
        localDetailsBtn.setOnClickListener(new ClickHandler(this, 3));

        final View localOpenZeppBtn = openZeppButton;
        if (localOpenZeppBtn == null) {
            Fields.uninitialized("btnOpenZepp");
            throw null;
        }
        localOpenZeppBtn.setOnClickListener(new ClickHandler(this, 4));
        findViewById(R.id.btnLoginAgain).setOnClickListener(new ClickHandler(this, 5));
        findViewById(R.id.btnCancelCaptcha).setOnClickListener(new ClickHandler(this, 6));

        findViewById(R.id.linkPrivacy).setOnClickListener(new ClickHandler(this, 7));

        // The developer tools button is always hidden.
        View devToolsBtn = findViewById(R.id.btnDevTools);
        devToolsBtn.setVisibility(View.GONE);
        devToolsBtn.setOnClickListener(new ClickHandler(this, 8));

        // --- WebView setup for captcha ------------------------------------
        final WebView localCaptchaWebView = captchaWebView;
        if (localCaptchaWebView == null) {
            Fields.uninitialized("captchaWebView");
            throw null;
        }
        // Script and DOM storage are enabled for the captcha page, and the JsBridge object is
        // exposed to that page's script under the name ZevyBridge.
        localCaptchaWebView.getSettings().setJavaScriptEnabled(true);
        localCaptchaWebView.getSettings().setDomStorageEnabled(true);
        // The transparent background lets whatever lies under the WebView show until the page
        // draws.
        localCaptchaWebView.setBackgroundColor(Color.TRANSPARENT);
        localCaptchaWebView.addJavascriptInterface(new JsBridge(this), "ZevyBridge");

        // This runs last in onCreate, after every view is bound; hideCaptcha later deactivates the
        // callback again.
        getBackDispatcher().addCallback(this, captchaCallback);
    }

    @Override public final void onResume() {
        super.onResume();
        // The panel is recomputed on every resume, so tokens or the copied flag changed while the
        // activity was hidden are reflected.
        updateViewState();
    }

    /**
     * Ends the worker thread once its queued login tasks have run.
     */
    @Override public final void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    // ----------------------------------------------------------- UI flows --

    public final void hideCaptcha() {
        // Hides the scrim, turns off the back callback, cancels any pending cancelable, then loads
        // about:blank so the captcha page is unloaded from the WebView.
        final View localCaptchaScrim = captchaScrim;
        if (localCaptchaScrim == null) {
            Fields.uninitialized("captchaScrim");
            throw null;
        }
        localCaptchaScrim.setVisibility(View.GONE);
        captchaCallback.active = false;
        Cancelable cancelable = captchaCallback.cancelable;
        if (cancelable != null) cancelable.cancel();
        final WebView localCaptchaWebView = captchaWebView;
        if (localCaptchaWebView == null) {
            Fields.uninitialized("captchaWebView");
            throw null;
        }
        localCaptchaWebView.loadUrl("about:blank");
    }

    public final void startLogin(String host) {
        final TextInputEditText localEmailField = emailField;
        if (localEmailField == null) {
            Fields.uninitialized("email");
            throw null;
        }
        Editable emailText = localEmailField.getText();
        String rawEmail;
        String email;
        // A null Editable skips trimming and leaves email null; it then becomes empty below and
        // fails the emptiness check.
        if (emailText != null && (rawEmail = emailText.toString()) != null) {
            // Trim whitespace and space characters from both ends.
            int end = rawEmail.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                char c = rawEmail.charAt(!startFound ? start : end);
                boolean isSpace = Character.isWhitespace(c) || Character.isSpaceChar(c);
                if (!startFound) {
                    if (!isSpace) {
                        startFound = true;
                        continue;
                    }
                    start++;
                    continue;
                }
                if (!isSpace) {
                    break;
                }
                end--;
            }
            email = rawEmail.subSequence(start, end + 1).toString();
        } else {
            email = null;
        }
        if (email == null) {
            email = "";
        }
        final TextInputEditText localPasswordField = passwordField;
        if (localPasswordField == null) {
            Fields.uninitialized("password");
            throw null;
        }
        Editable passwordText = localPasswordField.getText();
        // The password is taken as typed and not trimmed, so leading or trailing spaces are passed
        // to the task.
        String password = passwordText != null ? passwordText.toString() : null;
        if (password == null) {
            password = "";
        }
        // An empty value after trimming counts as missing: the error is shown and no task is
        // queued.
        if (email.length() == 0 || password.length() == 0) {
            showLoginError(getString(R.string.err_fill_both));
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final TextInputEditText localPasswordField2 = passwordField;
        if (localPasswordField2 == null) {
            Fields.uninitialized("password");
            throw null;
        }
        // The keyboard is hidden using the password field's window token before the work starts.
        imm.hideSoftInputFromWindow(localPasswordField2.getWindowToken(), 0);

        // Clears any earlier error and disables the button, so the button cannot queue another
        // LoginTask while this one is pending.
        showLoginError(null);
        setLoginInProgress(true);

        // The task receives the trimmed email, the untrimmed password and the caller's host
        // unchanged.
        LoginTask task = new LoginTask(this, email, password, host);
        // The task runs on the executor's thread, so this method returns at once on the UI thread.
        executor.execute(task);
    }

    public final void updateViewState() {
        // Panel priority is copied if isCopied is set, else logged in if access_token is non-null
        // and non-empty, else logged out.
        View visible;
        if (isCopied) {
            View view = stateCopied;
            if (view == null) {
                Fields.uninitialized("stateCopied");
                throw null;
            }
            visible = view;
        } else {
            final PrefsStore localStore = store;
            if (localStore == null) {
                Fields.uninitialized("store");
                throw null;
            }
            String accessToken = localStore.prefs.getString("access_token", null);
            if (accessToken != null && accessToken.length() != 0) {
                View view = stateLoggedIn;
                if (view == null) {
                    Fields.uninitialized("stateLoggedIn");
                    throw null;
                }
                visible = view;
            } else {
                View view = stateLoggedOut;
                if (view == null) {
                    Fields.uninitialized("stateLoggedOut");
                    throw null;
                }
                visible = view;
            }
        }

        final View loggedOutView = stateLoggedOut;
        if (loggedOutView == null) {
            Fields.uninitialized("stateLoggedOut");
            throw null;
        }
        final View loggedInView = stateLoggedIn;
        if (loggedInView == null) {
            Fields.uninitialized("stateLoggedIn");
            throw null;
        }
        final View copiedView = stateCopied;
        if (copiedView == null) {
            Fields.uninitialized("stateCopied");
            throw null;
        }
        // Exactly one of the three panels ends up VISIBLE.
        for (View view : Arrays.asList(loggedOutView, loggedInView, copiedView)) {
            // The hidden states are GONE, so they take no space.
            view.setVisibility(view == visible ? View.VISIBLE : View.GONE);
        }

        final View localStateLoggedIn = stateLoggedIn;
        if (localStateLoggedIn == null) {
            Fields.uninitialized("stateLoggedIn");
            throw null;
        }
        // On the logged-in panel, the label hides and the name falls back to logged_in_generic
        // when username is null or empty.
        if (visible == localStateLoggedIn) {
            final PrefsStore localStore2 = store;
            if (localStore2 == null) {
                Fields.uninitialized("store");
                throw null;
            }
            String username = localStore2.prefs.getString("username", null);
            final TextView localAccountLabel = accountLabel;
            if (localAccountLabel == null) {
                Fields.uninitialized("accountLabel");
                throw null;
            }
            localAccountLabel.setVisibility((username == null || username.length() == 0) ? View.GONE : View.VISIBLE);
            final TextView localAccountName = accountName;
            if (localAccountName == null) {
                Fields.uninitialized("accountName");
                throw null;
            }
            localAccountName.setText((username == null || username.length() == 0) ? getString(R.string.logged_in_generic) : username);
            final TextView localDetailsText = detailsText;
            if (localDetailsText == null) {
                Fields.uninitialized("detailsText");
                throw null;
            }
            final PrefsStore localStore3 = store;
            if (localStore3 == null) {
                Fields.uninitialized("store");
                throw null;
            }
            String accessToken = localStore3.prefs.getString("access_token", null);
            final PrefsStore localStore4 = store;
            if (localStore4 == null) {
                Fields.uninitialized("store");
                throw null;
            }
            String refreshToken = localStore4.prefs.getString("refresh_token", null);
            final PrefsStore localStore5 = store;
            if (localStore5 == null) {
                Fields.uninitialized("store");
                throw null;
            }
            // String concatenation writes a missing pref as the text null; for example, with no
            // refresh token stored, the line after refresh_token reads null.
            localDetailsText.setText("access_token\n" + accessToken + "\n\nrefresh_token\n" + refreshToken + "\n\nexpires_at\n"
                    + localStore5.prefs.getString("expires_at", null));
            final View localDetailsPanel = detailsPanel;
            if (localDetailsPanel == null) {
                Fields.uninitialized("details");
                throw null;
            }
            // The details start collapsed and the button text is reset on every refresh, so the
            // tokens stay hidden until asked for.
            localDetailsPanel.setVisibility(View.GONE);
            final MaterialButton localDetailsBtn = detailsButton;
            if (localDetailsBtn == null) {
                Fields.uninitialized("btnDetails");
                throw null;
            }
            localDetailsBtn.setText(R.string.show_details);
        }

        final View localStateCopied = stateCopied;
        if (localStateCopied == null) {
            Fields.uninitialized("stateCopied");
            throw null;
        }
        if (visible == localStateCopied) {
            final View localOpenZeppBtn = openZeppButton;
            if (localOpenZeppBtn == null) {
                Fields.uninitialized("btnOpenZepp");
                throw null;
            }
            // The button shows only when the package manager returns a launch intent for that
            // fixed package, meaning a launchable app with that name is installed.
            localOpenZeppBtn.setVisibility(getPackageManager().getLaunchIntentForPackage("com.huami.watch.hmwatchmanager") == null ? View.GONE : View.VISIBLE);
        }

        final View localStateLoggedOut = stateLoggedOut;
        if (localStateLoggedOut == null) {
            Fields.uninitialized("stateLoggedOut");
            throw null;
        }
        if (visible == localStateLoggedOut) {
            final TextInputEditText localPasswordField = passwordField;
            if (localPasswordField == null) {
                Fields.uninitialized("password");
                throw null;
            }
            // The password is emptied whenever the logged-out panel shows, so that panel never
            // keeps a previously typed password.
            localPasswordField.setText("");
        }
    }

    public final void setLoginInProgress(boolean inProgress) {
        final MaterialButton localLoginBtn = loginButton;
        if (localLoginBtn == null) {
            Fields.uninitialized("btnLogin");
            throw null;
        }
        // When true, the button is disabled and shows logging_in; when false, it is enabled again
        // with the btn_login label.
        localLoginBtn.setEnabled(!inProgress);
        final MaterialButton localLoginBtn2 = loginButton;
        if (localLoginBtn2 == null) {
            Fields.uninitialized("btnLogin");
            throw null;
        }
        localLoginBtn2.setText(inProgress ? R.string.logging_in : R.string.btn_login);
        final View localLoginProgressView = loginProgressView;
        if (localLoginProgressView == null) {
            Fields.uninitialized("loginProgress");
            throw null;
        }
        // INVISIBLE keeps the progress view's space so the layout does not shift.
        localLoginProgressView.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
    }

    public final void showLoginError(String message) {
        final TextView localLoginErrorView = loginErrorView;
        if (localLoginErrorView == null) {
            Fields.uninitialized("loginError");
            throw null;
        }
        // Null clears the text and hides the view; any non-null message, even an empty one, makes
        // the view visible.
        localLoginErrorView.setText(message == null ? "" : message);
        final TextView localLoginErrorView2 = loginErrorView;
        if (localLoginErrorView2 == null) {
            Fields.uninitialized("loginError");
            throw null;
        }
        localLoginErrorView2.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}
