/*
 * Fetches server "inform" entries newer than the stored tick and runs each one through ApiInvoker.
 * request() sends the last saved tick. On success every non-null row is invoked in order and the
 * response's new tick is saved for the next call.
 */
package com.galnovio.wonderfie.api.base;

import android.content.Context;

import com.galnovio.wonderfie.api.ApiInvoker;
import com.galnovio.wonderfie.api.BaseApiRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.util.JsonHolder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class getInformList extends BaseApiRequest{

	public getInformList(Context context) {
		super(context);
	}

	@Override
	protected String getFun() {
		return "base";
	}

	@Override
	protected String getOp() {
		return "getInformList";
	}

	@Override
	protected boolean onApiSuccess(Map<String, Object> resultMap,
			Map<String, Object> requestMap, String outResultContent) {

		JsonHolder holder = new JsonHolder(outResultContent, true);
		int tick = holder.getInteger("Tick", 0);
		// Defaulting to "[]" means a response with no "Rows" gives an empty list, and nothing is
		// invoked.
		String rows = holder.getString("Rows", "[]");
		JsonHolder tHolder = new JsonHolder(rows, true);
		List<Object> tList = tHolder.getList();
		for (Object o : tList) {
			if (o != null) {
				// Each row's string form is handed to ApiInvoker, which both parses and runs it.
				ApiInvoker invoker = new ApiInvoker(o.toString());
				invoker.invoke(mContext);
			}
		}
		
		// The tick is saved only after every row has run. If "Tick" is missing, 0 is saved, so the
		// next request asks from tick 0.
		ApiInvoker.saveInformTick(mContext, tick);
		
		return true;
	}

	@Override
	protected boolean onApiFailure(Map<String, Object> resultMap,
			Map<String, Object> requestMap, String outResultContent,
			String message) {
		return false;
	}
	
	@Override
	public LoadResult request() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// Sends the tick saved by the last successful call.
		params.put("Tick", ApiInvoker.getInformTick(mContext));
		return request(params);
	}
	
}
