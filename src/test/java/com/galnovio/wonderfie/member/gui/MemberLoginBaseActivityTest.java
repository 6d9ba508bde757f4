package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfiemember.R;
import com.galnovio.wonderfiemsg.gui.BlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MemberLoginBaseActivityTest {

    @Test
    public void loggedOutScreenOpensLoginDialogAndMemberLoginLogsIn() {
        MemberManager.getInstance().logout();
        BlockListActivity activity = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("memberlogin");
        assertTrue(dialog instanceof MemberLoginDialog);
        dialog.getView().findViewById(R.id.btn_wfmember_login).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MemberLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(14117, started.requestCode);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(MemberManager.getInstance().isLoggedIn());
        MemberManager.getInstance().logout();
    }
}
