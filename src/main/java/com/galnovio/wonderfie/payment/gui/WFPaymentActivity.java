/*
 * Screen that lists storage plans, lets the user pick one and buys it. onInitViews loads the plans
 * through PaymentRequestHandler and fills the list. The purchase menu item checks the selection
 * and Google Play services, asks the server for an order, runs BillingFlow for the chosen item and
 * sends the purchase result with the order back to the server. A successful submission broadcasts
 * the storage info and closes the screen; a failed one offers a retry. orderInfo, items and
 * billingFlow carry state between these asynchronous steps.
 */
package com.galnovio.wonderfie.payment.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.payment.PaymentTriggerLauncher;
import com.galnovio.wonderfie.payment.adapter.StorageAdapter;
import com.galnovio.wonderfie.payment.billing.BillingFlow;
import com.galnovio.wonderfie.payment.handler.PaymentRequestHandler;
import com.galnovio.wonderfie.payment.service.StorageItem;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiepayment.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFPaymentActivity extends BaseActivity {

	private ListView listView;

	private AsyncLoader apiService;

	private StorageAdapter adapter;

	/**
	 * The adapter holds this same list instance, so setItems refills it in place instead of
	 * replacing it.
	 */
	private List<StorageItem> items;

	// 支付方式
	private String paymentWay = "GoogleWallet";

	// 訂單信息
	private JSONObject orderInfo;

	/**
	 * releaseItemsAsync replaces it on each purchase attempt; onActivityResult forwards results to
	 * it.
	 */
	private BillingFlow billingFlow;

	/**
	 * Requires a selection: with no row chosen the position is -1 and items.get throws, which is
	 * why releaseItemsAsync checks first.
	 */
	private StorageItem getSelectedItem() {
		return items.get(adapter.getSelectedPosition());
	}

	/**
	 * A null list leaves the screen empty. The adapter is created once on the first call, and
	 * later calls only clear the selection and refresh.
	 */
	private void setItems(List<StorageItem> items) {
		if (this.items == null) {
			this.items = new ArrayList<>();
		}else{
			this.items.clear();
		}

		if (items != null) {
			this.items.addAll(items);
		}
		if (adapter == null) {
			adapter = new StorageAdapter(this, this.items);
			listView.setAdapter(adapter);
		}else{
			adapter.setSelectedPosition(-1);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 提交支付結果
	 *
	 * @param paymentResult 支付結果
	 */
	private void submitPayment(final String paymentResult) {
		// Sends the order received from the server, the raw purchase result and the fixed payment
		// way in one request.
		Map<String, Object> params = new HashMap<>();
		params.put("orderInfo", orderInfo);
		params.put("paymentResult", paymentResult);
		params.put("payment_way", paymentWay);
		LoadRequest request = new LoadRequest(params);
		request.setBlocking(true);
		request.setDialog(true);
		registerActionReceiver().requestLoad(2014120902, request, new ResultCallback() {

			@Override
			public void callBack(LoadResult result) {
				if (result.isFailed()) {
					showErrorDialog(result.getMessage(), paymentResult);
				} else {
					JSONObject storageInfo = (JSONObject) result.getPayload();
					try {
						// If StorageInfo is missing, the JSONException skips the broadcast and the
						// success notification, but the toast and finish still follow.
						String storageInfoStr = storageInfo.getJSONObject("StorageInfo").toString();
						Bundle bundle = new Bundle();
						bundle.putString("purchase_result", storageInfoStr);
						WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.space.purchased", bundle);
						PaymentTriggerLauncher.notifyPaymentSuccess();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(getApplicationContext(), R.string.wf_payment_finish, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	/**
	 * Show error dialog.
	 */
	private void showErrorDialog(String message, final String paymentResult) {
		// Not cancelable, so OK is the only way out, and it resends the same result; the dialog
		// comes back after each failure until a submission succeeds.
		ButtonDialog buttonDialog = new ButtonDialog(this);
		buttonDialog.setCancelable(false);
		buttonDialog.setMessage(message);
		buttonDialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {

			@Override
			public void onClick(View v) {
				submitPayment(paymentResult);
			}
		});
		buttonDialog.show();
	}

	/**
	 * Reuses the BillingFlow created in releaseItemsAsync, so its Play services check and this
	 * billing chain share one instance.
	 */
	private void releaseItems() {
		if (billingFlow == null) {
			billingFlow = new BillingFlow(this);
		}
		billingFlow.startSetup(getSelectedItem(), new MessageCallback() {
			@Override
			public void handleCallBack(Message callerMessage, Message senderMessage) {
				// A null message, which BillingFlow sends when consumption fails, is submitted as
				// an empty result.
				String paymentResult = senderMessage != null? (String) senderMessage.obj : "";
				submitPayment(paymentResult);
			}
		});
	}

	/**
	 * Creates an order for the selected plan once Google Play services are available.
	 */
	private void releaseItemsAsync() {
		// Example: with no row tapped the position is -1, so only the choose-plan toast appears
		// and no request is made.
		if (adapter !=null && adapter.getSelectedPosition() != -1) {
			billingFlow = new BillingFlow(this);
			if (!billingFlow.checkPlayServices()) {
				return;
			}
			
			final LoadRequest request = new LoadRequest(getSelectedItem());
			request.setBlocking(true);
			request.setDialog(true);
			registerActionReceiver().requestLoad(2014120901, request, new ResultCallback() {

				@Override
				public void callBack(LoadResult result) {
					if (result.isFailed()) {
						Toast.makeText(WFPaymentActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					}else{
						// Stored before the billing chain starts, because submitPayment reads it
						// only after the purchase finishes.
						orderInfo = (JSONObject) result.getPayload();
						releaseItems();
					}
				}
			});
		}else{
			Toast.makeText(this, R.string.wf_payment_space_please_choose_plan, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void applyStorageItems(Map<String, Object> data) {
		// The payload must map storageItems to a list of StorageItem; a missing key gives null,
		// which setItems treats as no items.
		setItems((List<StorageItem>) data.get("storageItems"));
	}

	private AsyncLoader registerActionReceiver() {
		// Created lazily and reused, so all three requests on this screen go through one handler.
		if (apiService == null) {
            apiService = new PaymentRequestHandler(this);
		}
		return apiService;
 	}

	private void setupListView() {
		listView = (ListView) findViewById(R.id.lv_item);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Before the first load the adapter is null and taps are ignored; otherwise the
				// tapped row becomes the selection that the purchase uses.
				if (adapter != null) {
					adapter.setSelectedPosition(position);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void loadStorageItems(){
		final LinearLayout loadingView = (LinearLayout) findViewById(R.id.ll_loading);
		final LoadRequest request = new LoadRequest();
		request.setBlocking(true);
		registerActionReceiver().requestLoad(2014120801, request, new ResultCallback() {

			@Override
			public void callBack(LoadResult result) {
				// The loading view is hidden in both cases, but the content area is shown only
				// when the plans load.
				loadingView.setVisibility(View.GONE);
				if (result.isFailed()) {
					Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT)
					.show();
				}else{
					findViewById(R.id.ll_content).setVisibility(View.VISIBLE);
					applyStorageItems((Map<String, Object>) result.getPayload());
				}
			}
		});
	}
	
	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_profile_buyspace);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.payment;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		setupListView();
		loadStorageItems();
	}
	
	@Override
	protected String getTitleText() {
		return getString(R.string.wf_payment_space);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any purchase attempt there is no BillingFlow, and results are not handled here.
		if (billingFlow != null) {
			billingFlow.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.purchase, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// References are cleared only when the screen is really closing, not when it is destroyed
		// to be recreated.
		if (isFinishing()) {
			listView = null;
			adapter = null;
			items = null;
			apiService = null;
			orderInfo = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The purchase action only starts the order step; the billing chain follows once the
		// server returns the order.
		if (id == R.id.action_purchase) {
			releaseItemsAsync();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
