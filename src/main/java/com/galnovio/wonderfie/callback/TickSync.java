/*
 * Pages a server list by tick numbers and keeps each list's progress in the "listTick"
 * SharedPreferences file under three keys prefixed by listKey: highest tick (_max), lowest tick
 * (_min) and whether older rows remain (_isNext). syncForward posts the stored max tick to fetch
 * newer rows, and syncBackward posts the stored min tick to fetch older ones. Both hand parsed
 * rows and deletions to the SyncListener before saving the new ticks. setListKey must be called
 * first, since keys are built by string concatenation and a null listKey yields keys like
 * "null_max".
 */
package com.galnovio.wonderfie.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class TickSync {
    private String url;
    private SharedPreferences prefs;
    private String listKey;
    /**
     * Receives onClear, onDeleteRows and onRows. It may be null, in which case syncing still
     * stores ticks.
     */
    private SyncListener listener;

    public TickSync(String url, SyncListener listener) {
        this.url = url;
        this.listener = listener;
        this.prefs = WFApp.getInstance().getSharedPreferences("listTick",
                Context.MODE_PRIVATE);
    }

    /**
     * -1 is the fallback used when the response lacks the tick field, so a missing value leaves
     * the stored tick unchanged. commit writes synchronously.
     */
    private void saveMaxTick(int t) {
        if (t == -1)
            return;
        Editor editor = prefs.edit();
        editor.putInt(listKey + "_max", t);
        editor.commit();
    }

    private void saveHasNext(boolean next) {
        Editor editor = prefs.edit();
        editor.putBoolean(listKey + "_isNext", next);
        editor.commit();
    }

    private void saveMinTick(int t) {
        if (t == -1)
            return;
        Editor editor = prefs.edit();
        editor.putInt(listKey + "_min", t);
        editor.commit();
    }

    /**
     * Stored as an int and widened to long. It is 0 when nothing has been saved, so the first sync
     * sends Tick=0.
     */
    private long loadMaxTick() {
        return prefs.getInt(listKey + "_max", 0);
    }

    private long loadMinTick() {
        return prefs.getInt(listKey + "_min", 0);
    }

    public void setListKey(String key) {
        this.listKey = key;
    }

    /**
     * False until a forward sync sees IsNext=1 or a backward sync saves its flag.
     */
    public boolean hasNext() {
        return prefs.getBoolean(listKey + "_isNext", false);
    }

    public boolean syncForward(String path, Map<String, String> params) {
        try {
            GatewayUrl u = new GatewayUrl(url, path);
            if (params != null && params.size() > 0) {
                for (Entry<String, String> e : params.entrySet()) {
                    u.addParam(e.getKey(), e.getValue());
                }
            }
            // Forward sync sends the stored max tick; syncBackward sends the min tick instead.
            u.addParam("Tick", String.valueOf(loadMaxTick()));
            u.post();
            if (!u.getError()) {
                JSONObject json = new JSONObject(u.getResponseText());
                // A response without TickMax still counts as success but changes nothing: no
                // callbacks run and no ticks are saved.
                if (json.has("TickMax")) {
                    int TickMax = AppUtils.getInt(json, "TickMax", -1);
                    int IsNext = AppUtils.getInt(json, "IsNext", 0);
                    boolean isNext = (IsNext == 1) ? true : false;
                    int TickMin = AppUtils.getInt(json, "TickMin", -1);
                    // With IsNext=1 the listener is told to clear rows for these params and
                    // hasNext is set true. For example, {"TickMax":120,"TickMin":80,"IsNext":1}
                    // clears, passes the rows, then stores max 120 and min 80. Deletions are
                    // reported only when IsNext is not 1, and forward sync never writes hasNext
                    // false.
                    if (isNext) {
                        if (listener != null) {
                            listener.onClear(params);
                        }
                        saveHasNext(true);
                    } else {
                        try {
                            // getJSONArray throws when "Deleted" is absent, and the empty catch
                            // treats that as no deletions.
                            JSONArray deleted = json.getJSONArray("Deleted");
                            if (deleted != null && deleted.length() > 0) {
                                if (listener != null) {
                                    listener.onDeleteRows(deleted);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (listener != null) {
                        listener.onRows(params, json);
                    }
                    // Ticks are saved only after the listener has taken the rows, so an exception
                    // in onRows leaves the stored ticks as they were and the method returns false.
                    saveMaxTick(TickMax);
                    saveMinTick(TickMin);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resets this list's progress, so the next syncs send tick 0 and hasNext reads false.
     */
    public void clearTicks() {
        Editor editor = prefs.edit();
        editor.remove(listKey + "_min").remove(listKey + "_max")
                .remove(listKey + "_isNext").commit();
    }

    public boolean syncBackward(String path, Map<String, String> params) {
        try {
            GatewayUrl u = new GatewayUrl(url, path);
            if (params != null && params.size() > 0) {
                for (Entry<String, String> e : params.entrySet()) {
                    u.addParam(e.getKey(), e.getValue());
                }
            }
            u.addParam("Tick", String.valueOf(loadMinTick()));
            u.post();
            if (!u.getError()) {
                JSONObject json = new JSONObject(u.getResponseText());
                // Unlike syncForward there is no TickMax check: every non-error response is
                // processed and returns true.
                int IsNext = AppUtils.getInt(json, "IsNext", 0);
                boolean isNext = (IsNext == 1) ? true : false;
                int TickMin = AppUtils.getInt(json, "TickMin", -1);
                try {
                    JSONArray deleted = json.getJSONArray("Deleted");
                    if (deleted != null && deleted.length() > 0) {
                        if (listener != null) {
                            listener.onDeleteRows(deleted);
                        }
                    }
                } catch (Exception e) {
                }

                if (listener != null) {
                    listener.onRows(params, json);
                }
                // Only the min tick moves here; max stays where forward sync left it. hasNext is
                // overwritten with this response's IsNext, so a value of 0 or a missing field
                // marks the end of older rows.
                saveMinTick(TickMin);
                saveHasNext(isNext);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
