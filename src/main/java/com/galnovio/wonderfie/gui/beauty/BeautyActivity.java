/*
 * Base screen for photo retouching. On init it takes the current picture from GraphManager, gives
 * it to a new BeautyJni as the source, shows it, and wires the image view, a press-and-hold
 * compare button and the tool and sub-menu layouts. editedBitmap is only read here. While it is
 * null, the compare button does nothing and saving puts the original back into GraphManager.
 * Saving from the options menu logs an event with getSaveLabel, stores the chosen bitmap in
 * GraphManager, returns RESULT_OK and finishes.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiegraph.R;

/**
 * 修图父类，包含共同的逻辑
 *
 */
public class BeautyActivity extends BaseActivity implements View.OnClickListener{


	protected ImageView imageView;//展示图片的ImageView
	protected LinearLayout toolsLayout;//工具的布局
	protected LinearLayout subLayout;//二级菜单父布局
	protected LinearLayout subContentLayout;//二级菜单的布局
	protected Bitmap originalBitmap;//原图
	/**
	 * Stays null until something assigns an edited image; compare and save both check for null and
	 * fall back to the original.
	 */
	protected Bitmap editedBitmap;//编辑后的图片
	protected BeautyJni beautyJni;
	protected TextView compareButton;
	
	@Override
	protected String getPageName() {
		return "Beauty";
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.graph_beauty;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		super.onInitViews(savedInstanceState);
		originalBitmap = GraphManager.getInstance().getBitmap();
		beautyJni = new BeautyJni();
		beautyJni.setSourceBitmap(originalBitmap);
		// bindViews must run after originalBitmap is read, because it puts that bitmap into the
		// image view.
		bindViews();
	}
	
	protected void bindViews(){
		imageView = (ImageView) findViewById(R.id.iv_image);
		imageView.setImageBitmap(originalBitmap);
		
		compareButton = (TextView) findViewById(R.id.tv_compare);
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Holding the button shows the original, and releasing or cancelling restores the
				// edited image. True is returned for every event, including ignored ones, so this
				// listener keeps receiving the gesture through to ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(editedBitmap == null){
						return true;
					}
					imageView.setImageBitmap(originalBitmap);
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					if(editedBitmap == null){
						return true;
					}
					imageView.setImageBitmap(editedBitmap);
				}
				return true;
			}
		});
		toolsLayout = (LinearLayout) findViewById(R.id.ll_tools);
		subLayout = (LinearLayout) findViewById(R.id.ll_sub);
		subContentLayout = (LinearLayout) findViewById(R.id.ll_sub_content);
	}
	
	/**
	 * Empty by default. Subclasses return the value passed to trackEvent on save.
	 */
	protected String getSaveLabel(){
		return "";
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.basic_menu_ic_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			saveAndFinish();
		}
		return super.onOptionsItemSelected(item);
	}
	protected void saveAndFinish(){
		trackEvent(R.string.ga_save, getSaveLabel());
		
		// Defaults to the original, so saving without any edit still stores a bitmap.
		Bitmap newGraphBmp = originalBitmap;
		if (editedBitmap != null) {
			newGraphBmp = editedBitmap;
		}
		
		// GraphManager is updated before finish, so the shared picture already holds the result
		// when RESULT_OK is delivered.
		GraphManager.getInstance().setBitmap(newGraphBmp);
		setResult(RESULT_OK, new Intent());
		finish();
	}

	
}
