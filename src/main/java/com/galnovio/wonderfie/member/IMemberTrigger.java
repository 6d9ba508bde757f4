package com.galnovio.wonderfie.member;

/**
 * Runs on member login and logout. MemberManager creates each class named in triggers (public
 * no-arg constructor) and calls it.
 */
public interface IMemberTrigger {

    String[] triggers = {
            "com.galnovio.wonderfie.member.MemberTrigger",
            "com.galnovio.wonderfiemsg.MsgTrigger",
            "com.galnovio.wonderfie.book.BookTrigger"
    };

    void loginSuccess();

    void logoutSuccess();
}
