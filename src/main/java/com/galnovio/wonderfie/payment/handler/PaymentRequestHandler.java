/*
 * Runs payment tasks chosen by a numeric task id, each step reading its input from the LoadRequest
 * payload and returning a LoadResult. One step loads the storage items into a payload map under
 * "storageItems". One creates an order for a single StorageItem. One confirms payment for an
 * existing order, using the order fields and payment data that the caller supplies.
 */
package com.galnovio.wonderfie.payment.handler;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.payment.service.PaymentService;
import com.galnovio.wonderfie.payment.service.StorageItem;
import com.galnovio.wonderfiepayment.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentRequestHandler extends AsyncLoader {
	
	public PaymentRequestHandler(Activity activity) {
		super(activity);
	}
	
	@Override
	public LoadResult loadInBackground(int defTaskId, LoadRequest loadRequest) {
		LoadResult loadResult = null;
		// An unknown task id matches no case and returns null.
		switch(defTaskId) {
		case 2014120801:
			loadResult = loadStorageItems(loadRequest);
			break;
		case 2014120901:
			loadResult = purchaseStorageItem(loadRequest);
			break;
		case 2014120902:
			loadResult = confirmPayment(loadRequest);
			break;
		}

		return loadResult;
	}
	
	private LoadResult loadStorageItems(LoadRequest loadRequest) { 
		LoadResult loadResult = new LoadResult();
		// When offline, the result is still marked failed, with the network error as its
		// message and no payload.
		if(!StorageItem.isNetworkAvailable((BaseActivity) getActivity())){
			 loadResult.setFailed(true);
			 loadResult.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
		} else {
			Map<String, Object> payload = new HashMap<String, Object>();
		    // This list is null when the cache lookup yields nothing, so callers must check for
		    // null as well as empty.
		    payload.put("storageItems", StorageItem.loadStorageItems());
		    loadResult.setPayload(payload);
		}
	    return loadResult;
	}
	
	private LoadResult purchaseStorageItem(LoadRequest loadRequest) {
		// The payload must be a StorageItem; anything else throws a ClassCastException, which is
		// not caught here.
		StorageItem item = (StorageItem) loadRequest.getPayload();
		return PaymentService.createStorageOrder(item);
	}
	
	private LoadResult confirmPayment(LoadRequest loadRequest){
		LoadResult loadResult = new LoadResult();
		try {
			// Expects the keys "orderInfo" (a JSONObject with SoNbr, SoChkCode and SoAmount as
			// strings), "paymentResult" (any object whose toString is JSON text) and "payment_way"
			// (a String).
			Map<String, Object> payload = (Map<String, Object>) loadRequest.getPayload();
			JSONObject orderInfo = (JSONObject) payload.get("orderInfo");
			// Parsing and then re-serialising means invalid JSON fails here, before anything is
			// sent.
			JSONObject paymentResult=new JSONObject(payload.get("paymentResult").toString());
			String payment_way= (String) payload.get("payment_way");
			// SoAmount is parsed from text, so "9.99" becomes 9.99f, while non-numeric text throws
			// and ends up in the failed result.
			loadResult = PaymentService.createPaymentOrder(orderInfo.getString("SoNbr"), 
			orderInfo.getString("SoChkCode"), 
			 Float.valueOf(orderInfo.getString("SoAmount")),
			 payment_way,paymentResult.toString());
		} catch (Exception e) {
			// Any cast, parse or lookup failure yields a failed result with no payload.
			e.printStackTrace();
			loadResult.setFailed(true);
		} 
		return loadResult;
	}
}
