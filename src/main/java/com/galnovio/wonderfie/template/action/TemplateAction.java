/*
 * Runs template lookups off the main thread for a loader, choosing the work by request code.
 * TEMPLATE_OP_REQUEST reads an "op" string and a "type" int from a Bundle payload. It then queries
 * the cached template list of the current scene plugin, sorted by Scene.kSeq, and marks the result
 * failed when that plugin is not ready. TYPE_QUERY_REQUEST takes an int payload and returns the
 * locally stored downloaded templates of that type.
 */
package com.galnovio.wonderfie.template.action;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.storage.TemplateQuery;

public class TemplateAction extends AsyncLoader {
    public final static int TEMPLATE_OP_REQUEST = 20141171;
    public final static int TYPE_QUERY_REQUEST = 20141181;
    public TemplateAction(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult loadInBackground(int requestCode, LoadRequest request) {
        switch (requestCode) {
            case TEMPLATE_OP_REQUEST:
                return handleTemplateOp(request);
            case TYPE_QUERY_REQUEST:
                return handleTypeQuery(request);
            default:
                // Any other request code yields a null result.
                return null;
        }
    }

    protected LoadResult handleTemplateOp(LoadRequest request) {
        LoadResult result = new LoadResult();
        Bundle bundle = (Bundle) request.getPayload();
        String op = bundle.getString("op");
        int type = bundle.getInt("type");
        TemplateQuery templateQuery = new TemplateQuery(op, Scene.plugin, type);
        // The failed flag and the payload are set independently, so a result marked failed still
        // carries whatever list the cache query returned.
        result.setFailed(!templateQuery.isAvailable((BaseActivity) getActivity()));
        result.setPayload(templateQuery.queryTemplates(Scene.kSeq));
        return result;
    }

    protected LoadResult handleTypeQuery(LoadRequest request) {
        LoadResult result = new LoadResult();
        // The payload must be an Integer: the cast unboxes it, so a null payload throws
        // NullPointerException.
        int type = (int) request.getPayload();
        result.setPayload(new DownloadedTemplateStore().getTemplatesByType(type));
        return result;
    }
}
