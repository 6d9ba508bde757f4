/*
 * Runs one live video broadcast through the Graph API. It can create the broadcast on the user's
 * own timeline or for a page or group, then change its privacy, watch its status, end it, delete
 * it, and read its comments and reactions. Session state lives in fields: owner id, tokens, video
 * id, privacy, the reaction paging URL and the reactions already seen. Most of it is reset by the
 * SessionCallback overload of setActionCallback, and it is carried between components as a
 * Parcelable. Each network operation runs off the main thread in an AsyncTask or a plain Thread
 * and reports through a callback, either in onPostExecute or by posting to the inherited handler.
 * startLive has to succeed first, because it stores the videoId that the privacy, status, end,
 * delete, comment and reaction calls build their URLs from.
 */
package com.torrodor.live;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.facebook.AccessToken;
import com.torrodor.config.GaTracker;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes fields inherited from LiveSession, such as title, startTime, streamUrl,
 * streamName, thumbnailPath and handler, besides its own.
 */
public class LiveActionFb extends LiveSession implements Parcelable {
    /**
     * Id of the page or group to broadcast to; when empty, the broadcast goes to the user's own
     * timeline (see isPersonalTarget).
     */
    private String  ownerId;
    /**
     * Access token for requests about the broadcast; getPageToken falls back to userToken when
     * this is empty.
     */
    private String  pageToken;
    /**
     * Graph API privacy value mapped to and from an int code by privacyFromCode and
     * getPrivacyCode; it is only sent when creating a personal-timeline broadcast.
     */
    private String  privacy = "EVERYONE";
    /**
     * This flag and isGroup only choose the analytics label in getPrivacyStringRes, and setState
     * clears both.
     */
    private boolean isPage;
    private boolean isGroup;

    /**
     * Copied from the current access token when a session is reset; used to list groups and pages
     * and as the fallback token.
     */
    private String                         userToken;
    /**
     * Paging cursor for reactions; null or empty makes the next setItems call start again from the
     * first page.
     */
    private String nextPageUrl;

    private String          ownerImageUrl;
    private String          ownerName;
    private String          videoId;
    /**
     * Reactions already delivered, keyed by reactor id; the reaction thread and the calling thread
     * both touch it, so every access synchronizes on the map itself.
     */
    private LinkedHashMap<String, LiveComment> reactionsById = new LinkedHashMap<>();
    /**
     * Non-null while a reaction fetch is running, which makes setItems skip starting another one.
     */
    private Thread          reactionThread;

    public LiveActionFb(){}

    /**
     * Reads in exactly the order writeToParcel writes, with the two booleans stored as ints 1 or
     * 0; the two methods must change together. reactionsById and reactionThread are not parceled,
     * so a restored instance starts with no seen reactions.
     */
    protected LiveActionFb(Parcel in) {
        ownerId = in.readString();
        pageToken = in.readString();
        userToken = in.readString();
        ownerImageUrl = in.readString();
        ownerName = in.readString();
        videoId = in.readString();
        streamUrl = in.readString();
        title = in.readString();
        startTime = in.readLong();
        privacy = in.readString();
        nextPageUrl = in.readString();
        streamName = in.readString();
        thumbnailPath = in.readString();
        isPage = in.readInt() == 1;
        isGroup = in.readInt() == 1;
    }

    public static final Creator<LiveActionFb> CREATOR = new Creator<LiveActionFb>() {
        @Override
        public LiveActionFb createFromParcel(Parcel in) {
            return new LiveActionFb(in);
        }

        @Override
        public LiveActionFb[] newArray(int size) {
            return new LiveActionFb[size];
        }
    };

    /**
     * Graph API base: config.ini [Live] graphUrl (the stand-in server on this machine), else Facebook's.
     */
    private static String graphUrl() {
        String url = ConfigManager.getInstance().getConfig("Live", "graphUrl");
        // Every URL in this class is built by appending paths directly to this base, e.g. base +
        // videoId, so a configured value must end with a slash, as the default does.
        return TextUtils.isEmpty(url) ? "https://graph.facebook.com/v3.2/" : url;
    }

    /**
     * Maps code 0 to EVERYONE, 1 to SELF and 2 to ALL_FRIENDS; any other code, including -1, also
     * gives EVERYONE. For these three codes it is the inverse of getPrivacyCode.
     */
    private static String privacyFromCode(int code) {
        switch (code) {
            case 0:
                return "EVERYONE";
            case 1:
                return "SELF";
            case 2:
                return "ALL_FRIENDS";
        }
        return "EVERYONE";
    }

