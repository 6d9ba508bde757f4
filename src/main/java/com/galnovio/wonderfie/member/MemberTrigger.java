/*
 * Reacts to login events: after a successful login, a background thread syncs follows through
 * FollowStore and then lives through LiveStore, in that order; logout does nothing.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfie.member.cache.LiveStore;

public class MemberTrigger implements IMemberTrigger {
    @Override
    public void loginSuccess() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FollowStore followStore = new FollowStore();
                followStore.syncFollows();
                LiveStore liveStore = new LiveStore();
                liveStore.syncLives();
            }
        });
        thread.start();
    }

    @Override
    public void logoutSuccess() {

    }
}
