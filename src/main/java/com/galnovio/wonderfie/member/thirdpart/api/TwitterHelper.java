/*
 * Stores a Twitter OAuth access token in the app's shared preferences and uses it to post statuses
 * and look up the signed-in user through twitter4j. The static methods own the two preference keys
 * and are the only code here that reads or writes them. The instance methods build a fresh client
 * on every call from the app consumer key and secret in MemberConfig plus the stored token.
 * Because of this, posting and user lookup only work once a token has been saved with saveToken;
 * authorize checks for that token before it shows a login dialog.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.thirdpart.webauth.TwitterLoginDialog;
import com.galnovio.wonderfie.member.thirdpart.webauth.WebLoginDialog;
import com.galnovio.wonderfie.util.MessageCallback;

import java.io.File;
import java.util.Map;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {

	/**
	 * Missing keys fall back to empty strings, so this never returns null. When nothing is stored,
	 * it returns a token whose both parts are empty; callers that need a real token should check
	 * hasToken first.
	 */
	public static AccessToken loadToken() {
		SharedPreferences preferences = WFApp.getInstance().getPreferences();
		String token = preferences.getString("twitter_Token", "");
		String tokenSecret = preferences.getString("twitter_TokenSecret", "");
		return new AccessToken(token, tokenSecret);
	}

	/**
	 * Writes both parts under the keys that loadToken and hasToken read. commit() writes
	 * synchronously, so a following hasToken call sees the new values.
	 */
	public static void saveToken(AccessToken token) {
		SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
		editor.putString("twitter_Token", token.getToken());
		editor.putString("twitter_TokenSecret", token.getTokenSecret());
		editor.commit();
	}

	/**
	 * True only when both the token and the secret are non-empty; a stored token without its
	 * secret counts as no token.
	 */
	public static boolean hasToken() {
		SharedPreferences preferences = WFApp.getInstance().getPreferences();
		String token = preferences.getString("twitter_Token", "");
		String tokenSecret = preferences.getString("twitter_TokenSecret", "");
		return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret);
	}

	/**
	 * Removes both keys, so hasToken returns false afterwards and loadToken returns empty strings.
	 */
	public static void clearToken() {
		SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
		editor.remove("twitter_Token");
		editor.remove("twitter_TokenSecret");
		editor.commit();
	}


    /**
     * With a stored token, the callback fires at once and no dialog appears. Otherwise it fires
     * when the login dialog reports a result, with null arguments in both cases. The result map is
     * not passed on, so callers learn the outcome only by checking hasToken afterwards.
     */
    public void authorize(Activity activity, final MessageCallback callback) {
        if (hasToken()) {
            if(callback != null) {
                callback.handleCallBack(null, null);
            }
        } else {
            final TwitterLoginDialog dialog = new TwitterLoginDialog(activity, new WebLoginDialog.ResultCallback() {
                @Override
                public void onResult(Map<String, Object> map) {
                    if (callback != null) {
                        callback.handleCallBack(null, null);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Performs blocking network calls, so it must run off the Android main thread. It reports
     * through exactly one callback: success when updateStatus returns a status, and failure when
     * it returns null or throws TwitterException. Exceptions of any other type propagate to the
     * caller.
     */
    public void postStatus(String message, String imagePath, MessageCallback successCallback, MessageCallback failureCallback) {
        String TWITTER_KEY = MemberConfig.twitterAppKey;
        String TWITTER_SECRET = MemberConfig.twitterAppSecret;

        AccessToken token = TwitterHelper.loadToken();

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TWITTER_KEY);
        builder.setOAuthConsumerSecret(TWITTER_SECRET);

        builder.setOAuthAccessToken(token.getToken());
        builder.setOAuthAccessTokenSecret(token.getTokenSecret());

        Configuration configuration = builder.build();
        Twitter twitter = new TwitterFactory(configuration).getInstance();
        try {
            StatusUpdate update = new StatusUpdate(message);
            // An image is attached only for a non-empty path; a null or empty path posts text
            // alone.
            if (!TextUtils.isEmpty(imagePath)) {
                update.media(new File(imagePath));
            }
            if (twitter.updateStatus(update) != null) {
                if (successCallback != null) {
                    successCallback.handleCallBack(null, null);
                }
            } else {
                if(failureCallback != null) {
                    failureCallback.handleCallBack(null, null);
                }
            }
        } catch (TwitterException e) {
            if(failureCallback != null) {
                failureCallback.handleCallBack(null, null);
            }
            e.printStackTrace();
        }
    }

	public void logout() {
		TwitterHelper.clearToken();
	}
    /**
     * Blocking, like postStatus. It returns the profile of the account that owns the stored token,
     * or null if any step throws, including a missing or rejected token.
     */
    public User fetchCurrentUser() {
        String TWITTER_KEY = MemberConfig.twitterAppKey;
        String TWITTER_SECRET = MemberConfig.twitterAppSecret;

        AccessToken token = TwitterHelper.loadToken();

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TWITTER_KEY);
        builder.setOAuthConsumerSecret(TWITTER_SECRET);

        builder.setOAuthAccessToken(token.getToken());
        builder.setOAuthAccessTokenSecret(token.getTokenSecret());

        Configuration configuration = builder.build();
        Twitter twitter = new TwitterFactory(configuration).getInstance();
        try {
            // Two requests: getId resolves the token's own user id, and showUser then fetches that
            // user's full profile.
            long userId = twitter.getId();
            return twitter.showUser(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
