/*
 * Lists stored push messages for a logged-in member. When the member is not logged in, it starts
 * the login flow, and onLogin loads the list later. Tapping a wfAlbum message remembers it and
 * opens the book message list. When that screen broadcasts the book-message action, the remembered
 * item is marked read and the list is redrawn.
 */
package com.galnovio.wonderfie.apn.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.adapter.NotifyAdapter;
import com.galnovio.wonderfie.apn.data.NotifyMessage;
import com.galnovio.wonderfie.apn.data.NotifyStore;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfieapn.R;

import java.util.List;

public class ApnListActivity extends MemberLoginBaseActivity {
	
	private NotifyMessage selectedItem;
	private ListView listView;
	
	private void loadMessages() {
		final NotifyStore store = new NotifyStore();
		final List<NotifyMessage> messages = store.getAll();
		// With no messages the adapter stays unset, so the empty view is shown. Marking read and
		// the refresh broadcast are then skipped too.
		if (messages == null || messages.size() == 0) {
			return;
		}

		NotifyAdapter notifyAdapter = new NotifyAdapter(this, messages);
		listView.setAdapter(notifyAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position indexes the same list given to the adapter. Only wfAlbum rows react
				// to a tap.
				NotifyMessage message = messages.get(position);
				if (message.getType().equals("wfAlbum")) {
					selectedItem = message;
					launchByName("com.galnovio.wonderfie.book.gui.BookMsgListActivity");
				}
			}
		});
		// After the list is shown, main messages are marked read, and other screens are told to
		// refresh their counts.
		store.markMainRead();
		WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.apn.notifymsg.refresh");
	}
	
	@Override
	protected String getPageName() {
		return getString(R.string.ga_apn_list);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.apn_list;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_apn_center);
	}
	
	@Override
	protected boolean needsLoginReceiver() {
		return true;
	}

	@Override
	protected void onActionReceived(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.galnovio.wonderfie.action.book.msg".equals(action)) {
			// selectedItem is set only after loadMessages installed the adapter, so the cast below
			// has an adapter to notify.
			if (selectedItem != null) {
				selectedItem.setRead(true);
				((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void addActions(IntentFilter filter) {
		addActionIfPresent("com.galnovio.wonderfie.action.book.msg", filter);
	}
	
	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		listView = (ListView) findViewById(R.id.lv_apn);
		listView.setEmptyView(findViewById(R.id.ll_nodata));

		// The empty view is wired before the login check, so it shows until onLogin loads the
		// messages.
		if (!MemberManager.getInstance().isLoggedIn()) {
			startLogin();
			return;
		}
		loadMessages();
	}

	@Override
	public void onLogin() {
		loadMessages();
	}
}