    /**
     * Page and group take precedence over privacy, e.g. isPage true with privacy SELF still logs
     * the page label.
     */
    private int getPrivacyStringRes() {
        if (isPage) {
            return R.string.ga_live_privacy_page;
        }
        if (isGroup) {
            return R.string.ga_live_privacy_group;
        }
        if ("ALL_FRIENDS".equalsIgnoreCase(privacy)) {
            return R.string.ga_live_privacy_friend;
        }
        if ("SELF".equalsIgnoreCase(privacy)) {
            return R.string.ga_live_privacy_self;
        }
        return R.string.ga_live_privacy_everyone;
    }

    /**
     * Privacy is sent as this JSON string, e.g. SELF becomes {"value":"SELF"}, both when creating
     * the broadcast and when updating it.
     */
    private static String wrapValueJson(String value) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("value", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    private boolean isTokenActive() {
        return AccessToken.isCurrentAccessTokenActive();
    }

    private String getOwnerId() {
        if (!TextUtils.isEmpty(ownerId)) {
            return ownerId;
        }
        // With ownerId empty, this requires a current access token.
        return AccessToken.getCurrentAccessToken().getUserId();
    }

    private String getPageToken() {
        if (!TextUtils.isEmpty(pageToken)) {
            return pageToken;
        }
        return userToken;
    }

    /**
     * True for null or empty ownerId, so clearing ownerId switches the target back to the user's
     * own timeline.
     */
    private boolean isPersonalTarget() {
        return TextUtils.isEmpty(ownerId);
    }

    @Override
    public int getPrivacyLayoutId() {
        return R.layout.gw_main_live_privacy;
    }

    /**
     * The privacy field is always replaced, so -1 also resets it to EVERYONE, but only -1 keeps
     * the page and group flags; any other code clears them so the analytics label follows privacy.
     */
    @Override
    public void setState(int value) {
        privacy = privacyFromCode(value);
        if (value != -1) {
            setPage(false);
            setGroup(false);
        }
    }

    @Override
    public void connect(int option, ConnectCallback callback) {
        // videoId and the token are read now and copied into the task, so later changes to the
        // fields do not affect a request already started; option is the privacy code.
        new UpdatePrivacyTask(videoId, getPageToken(), callback).executeOnExecutor(Executors.newCachedThreadPool(), option);
    }

    /**
     * Static, so it holds only the values passed in and not the outer session.
     */
    private static class UpdatePrivacyTask extends AsyncTask<Integer, Object, Boolean> {
        String          videoId;
        String          pageToken;
        ConnectCallback callback;

        UpdatePrivacyTask(String videoId, String pageToken, ConnectCallback callback) {
            this.videoId = videoId;
            this.pageToken = pageToken;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Integer... options) {
            Map<String, String> params = new HashMap<>();
            params.put("privacy", wrapValueJson(privacyFromCode(options[0])));
            String url = graphUrl() + videoId;
            HttpRequest request = new HttpRequest(url);
            request.addParam("access_token", pageToken);
            for (Map.Entry<String, String> item : params.entrySet()) {
                request.addParam(item.getKey(), item.getValue());
            }
            request.post();
            return !request.getError();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread; failures always report code 0.
            if (success) {
                callback.onConnected();
            } else {
                callback.onConnectError(0);
            }
        }
    }

    /**
     * Creates the broadcast; on success videoId, streamName and streamUrl are filled in for the
     * later calls.
     */
    public void startLive(Activity activity, CreateLiveCallback callback) {
        new CreateLiveTask(callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Inner rather than static because it writes videoId, streamUrl and streamName of the outer
     * session.
     */
    private class CreateLiveTask extends AsyncTask<Object, Object, String> {
        CreateLiveCallback callback;

        CreateLiveTask(CreateLiveCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Object... params) {
            // The owner is the page or group id, or the current user's id for a personal
            // broadcast.
            String url = graphUrl() + getOwnerId() + "/live_videos";
            HttpRequest request = new HttpRequest(url);

            request.addParam("access_token", getPageToken());
            // Only personal broadcasts are given a privacy value; page and group broadcasts send
            // none.
            if (isPersonalTarget()) {
                request.addParam("privacy", wrapValueJson(privacy));
            }
            request.addParam("description", title);
            request.setBodyType(1);
            request.post();

            String response = request.getResponseText();

            String streamName = null;
            // secure_stream_url becomes the stream name and id becomes videoId; a parse failure
            // leaves streamName null or videoId unchanged.
            try {
                JSONObject object = new JSONObject(response);
                streamName = object.getString("secure_stream_url");
                videoId = object.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String getStreamUrl = graphUrl() + videoId + "?fields=permalink_url&access_token=" + getPageToken();
            HttpRequest request1 = new HttpRequest(getStreamUrl);
            request1.get();
            String response1 = request1.getResponseText();
            try {
                String streamUrl1 = AppUtils.getString(new JSONObject(response1), "permalink_url", "");
                if (!TextUtils.isEmpty(streamUrl1)) {
                    streamUrl = "https://www.facebook.com" + streamUrl1;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Without a permalink the task returns null, so even a parsed stream name is reported
            // as an error.
            if (TextUtils.isEmpty(streamUrl)) {
                return null;
            }
            return streamName;
        }

        @Override
        protected void onPostExecute(String streamName) {
            // Stores the result on the main thread even when it is null, replacing any earlier
            // stream name.
            LiveActionFb.this.streamName = streamName;
            if (TextUtils.isEmpty(streamName)) {
                callback.onError(0, null);
            } else {
                callback.onSuccess();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isRecording() {
        // Only a personal-timeline broadcast answers true here.
        return isPersonalTarget();
    }

    @Override
    public boolean isPaused() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Inverse of privacyFromCode; a privacy string outside the three known values gives -1.
     */
    @Override
    public int getPrivacyCode() {
        switch (privacy) {
            case "SELF":
                return 1;
            case "ALL_FRIENDS":
                return 2;
            case "EVERYONE":
                return 0;
        }
        return -1;
    }

    @Override
    public int getMode() {
        return 0;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerImageUrl(String ownerImageUrl) {
        this.ownerImageUrl = ownerImageUrl;
    }

    public void setPageToken(String accessToken) {
        this.pageToken = accessToken;
    }

    @Override
    public String getOwnerImageUrl() {
        return ownerImageUrl;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Starts a fresh session only while the SDK's current token is active: it copies that token
     * into userToken and clears the owner, tokens, URLs, flags and seen reactions. videoId,
     * privacy and streamName keep their values. With no active token nothing is reset and
     * onError(0) is called.
     */
    public void setActionCallback(final SessionCallback callback) {
        if (isTokenActive()) {
            userToken = AccessToken.getCurrentAccessToken().getToken();
            title = "";
            startTime = 0;
            pageToken = null;
            ownerId = null;
            ownerImageUrl = null;
            ownerName = null;
            streamUrl = null;
            isPage = false;
            isGroup = false;
            // Locked because a reaction thread from the previous broadcast may still be writing to
            // the map.
            synchronized (reactionsById) {
                reactionsById.clear();
            }
            nextPageUrl = null;
            thumbnailPath = null;
            callback.onSuccess();
        } else {
            callback.onError(0);
        }
    }

    @Override
    public void setActionCallback(ActionCallback callback) {
        // Deletes the broadcast identified by videoId, using the owner's token.
        new RequestEndTask(videoId, getPageToken(), callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static class RequestEndTask extends AsyncTask<Object, Object, Boolean> {
        String         videoId;
        String         pageToken;
        ActionCallback callback;

        public RequestEndTask(String videoId, String pageToken, ActionCallback callback) {
            this.videoId = videoId;
            this.pageToken = pageToken;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Sends DELETE with the token in the query string; success needs a response field
            // success whose text equals "true" in any case, so a missing field or an unreadable
            // body counts as failure.
            String url = graphUrl() + videoId + "?access_token=" + pageToken;
            HttpRequest request = new HttpRequest(url);
            request.delete();
            String response = request.getResponseText();
            boolean isDone = false;
            try {
                JSONObject object = new JSONObject(response);
                isDone = "true".equalsIgnoreCase(object.getString("success"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isDone;
        }

        @Override
        protected void onPostExecute(Boolean isDone) {
            if (isDone) {
                callback.onDone();
                // The deletion is logged for analytics only after the server confirms it.
                GaTracker.getInstance().logFbLiveDelete();
            } else {
                callback.onFail(0);
            }
        }
    }

    public void loadGroups(GroupsCallback callback) {
        // Groups are listed with userToken, not the page token, because the request is made for
        // the user.
        new LoadGroupsTask(userToken, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static class LoadGroupsTask extends AsyncTask<Void, Void, List<LiveGroup>> {
        String         accessToken;
        GroupsCallback callback;

        public LoadGroupsTask(String accessToken, GroupsCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        protected List<LiveGroup> doInBackground(Void... params) {
            // Needs a current access token for the user id; privacy is requested so that non-open
            // groups can be filtered out below.
            String url = graphUrl() + AccessToken.getCurrentAccessToken().getUserId() + "/groups?fields=name,picture,id,access_token,category,privacy";
            url += "&access_token=" + accessToken;

            List<LiveGroup> groups = new ArrayList<>();
            // Paging continues only while url is an http or https address; a missing next link
            // ends the loop.
            while (URLUtil.isNetworkUrl(url)) {
                HttpRequest       request  = new HttpRequest(url);
                request.get();
                String            response = request.getResponseText();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("data")) {
                        JSONArray dataArray = object.getJSONArray("data");
                        int       length    = dataArray.length();
                        for (int i = 0; i < length; i++) {
                            // only open groups are listed
                            if (!"OPEN".equalsIgnoreCase(AppUtils.getString(dataArray.getJSONObject(i), "privacy", ""))) {
                                continue;
                            }
                            // Entries without an id are dropped; a missing name or picture becomes
                            // an empty string.
                            String g_id = AppUtils.getString(dataArray.getJSONObject(i), "id", "");
                            if (TextUtils.isEmpty(g_id)) {
                                continue;
                            }
                            String g_name = AppUtils.getString(dataArray.getJSONObject(i), "name", "");
                            String g_photo = "";
                            // The photo URL sits two levels down, at picture.data.url.
                            if (dataArray.getJSONObject(i).has("picture")) {
                                JSONObject    picObj = dataArray.getJSONObject(i).getJSONObject("picture");
                                if (picObj.has("data")) {
                                    g_photo = AppUtils.getString(picObj.getJSONObject("data"), "url", "");
                                }
                            }
                            groups.add(new LiveGroup(g_id, g_name, g_photo));
                        }
                    }
                    // A page without paging, or without a next link, ends the loop; a malformed
                    // page ends it too, returning the groups gathered so far.
                    if (!object.has("paging")) {
                        break;
                    }
                    JSONObject pageObj = object.getJSONObject("paging");
                    if (pageObj.has("next")) {
                        url = AppUtils.getString(pageObj, "next", "");
                        continue;
                    }
                    break;
                } catch (JSONException e) {
                    break;
                }
            }
            return groups;
        }

        @Override
        protected void onPostExecute(List<LiveGroup> groups) {
            super.onPostExecute(groups);
            callback.onGroups(groups);
        }
    }

    public void setFailureCallback(PagesCallback callback) {
        // Lists the user's /accounts entries with userToken; each LiveFbPage keeps its own
        // access_token, which setPageToken can later store as the broadcast token.
        new LoadPagesTask(userToken, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static class LoadPagesTask extends AsyncTask<Void, Void, List<LiveFbPage>> {
        String        accessToken;
        PagesCallback callback;

        public LoadPagesTask(String accessToken, PagesCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        protected List<LiveFbPage> doInBackground(Void... params) {
            String url = graphUrl() + AccessToken.getCurrentAccessToken().getUserId() + "/accounts?fields=name,picture,id,access_token,category";
            url += "&access_token=" + accessToken;

            List<LiveFbPage> pages = new ArrayList<>();
            // Paging works the same way as in LoadGroupsTask, but no entries are filtered except
            // those without an id.
            while (URLUtil.isNetworkUrl(url)) {
                HttpRequest       request  = new HttpRequest(url);
                request.get();
                String            response = request.getResponseText();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("data")) {
                        JSONArray dataArray = object.getJSONArray("data");
                        int       length    = dataArray.length();
                        for (int i = 0; i < length; i++) {
                            String g_id = AppUtils.getString(dataArray.getJSONObject(i), "id", "");
                            if (TextUtils.isEmpty(g_id)) {
                                continue;
                            }
                            String g_name = AppUtils.getString(dataArray.getJSONObject(i), "name", "");
                            String token  = AppUtils.getString(dataArray.getJSONObject(i), "access_token", "");
                            String g_photo = "";
                            if (dataArray.getJSONObject(i).has("picture")) {
                                JSONObject    picObj = dataArray.getJSONObject(i).getJSONObject("picture");
                                if (picObj.has("data")) {
                                    g_photo = AppUtils.getString(picObj.getJSONObject("data"), "url", "");
                                }
                            }
                            pages.add(new LiveFbPage(g_id, token, g_name, g_photo));
                        }
                    }
                    if (!object.has("paging")) {
                        break;
                    }
                    JSONObject pageObj = object.getJSONObject("paging");
                    if (pageObj.has("next")) {
                        url = AppUtils.getString(pageObj, "next", "");
                        continue;
                    }
                    break;
                } catch (JSONException e) {
                    break;
                }
            }
            return pages;
        }

        @Override
        protected void onPostExecute(List<LiveFbPage> pages) {
            super.onPostExecute(pages);
            callback.onPages(pages);
        }
    }

    @Override
    public void setStatusCallback(final StatusCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String status = getLiveStatus();
                Log.e("mira", "miraLiveCheckLiveStop:" + status);
                // With no handler there is no way back to the main thread, so the result is
                // dropped.
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("UNPUBLISHED".equalsIgnoreCase(status) || "LIVE".equalsIgnoreCase(status)) {
                            callback.onResult(false);
                        } else if (status == null) {
                            callback.onStatus(0);
                        } else {
                            callback.onResult(true);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void setFailureCallback(final FailureCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // poll the video status every second until it is live or failed
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before leaving the loop so the thread's
                        // interrupted state stays visible.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    String status = getLiveStatus();
                    if ("LIVE".equalsIgnoreCase(status)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAbort();
                            }
                        });
                        return;
                    }
                    if (status != null && !"UNPUBLISHED".equalsIgnoreCase(status)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAbortCode(0);
                            }
                        });
                        return;
                    }
                }
            }
        }).start();
        // Logged on the calling thread as soon as polling starts, not when the broadcast goes
        // live.
        GaTracker.getInstance().logFbLiveOpen(getPrivacyStringRes());
    }

    /**
     * Blocks on a network request, which is why every caller in this class runs it on a background
     * thread. It returns the status field, or null when the body is not JSON or has no status.
     */
    public String getLiveStatus() {
        String url = graphUrl() + videoId + "?access_token=" + getPageToken();
        HttpRequest request = new HttpRequest(url);
        request.get();
        String response = request.getResponseText();
        try {
            return AppUtils.getString(new JSONObject(response), "status", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setCompleteCallback(final CompleteCallback callback) {
        // Seen reactions are cleared before ending, so the next broadcast starts with an empty
        // map.
        synchronized (reactionsById) {
            reactionsById.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks the server to end the broadcast; the completion callback and the close
                // analytics run whatever the request returns, with startTime passed for the
                // duration.
                String url = graphUrl() + videoId + "?end_live_video=true";
                HttpRequest request = new HttpRequest(url);
                request.addParam("access_token", getPageToken());
                request.post();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                        GaTracker.getInstance().logFbLiveClose(startTime);
                    }
                });
            }
        }).start();
    }

    @Override
    public void setListCallback(ListCallback callback) {
        // Captures videoId and the token now, like connect.
        new LoadCommentsTask(videoId, getPageToken(), callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static class LoadCommentsTask extends AsyncTask<Void, Void, List<LiveItem>> {
        String       videoId;
        String       pageToken;
        ListCallback callback;

        public LoadCommentsTask(String videoId, String pageToken, ListCallback callback) {
            this.videoId = videoId;
            this.pageToken = pageToken;
            this.callback = callback;
        }

        /**
         * Requests the newest 15 comments first, then reverses them, so the list runs from the
         * oldest to the newest of those 15; e.g. a response c15 to c1 becomes c1 to c15.
         */
        @Override
        protected List<LiveItem> doInBackground(Void... params) {
            String order = "order=reverse_chronological";
            String limit = "&limit=" + 15;
            String url = graphUrl() + videoId + "/comments?"
                    + order
                    + limit
                    + "&"
                    + "access_token=" + pageToken;

            HttpRequest request = new HttpRequest(url);
            request.get();
            String response = request.getResponseText();
            List<LiveItem> list = null;
            try {
                JSONObject object    = new JSONObject(response);
                JSONArray  dataArray = object.getJSONArray("data");
                list = new ArrayList<>();
                int length = dataArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jo = dataArray.getJSONObject(i);
                    String     id = jo.getString("id");
                    String     content = jo.getString("message");
                    String fbId = "";
                    String authorName = "";
                    String authorPhoto = "";
                    // Comments without a from object keep empty author fields; otherwise the
                    // author photo URL is built from the author id.
                    if (jo.has("from")) {
                        JSONObject authorObj = jo.getJSONObject("from");
                        fbId = authorObj.getString("id");
                        authorName = authorObj.getString("name");
                        authorPhoto = "http://graph.facebook.com/" + fbId + "/picture?type=small";
                    }
                    list.add(new LiveItem(id, content, fbId, authorName, authorPhoto));
                }
                Collections.reverse(list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<LiveItem> list) {
            super.onPostExecute(list);
            if (list != null) {
                callback.onList(list);
            } else {
                callback.onCode(0);
            }
        }
    }

    @Override
    public void setItems(final List<LiveComment> result) {
        if (reactionThread == null) {
            reactionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url;
                    if (TextUtils.isEmpty(nextPageUrl)) {
                        url = graphUrl() + videoId + "/reactions?limit=" + 15;
                        url += "&access_token=" + getPageToken();
                    } else {
                        url = nextPageUrl;
                    }

                    HttpRequest request = new HttpRequest(url);
                    request.get();
                    String response = request.getResponseText();
                    try {
                        JSONObject object = new JSONObject(response);
                        JSONArray data = object.getJSONArray("data");
                        // When paging has no next link the cursor is cleared, so the next call
                        // starts at the first page again, and the seen map keeps repeats out.
                        if (object.has("paging")) {
                            JSONObject paging = object.getJSONObject("paging");
                            if (paging.has("next")) {
                                nextPageUrl = paging.getString("next");
                            } else {
                                nextPageUrl = null;
                            }
                        }
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jo = data.getJSONObject(i);
                            String id = jo.getString("id");
                            String name = jo.getString("name");
                            String type = jo.getString("type");
                            LiveComment reaction = null;
                            // skip reactions already seen with the same type
                            synchronized (reactionsById) {
                                // A reactor already seen is added again only if the reaction type
                                // changed; e.g. id 7 first seen as LIKE and now as LOVE replaces
                                // the map entry and is appended again.
                                if (!reactionsById.containsKey(id) || !type.equals(reactionsById.get(id)            .type)) {
                                    reaction = new LiveComment(id, name, type);
                                }
                            }
                            if (reaction != null) {
                                synchronized (reactionsById) {
                                    reactionsById.put(id, reaction);
                                }
                                synchronized (result) {
                                    // The caller's list is capped at 1000 entries; past that, new
                                    // reactions are still recorded in the map but not added.
                                    if (result.size() < 1000) {
                                        result.add(reaction);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Clearing the reference lets the next setItems call start a new fetch; this
                    // also runs after a parse failure.
                    reactionThread = null;
                }
            });
            reactionThread.start();
        }
    }

    public void setPage(boolean page) {
        // Only affects the analytics label, not the request target, which depends on ownerId.
        isPage = page;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly.
        dest.writeString(ownerId);
        dest.writeString(pageToken);
        dest.writeString(userToken);
        dest.writeString(ownerImageUrl);
        dest.writeString(ownerName);
        dest.writeString(videoId);
        dest.writeString(streamUrl);
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeString(privacy);
        dest.writeString(nextPageUrl);
        dest.writeString(streamName);
        dest.writeString(thumbnailPath);
        dest.writeInt(isPage ? 1 : 0);
        dest.writeInt(isGroup ? 1 : 0);
    }

    public interface PagesCallback {
        /**
         * Called on the main thread with every page collected, possibly none.
         */
        void onPages(List<LiveFbPage> pages);
    }

    public interface GroupsCallback {
        /**
         * Called on the main thread with the open groups collected, possibly none.
         */
        void onGroups(List<LiveGroup> groups);
    }

    /**
     * Reports the outcome of startLive on the main thread; onError always receives code 0 and a
     * null message.
     */
    public interface CreateLiveCallback {
        void onSuccess();

        void onError(int code, String message);
    }

    /**
     * Reports whether setActionCallback could reset the session from an active token.
     */
    public interface SessionCallback {
        void onSuccess();

        void onError(int code);
    }
}
