package unnamed;

import org.landeno.zevy.MainActivity;

/**
 * Back callback of the captcha: while active, Back closes the captcha.
 */
public final class CaptchaState {
    public final  int          index;
    private final MainActivity activity;
    public        boolean      active;
    /**
     * The pending sign-in, ended when the captcha closes.
     */
    public        Cancelable   cancelable;

    public CaptchaState(int index, MainActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    public void handleOnBackPressed() {
        activity.hideCaptcha();
    }
}
