/*
 * Checks that a text sent while logged in shows as the content of the only row in the session
 * list. It saves and applies a login, sends the text, opens the screen, waits for the list to
 * fill, reads the first row, then logs out.
 */
package com.galnovio.wonderfiemsg.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionListActivityTest {

    @Test
    public void sentTextShowsAsTheLatestMessageOfItsConversation() throws Exception {
        // The value of meminfo is itself JSON held in a string, so its inner quotes are escaped
        // twice.
        MemberManager.getInstance().saveLogin(MemberManager.TYPE_SYSTEM,
                "{\"meminfo\":\"{\\\"UserNbr\\\":\\\"100\\\",\\\"userid\\\":\\\"me@example.com\\\"}\"}");
        MemberManager.getInstance().login();
        // The text is sent before the screen opens, so its conversation already exists when the
        // list loads.
        MsgManager.getInstance().sendText("200", "hello there");

        SessionListActivity activity = Robolectric.buildActivity(SessionListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_session);
        // The list loads on a background task and shows on the main thread.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            // Idling runs the work posted to the main thread, and the sleep gives the background
            // task time: at most 200 rounds of 20 ms, about four seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("hello there", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        // MemberManager is reached through getInstance, so this login would otherwise carry into
        // later tests in the run.
        MemberManager.getInstance().logout();
    }
}
