package com.torrodor.live;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;
import com.torrodor.gui.BroadcastLiveActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The Facebook live setup's login as a user goes through it (the Facebook app is the SDK stand-in's). */
public class FacebookLiveLogin {

    /**
     * Taps the setup's login button; when the member login dialog comes up, logs in with its Facebook button; then
     * lets Facebook grant the live's permissions. The setup then shows its description panel.
     */
    public static void logIn(BroadcastLiveActivity screen) throws InterruptedException {
        screen.findViewById(com.torrodor.ui.R.id.rlytLoginBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment memberLogin = screen.getSupportFragmentManager().findFragmentByTag("memberlogin");
        if (memberLogin != null) {
            View dialog = memberLogin.getView();
            // A remembered account is offered first; the user picks another login.
            if (dialog.findViewById(com.galnovio.wonderfiemember.R.id.ll_facebook) == null) {
                dialog.findViewById(com.galnovio.wonderfiemember.R.id.btn_other_login).performClick();
            }
            dialog.findViewById(com.galnovio.wonderfiemember.R.id.ll_facebook).performClick();
            answerFacebook(screen);
        }
        answerFacebook(screen);
    }

    /** The Facebook app answers the screen's next login request. */
    private static void answerFacebook(BroadcastLiveActivity screen) throws InterruptedException {
        ComponentName facebookApp = new ComponentName(screen, FacebookActivity.class);
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 400 && (request == null || !facebookApp.equals(request.intent.getComponent())); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(screen).getNextStartedActivityForResult();
        }
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
        shadowOf(screen).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
