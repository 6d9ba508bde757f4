/*
 * Binds a list of StorageItem objects to list rows, showing each item's label and a price line,
 * and marks at most one row as selected. The row whose index equals selectedPosition gets the
 * payment text colour and a visible select icon. Every other row gets black text and a hidden
 * icon. Row views are reused through a ViewHolder kept in the view's tag, so getView resets every
 * styled field on each call.
 */
package com.galnovio.wonderfie.payment.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.payment.service.StorageItem;
import com.galnovio.wonderfiepayment.R;

import java.util.List;

public class StorageAdapter extends BaseAdapter{

	private List<StorageItem> items;
	private Context context;
	/**
	 * -1 matches no row index, so no row is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;
	private LayoutInflater inflater;

	public StorageAdapter(Context context,List<StorageItem> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pagment_storageitem, null);
			holder = new ViewHolder();
			holder.spaceText = (TextView) convertView.findViewById(R.id.tv_space);
			holder.priceText = (TextView) convertView.findViewById(R.id.tv_monney);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches set colour and icon visibility, because a reused view still holds the
		// styling of the row it last showed.
		if (selectedPosition == position) {
			int textColor = context.getResources().getColor(R.color.payment_text);
			holder.spaceText.setTextColor(textColor);
			holder.priceText.setTextColor(textColor);
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else{
			holder.spaceText.setTextColor(Color.BLACK);
			holder.priceText.setTextColor(Color.BLACK);
			holder.selectIcon.setVisibility(View.INVISIBLE);
        }
		
		StorageItem item = items.get(position);
		if (item != null) {
			holder.spaceText.setText(item.getLabel());
			// For example, currency "USD" and price 2.5 give "USD 2.5", which is then put into the
			// per-month string when the unit is "m" (any case) and into the per-year string
			// otherwise.
			String priceText = item.getCurrency() + " " + item.getPrice();
			if ("m".equalsIgnoreCase(item.getUnitOfMeasure())) {
				priceText = context.getString(R.string.wf_payment_space_per_month, priceText);
			} else {
				priceText = context.getString(R.string.wf_payment_space_per_year, priceText);
			}
			holder.priceText.setText(priceText);
		}
		
		return convertView;
	}
	
	class ViewHolder{
		TextView spaceText;
		TextView priceText;
		ImageView selectIcon;
	}
	
}
