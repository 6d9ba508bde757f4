/*
 * Runs two server calls for live recordings off the main thread. loadLiveList posts a page request
 * for the live list and turns the JSON into LiveRecord objects; deleteLives posts live ids for
 * removal. Each static entry builds an AsyncTask and starts it on a new cached thread pool.
 * doInBackground performs the gateway post and returns the raw response text, and onPostExecute
 * passes it to a parser that reports to the caller's callback on the main thread, with every
 * failure collapsed into one failure method.
 */
package com.galnovio.wonderfie.member.cache;

import android.os.AsyncTask;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.member.live.LiveRecord;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTasks {

    /**
     * page and lastTick are sent as _page and _lastTick with a fixed _pageSize of 10. The callback
     * is invoked without a null check, so it must be non-null.
     */
    public static void loadLiveList(int page, int lastTick,LiveListCallback callback) {
        AsyncTask task = new LiveListTask(page, lastTick, callback);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public interface LiveListCallback {
        void onLoaded(List<LiveRecord> lives, boolean isFinished);

        void onLoadFailed();
    }

    /**
     * Raw AsyncTask: the Object that doInBackground returns is the response String, cast back in
     * onPostExecute.
     */
    private static class LiveListTask extends AsyncTask {
        LiveListCallback callback;
        int page;
        int lastTick;

        LiveListTask(int page, int lastTick, LiveListCallback callback) {
            this.callback = callback;
            this.page = page;
            this.lastTick = lastTick;
        }

        /**
         * A URISyntaxException while building the gateway address yields null, which
         * handleLiveListResult turns into onLoadFailed.
         */
        protected String requestLiveList(Object... objects) {
            GatewayUrl gu;
            try {
                gu = new GatewayUrl("live", "myLiveList", true);
                gu.addParam("_page", "" + page);
                gu.addParam("_pageSize","10");
                gu.addParam("_lastTick",""+lastTick);
                gu.post();
                return gu.getResponseText();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs from onPostExecute on the main thread. A null response, malformed JSON, a RetCode other
         * than 1 or a missing field in any record ends in onLoadFailed.
         */
        protected void handleLiveListResult(String json) {
            if (json != null) {
                try {
                    JSONObject resultObj = new JSONObject(json);
                    int retCode = resultObj.getInt("RetCode");
                    if (retCode == 1) {
                        List<LiveRecord> lives = new ArrayList<LiveRecord>();
                        JSONArray dataArray = resultObj.getJSONArray("Data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            LiveRecord live = new LiveRecord();
                            JSONObject data = dataArray.getJSONObject(i);
                            live.setTitle(data.getString("name"));
                            live.setThumbnailUrl(data.getString("Image"));
                            live.setDuration(data.getLong("duration"));
                            live.setDate(data.getString("added"));
                            live.setId(data.getInt("liveId"));
                            live.setUrl(data.getString("liveUrl"));
                            live.setSource(data.getInt("type"));
                            lives.add(live);
                        }
                        // isFinished is true only when IsFinish equals 1; a missing IsFinish
                        // throws JSONException here, so onLoadFailed is called even though every
                        // record parsed.
                        callback.onLoaded(lives, resultObj.getInt("IsFinish") == 1);
                        return;
                    }
                } catch (JSONException e) {

                }
            }
            callback.onLoadFailed();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestLiveList(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleLiveListResult((String) o);
        }
    }

    public interface DeleteCallback {
        void onDeleted();

        void onDeleteFailed();
    }

    /**
     * The callback must be non-null, since the result handler calls it unchecked.
     */
    public static void deleteLives(List<Integer> liveIds, DeleteCallback callback) {
        AsyncTask task = new DeleteLiveTask(liveIds, callback);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static class DeleteLiveTask extends AsyncTask {
        DeleteCallback callback;
        List<Integer> liveIds;

        DeleteLiveTask(List<Integer> liveIds, DeleteCallback callback) {
            this.callback = callback;
            this.liveIds = liveIds;
        }

        protected String requestDelete(Object... objects) {
            GatewayUrl gu;
            try {
                gu = new GatewayUrl("live", "delLive", true);
                // All ids go in one liveId parameter, built by AppUtils.join with a comma
                // separator.
                gu.addParam("liveId", AppUtils.join(liveIds, ","));
                gu.post();
                return gu.getResponseText();
            } catch (URISyntaxException e) {
                // Ends in null, which handleDeleteResult reports as onDeleteFailed.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs from onPostExecute on the main thread. A null response, JSON without RetCode or a
         * RetCode other than 1 ends in onDeleteFailed.
         */
        protected void handleDeleteResult(String json) {
            if (json != null) {
                try {
                    JSONObject resultObj = new JSONObject(json);
                    int retCode = resultObj.getInt("RetCode");
                    if (retCode == 1) {
                        callback.onDeleted();
                        return;
                    }
                } catch (JSONException e) {

                }
            }
            callback.onDeleteFailed();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestDelete(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleDeleteResult((String) o);
        }

    }
}
