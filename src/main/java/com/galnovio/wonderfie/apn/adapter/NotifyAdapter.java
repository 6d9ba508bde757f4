package com.galnovio.wonderfie.apn.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.data.NotifyMessage;
import com.galnovio.wonderfieapn.R;

import java.util.Date;
import java.util.List;

public class NotifyAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<NotifyMessage> items;

    public NotifyAdapter(Activity context, List<NotifyMessage> items) {
        this.inflater = LayoutInflater.from(context);
		this.items = items;
    }

	@Override
	public int getCount() {
		if (this.items != null) {
			return this.items.size();
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (this.items != null) {
			return this.items.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.apn_list_item, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.notifyDot = convertView.findViewById(R.id.view_notify);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NotifyMessage message = items.get(position);
		holder.notifyDot.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);

		if (message.getType().equals("Main")) {
			holder.icon.setImageResource(R.drawable.apn_ic_notify_system);
			holder.type.setText(R.string.wf_apn_sys_notification);
			holder.time.setText(WFApp.formatTime(new Date(message.getTime())));
			holder.content.setText(Html.fromHtml(message.getAlert()));
		} else {
			holder.icon.setImageResource(R.drawable.apn_ic_notify_bookmsg);
			holder.type.setText(R.string.wf_book_newmsg);
			holder.time.setText("");
			holder.content.setText(message.getAlert());
		}

		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView type;
		TextView time;
		TextView content;
		View notifyDot;
	}
}
