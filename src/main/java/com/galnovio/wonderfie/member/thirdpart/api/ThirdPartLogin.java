/*
 * Runs third-party sign-in for one activity across Google, Twitter, WeChat, Sina Weibo, QQ and
 * Instagram, turning each provider's profile into a call to MemberApi.registerWithThirdParty. Each
 * loginWith method stores the caller's callback in a shared field and starts the provider flow.
 * When the provider calls back, it shows a progress dialog and fetches the profile and registers
 * on a new thread. The results and failures found on those threads go through onLoginResult, which
 * dismisses progress on the UI thread and hands the LoadResult to the stored callback. The hosting
 * activity must forward onActivityResult and onRequestPermissionsResult here so the QQ, Sina and
 * Google helpers created by earlier logins can finish their flows.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiemember.R;

import org.json.JSONObject;

import twitter4j.User;

public class ThirdPartLogin {
    /**
     * The QQ share listener broadcasts these action names through WFApp.sendAction. They are built
     * from this class's name plus a suffix such as ".share.FAILED", so they are distinct to this
     * class.
     */
    public static final String SHARE_FAILED;
    public static final String SHARE_SUCCESS;
    /**
     * Used to post to the UI thread, to own progress dialogs and to start every provider flow.
     */
    private Activity activity;
    /**
     * Each loginWith call overwrites it, and so does onWeChatCode, so only the most recently
     * started login receives results.
     */
    private MessageCallback callback;
    /**
     * This helper and the Sina and QQ helpers below stay null until their own login method runs.
     * They are kept so that forwarded activity results can reach them.
     */
    private GoogleSignInHelper googleAuth;
    private SinaAuth sinaAuth;
    private QqShareLogin qqAuth;

    static {
        SHARE_SUCCESS = ThirdPartLogin.class.getName() + ".share.SUCCESS";
        SHARE_FAILED = ThirdPartLogin.class.getName() + ".share.FAILED";
    }

    public ThirdPartLogin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called from worker threads, so dismissal is posted to the UI thread. The result travels in
     * receiveMessage, and sendMessage is null.
     */
    private void onLoginResult(LoadResult result) {
        dismissProgress();
        if (this.callback != null) {
            Message msg = new Message();
            msg.obj = result;
            this.callback.handleCallBack(null, msg);
        }
    }

    private void dismissProgress() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                WFApp.getInstance().dismissProgress();
            }
        });
    }

    /**
     * loginWithGoogle calls this on a new thread because the registration result is returned
     * directly. The member id is the Google type constant, "#", then the account id, so account id
     * 42 gives TYPE_GOOGLEPLUS + "#42". A missing photo stays an empty string.
     */
    public LoadResult registerGoogleUser(GoogleSignInAccount signInAccount) {
        Logger.debug(getClass(), "GoogleSignInAccount:" + signInAccount);
        if (signInAccount != null) {
            String acctId = signInAccount.getId();
            String id = MemberManager.TYPE_GOOGLEPLUS + "#" + acctId;
            String name = signInAccount.getDisplayName();
            Uri personPhoto = signInAccount.getPhotoUrl();
            String photoUrl = "";
            if (personPhoto != null) {
                photoUrl = personPhoto.toString();
                Logger.error(getClass(), "photo:" + photoUrl);
            }
            return MemberApi.registerWithThirdParty(id, name, "", signInAccount.getEmail(), "", photoUrl, MemberManager.TYPE_GOOGLEPLUS);
        }
        // A null account gives a failure result instead of a registration.
        return ResponseParser.fromMessage("can not get the current person");
    }

    /**
     * Starts the WeChat flow without storing a callback. Registration happens later in
     * onWeChatCode once a code is passed to it.
     */
    public void loginWithWeChat() {
        new WeChatHelper().loginWeChat(this.activity);
    }

    /**
     * Every helper created so far sees every result. QqShareLogin drops request codes that are not
     * its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.qqAuth != null) {
            this.qqAuth.onActivityResult(requestCode, resultCode, data);
        }
        if (this.sinaAuth != null) {
            this.sinaAuth.onActivityResult(requestCode, resultCode, data);
        }
        if (this.googleAuth != null) {
            this.googleAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.googleAuth != null) {
            this.googleAuth.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Progress and the worker thread start only when TwitterHelper calls back. The profile is
     * fetched off the UI thread, and a null user becomes a failure result.
     */
    public void loginWithTwitter(MessageCallback callback) {
        this.callback = callback;
        final TwitterHelper twitter = new TwitterHelper();
        twitter.authorize(this.activity, new MessageCallback() {
            public void handleCallBack(Message sendMessage, Message receiveMessage) {
                ThirdPartLogin.this.showProgress();
                new Thread(new Runnable() {
                    public void run() {
                        User twUser = twitter.fetchCurrentUser();
                        if (twUser != null) {
                            // The member id is the Twitter type, "#", then the numeric user id,
                            // for example TYPE_TWITTER + "#12345".
                            ThirdPartLogin.this.onLoginResult(MemberApi.registerWithThirdParty(MemberManager.TYPE_TWITTER + "#" + twUser.getId(), twUser.getName(), "", "", "", twUser.getProfileImageURL(), MemberManager.TYPE_TWITTER));
                            return;
                        }
                        ThirdPartLogin.this.onLoginResult(ResponseParser.fromMessage("can not get the current person"));
                    }
                }).start();
            }
        });
    }

    public void onWeChatCode(final String code, MessageCallback callback) {
        // A null or empty code reports an unknown error at once, before this call's callback is
        // stored. That result goes to whatever callback an earlier login left in the field, if
        // any.
        if (TextUtils.isEmpty(code)) {
            onLoginResult(ResponseParser.fromMessage(WFApp.getInstance().getString(R.string.wf_basic_unknown_error)));
            return;
        }
        this.callback = callback;
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                // The fetch runs on this worker thread, and a null reply counts as a network
                // failure.
                JSONObject json = new WeChatHelper().fetchUserInfo(code);
                if (json == null) {
                    ThirdPartLogin.this.onLoginResult(ResponseParser.fromMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error)));
                    return;
                }
                try {
                    // A response carrying errcode is an API error, and its errmsg becomes the
                    // failure message.
                    if (json.has("errcode")) {
                        ThirdPartLogin.this.onLoginResult(ResponseParser.fromMessage(json.getString("errmsg")));
                    } else {
                        // sex defaults to 1 when absent, so 1 or a missing value gives "M" and any
                        // other value, such as 2 or 0, gives "F". A missing openid, nickname or
                        // headimgurl throws and ends in the catch below.
                        ThirdPartLogin.this.onLoginResult(MemberApi.registerWithThirdParty(MemberManager.TYPE_WECHAT + "#" + json.getString("openid"), json.getString("nickname"), AppUtils.getInt(json, "sex", 1) == 1 ? "M" : "F", "", "", json.getString("headimgurl"), MemberManager.TYPE_WECHAT));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ThirdPartLogin.this.onLoginResult(ResponseParser.unknownError());
                }
            }
        }).start();
    }

    /**
     * Shows progress with an empty title and message. It is posted to the UI thread so it can be
     * called from any thread.
     */
    public void showProgress() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                WFApp.getInstance().showProgress(ThirdPartLogin.this.activity, "", "", false);
            }
        });
    }

    public void loginWithGoogle(MessageCallback callback) {
        this.callback = callback;
        // Kept in a field so that onActivityResult and onRequestPermissionsResult can reach this
        // helper.
        this.googleAuth = new GoogleSignInHelper(this.activity);
        this.googleAuth.signIn(new MessageCallback() {
            public void handleCallBack(Message sendMessage, final Message receiveMessage) {
                // With a null receiveMessage, no progress is shown and the login callback is never called.
                if (receiveMessage != null) {
                    ThirdPartLogin.this.showProgress();
                    new Thread(new Runnable() {
                        public void run() {
                            // receiveMessage.obj should hold the signed-in GoogleSignInAccount. A
                            // null obj becomes a failure result inside registerGoogleUser.
                            ThirdPartLogin.this.onLoginResult(ThirdPartLogin.this.registerGoogleUser((GoogleSignInAccount) receiveMessage.obj));
                        }
                    }).start();
                }
            }
        });
    }

    public void loginWithSina(MessageCallback callback) {
        Logger.info(getClass(), "loginSina");
        this.callback = callback;
        // A new SinaAuth replaces any earlier one, so only this login's SsoHandler receives
        // forwarded results.
        this.sinaAuth = new SinaAuth();
        this.sinaAuth.login(this.activity, new MessageCallback() {
            public void handleCallBack(Message sendMessage, Message receiveMessage) {
                ThirdPartLogin.this.showProgress();
                new Thread(new Runnable() {
                    public void run() {
                        // Reads back the token that SinaAuth.login saved just before it called
                        // back.
                        JSONObject json = ThirdPartLogin.this.sinaAuth.fetchUserInfo();
                        if (json != null) {
                            try {
                                // Gender is uppercased as received, so "m" becomes "M". A missing
                                // id, name, gender or avatar_large throws and becomes an unknown
                                // error.
                                ThirdPartLogin.this.onLoginResult(MemberApi.registerWithThirdParty(MemberManager.TYPE_SINA + "#" + json.getString("id"), json.getString("name"), json.getString("gender").toUpperCase(), "", "", json.getString("avatar_large"), MemberManager.TYPE_SINA));
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                ThirdPartLogin.this.onLoginResult(ResponseParser.unknownError());
                                return;
                            }
                        }
                        ThirdPartLogin.this.onLoginResult(ResponseParser.fromMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error)));
                    }
                }).start();
            }
        });
    }

    public void loginWithQq(MessageCallback callback) {
        this.callback = callback;
        this.qqAuth = new QqShareLogin();
        this.qqAuth.login(this.activity, new MessageCallback() {
            public void handleCallBack(Message sendMessage, Message receiveMessage) {
                // Progress is shown before the profile request. QqShareLogin dismisses it on error
                // or cancel, and onLoginResult dismisses it on success.
                ThirdPartLogin.this.showProgress();
                final Activity activity = ThirdPartLogin.this.activity;
                ThirdPartLogin.this.qqAuth.fetchUserInfo(activity, new MessageCallback() {
                    public void handleCallBack(final Message idMsg, final Message dataMsg) {
                        // The profile arrives in the SDK's callback, and registration is then
                        // moved to a new thread as it is for every other provider.
                        new Thread(new Runnable() {
                            public void run() {
                                JSONObject json = (JSONObject) dataMsg.obj;
                                Logger.debug(getClass(), "qq result:" + json);
                                // A gender of "女" maps to "F". Any other value, including a
                                // missing one, maps to "M". idMsg.obj is the token's open id.
                                ThirdPartLogin.this.onLoginResult(MemberApi.registerWithThirdParty(MemberManager.TYPE_QQ + "#" + idMsg.obj, AppUtils.getString(json, "nickname", ""), "女".equalsIgnoreCase(AppUtils.getString(json, "gender", "")) ? "F" : "M", "", "", AppUtils.getString(json, "figureurl_qq_2", ""), MemberManager.TYPE_QQ));
                            }
                        }).start();
                    }
                });
            }
        });
    }

    public void loginWithInstagram(MessageCallback callback) {
        this.callback = callback;
        final InstagramApi instagram = new InstagramApi();
        instagram.login(this.activity, new MessageCallback() {
            public void handleCallBack(Message sendMessage, final Message receiveMessage) {
                // Progress and the worker thread start only once InstagramApi reports a login.
                ThirdPartLogin.this.showProgress();
                new Thread(new Runnable() {
                    public void run() {
                        JSONObject json = instagram.fetchUserInfo();
                        if (json != null) {
                            try {
                                // A meta code of 200 means success, and the user is read from
                                // data. Any other code, or no meta at all, reports error_message.
                                // A missing error_message throws into the catch.
                                if (json.has("meta")) {
                                    if (json.getJSONObject("meta").getInt("code") == 200) {
                                        JSONObject user = json.getJSONObject("data");
                                        ThirdPartLogin.this.onLoginResult(MemberApi.registerWithThirdParty(MemberManager.TYPE_INSTAGRAM + "#" + user.getString("id"), user.getString("username"), "", "", "", user.getString("profile_picture"), MemberManager.TYPE_INSTAGRAM));
                                        return;
                                    }
                                    ThirdPartLogin.this.onLoginResult(ResponseParser.fromMessage(json.getString("error_message")));
                                    return;
                                }
                                ThirdPartLogin.this.onLoginResult(ResponseParser.fromMessage(json.getString("error_message")));
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                ThirdPartLogin.this.onLoginResult(ResponseParser.unknownError());
                                return;
                            }
                        }
                        // A null response from fetchUserInfo is reported as a network error.
                        ThirdPartLogin.this.onLoginResult(ResponseParser.fromMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error)));
                    }
                }).start();
            }
        });
    }

    /**
     * Only the Facebook branch calls callback, and it signs nothing out. The other branches sign
     * out through a new helper instance and never call callback, and WeChat does nothing.
     * getLoginType must not return null, because equalsIgnoreCase is called on its result.
     */
    public void logout(MessageCallback callback) {
        String type = MemberManager.getInstance().getLoginType();
        if (type.equalsIgnoreCase(MemberManager.TYPE_FACEBOOK)) {
            if (callback != null) {
                callback.handleCallBack(null, null);
            }
        } else if (type.equalsIgnoreCase(MemberManager.TYPE_GOOGLEPLUS)) {
            new GoogleSignInHelper(this.activity).signOut();
        } else if (type.equalsIgnoreCase(MemberManager.TYPE_QQ)) {
            new QqShareLogin().logout();
        } else if (type.equalsIgnoreCase(MemberManager.TYPE_SINA)) {
            new SinaAuth().logout();
        } else if (type.equalsIgnoreCase(MemberManager.TYPE_TWITTER)) {
            new TwitterHelper().logout();
        } else if (type.equalsIgnoreCase(MemberManager.TYPE_INSTAGRAM)) {
            new InstagramApi().logout();
        } else if (type.equalsIgnoreCase(MemberManager.TYPE_WECHAT)) {
        }
    }
}
