/*
 * Shows one photo and sends the user from it to editing, deletion, sharing or a magazine template.
 * onInitViews reads the image path from another app's ACTION_SEND stream or from the "filepath"
 * extra and stores it in filePath. Later actions read that path back through
 * disablePermanentMenuKey or the field itself. The static uiMode value splits the behaviour: in
 * "PicBot" mode a custom title bar and an in-page share bubble replace the standard title, the
 * options menu and the share dialog. In that mode sharePhoto must run before a grid item is
 * tapped, because it builds the shareIntent that shareToPackage and the "more" row reuse.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.ImageEditLauncher;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterHelper;
import com.galnovio.wonderfie.photo.adapter.SharePlatformAdapter;
import com.galnovio.wonderfie.view.BubbleLinearLayout;

import java.io.File;

public class PhotoPreviewActivity extends MemberLoginBaseActivity implements View.OnClickListener {
    /**
     * Path of the displayed image; cleared in onDestroy once the activity is finishing.
     */
    private String filePath;
    /**
     * Optional second file, passed as "originalpath"; confirmDelete deletes it together with
     * filePath.
     */
    private String originalPath;
    /**
     * Set only when the "ChooseUse" extra is true; it swaps the portrait row for the
     * change-background row and gates the history options menu.
     */
    private boolean fromHistory = false;
    private Bundle savedState;
    protected BubbleLinearLayout shareBubble;
    /**
     * Built by sharePhoto in PicBot mode and reused by shareToPackage and the "more" row, so it
     * stays null until the share button has been tapped once.
     */
    protected Intent shareIntent;
    protected ImageView shareButton;
    
    /**
     * Read once when the class loads and shared by every instance; each mode branch compares it
     * with "PicBot".
     */
    private static final String uiMode = ConfigManager.getInstance().getConfig("GalleryUi", "ui");

    @Override
    protected String getPageName() {
        return getString(R.string.ga_photo_preview);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.photopreview;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        ImageView imageView = (ImageView)this.findViewById(R.id.iv_image);
        this.findViewById(R.id.btn_chbg).setOnClickListener(this);
        this.findViewById(R.id.btn_portriat).setOnClickListener(this);
        this.findViewById(R.id.iv_delete).setOnClickListener(this);
        shareButton = (ImageView)this.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        this.findViewById(R.id.btn_filter).setOnClickListener(this);
        this.findViewById(R.id.btn_makebook).setOnClickListener(this);
        this.findViewById(R.id.iv_home).setOnClickListener(this);

        Intent intent = getIntent();
        Bundle bundle = getIntent().getExtras();
        String action = intent.getAction();
        String type = intent.getType();

         // determine whether is from other app
        if(Intent.ACTION_SEND.equals(action) && type != null){
        	// from other app
            if(type.startsWith("image/")){
                // Only an image/ MIME type with a non-null stream Uri sets filePath; otherwise the
                // path stays null.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(uri != null){
					filePath = BitmapUtils.getPathFromUri(this, uri);
                }
            }
            // set the title
            if(!uiMode.equals("PicBot")){
                setTitleText(getString(R.string.app_name));
            }
            // A launch from another app's share hides the home button, so the iv_home branch of
            // onClick cannot be reached in that case.
            this.findViewById(R.id.iv_home).setVisibility(View.GONE);
        } else{
            // Internal launches pass the path as the "filepath" extra, which PhotoSelectActivity
            // adds before launching; "originalpath" is optional.
            filePath = bundle.getString("filepath");
            if(bundle.containsKey("originalpath")){
            	originalPath=bundle.getString("originalpath");
            }
        }
        
        ImageDisplayer displayer = new ImageDisplayer();
        displayer.displayImage(filePath, imageView);
        
        // "history" is read only when "ChooseUse" is present and true.
        if(bundle != null && 
        		bundle.containsKey("ChooseUse") &&
        		bundle.getBoolean("ChooseUse")){
        	if(bundle.containsKey("history")){
        		fromHistory = bundle.getBoolean("history");
        	}
        	
        	if(fromHistory){
        		this.findViewById(R.id.ll_chbg).setVisibility(View.VISIBLE);
        		this.findViewById(R.id.ll_portrait).setVisibility(View.GONE);
        	}
        	
        }
        
        // PicBot mode ignores the Title extra because setupTitleBar installs its own title view.
        if(bundle != null && 
        		bundle.containsKey("Title") && 
        		!uiMode.equals("PicBot")){
        	setTitleText(bundle.getString("Title"));
        }
        // In other modes shareBubble stays null, which is why hideShareMenu checks it.
        if (uiMode.equals("PicBot")) setupShareMenu();
    }
    
	/**
	 * Wires the PicBot share bubble: a grid of platforms whose taps dispatch by position, and a
	 * "more" row that onClick turns into a chooser for shareIntent.
	 */
	protected void setupShareMenu(){
    	shareBubble = (BubbleLinearLayout)this.findViewById(R.id.picbot_bllyt_preview_menu_share);
    	GridView grdv = ((GridView)shareBubble.findViewById(R.id.picbot_grdv_share));
    	RelativeLayout rlyt = (RelativeLayout)shareBubble.findViewById(R.id.picbot_rlyt_share_more);
    	
    	grdv.setAdapter(new SharePlatformAdapter(this));
    	grdv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The share starts at once, while the bubble hides one second later.
				shareBubble.postDelayed(new Runnable(){

					@Override
					public void run() {
						shareBubble.setVisibility(View.GONE);
					}
					
				}, 1000);
				
				// Positions follow the SharePlatformAdapter order: 0 posts through shareToMember,
				// 4 shares a bitmap through facebookDelegate, and 1, 2, 3 and 5 send shareIntent
				// to a fixed package. Other positions do nothing. For example, tapping position 5
				// calls shareToPackage, which returns silently if that package is not installed.
				switch(position){
				case 0:
					shareToMember();
					break;
				case 1:
					shareToPackage("com.google.android.apps.plus");
					break;
				case 2:
					shareToPackage("com.pinterest");
					break;
				case 3:
					shareToPackage("com.instagram.android");
					break;
				case 4:
					shareToFacebook(disablePermanentMenuKey());
					break;
				case 5:
					shareToPackage("com.whatsapp");
					break;
				default:
					break;
				}
			}
    		
    	});
    	rlyt.setOnClickListener(this);
    }
    
	/**
	 * Three paths. PicBot mode rebuilds shareIntent for this path and toggles the bubble.
	 * Otherwise, when member login is enabled, a ShareDialog is shown. Only when login is disabled
	 * does it fall through to the system chooser.
	 */
	protected void sharePhoto(String path){
		if(uiMode.equals("PicBot")){
			shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(path)));
			
			// The bubble is placed relative to the share button, and the toggle means a second tap
			// on share closes it.
			shareBubble.setMidByView(shareButton);
			shareBubble.setVisibility(
					shareBubble.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return;
		}
		else if (!MemberHelper.isPaiDuoLaLoginDisabled()) {
			// releaseItemsAsync supplies the page-name string here.
			ShareDialog dialog = ShareDialog.newImageInstance(this, releaseItemsAsync(), path);
			dialog.show(getSupportFragmentManager(), "photo_share");
			return;
		}
		
		Intent pickIntent = new Intent(android.content.Intent.ACTION_SEND);
		pickIntent.setType("image/*");
		pickIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(path)));
		startActivity(Intent.createChooser(pickIntent, getString(R.string.wf_member_share)));
	}

	    /**
	     * Does nothing when facebookDelegate is null. The bitmap is loaded from the path on the
	     * calling thread, and the callbacks ignore every outcome.
	     */
	    protected void shareToFacebook(String path) {
	        if (facebookDelegate != null) {
	            ImageDisplayer disp = new ImageDisplayer();
	            Bitmap bmp = disp.loadBitmap(path);
	            facebookDelegate.sharePhoto(this, bmp, new FacebookCallback<Sharer.Result>() {
	                @Override
	                public void onSuccess(Sharer.Result result) {
	                }

	                @Override
	                public void onCancel() {
	                }

	                @Override
	                public void onError(FacebookException error) {
	                }
	            });
	        }
	    }
    
    /**
     * Authorizes first and posts only from the authorize callback: a progress indicator is shown,
     * then a background thread posts empty text with the image path. Both the success and the
     * failure callback go through showToast, which ends the progress indicator.
     */
    protected void shareToMember(){
    	final TwitterHelper helper=new TwitterHelper();
    	
    	helper.authorize(this, new MessageCallback() {
			
			@Override
			public void handleCallBack(Message msg, Message originalMsg) {
				WFApp.getInstance().showProgress(PhotoPreviewActivity.this, "", "", false);
				// The post runs off the UI thread, so its callbacks use showToast to get back onto
				// it.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						helper.postStatus(
								"",
								disablePermanentMenuKey(),
								new MessageCallback() {
									@Override
									public void handleCallBack(Message msg, Message originalMsg) {
										showToast(WFApp.getInstance().getString(com.galnovio.wonderfiemember.R.string.wf_member_share_succeed));
									}
								}, 
								new MessageCallback() {
									@Override
									public void handleCallBack(Message msg, Message originalMsg) {
										showToast(WFApp.getInstance().getString(com.galnovio.wonderfiemember.R.string.wf_member_share_failed));
									}
								});
					}
				}).start();
			}
		});
    	
    }
    
    protected void hideShareMenu(){
    	if (shareBubble != null){
    		if (shareBubble.getVisibility() == View.VISIBLE)
    			shareBubble.setVisibility(View.GONE);
    	}
    }
    
	/**
	 * Also dismisses the progress that shareToMember shows, so either post outcome ends the
	 * spinner before the message appears.
	 */
	private void showToast(final String toast) {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				WFApp.getInstance().dismissProgress();
				Toast.makeText(PhotoPreviewActivity.this, toast, Toast.LENGTH_LONG).show();
			}
    	});
    }
    
    /**
     * Returns the current filePath; sharing, portrait, filter and magazine actions all get their
     * path here, so an override changes the path for all of them.
     */
    protected String disablePermanentMenuKey(){
    	return filePath;
    };

    @Override
    public void onClick(View view) {
    	// Ignores repeat taps while this click is handled; the view is re-enabled at the end of
    	// the method.
    	view.setClickable(false); // avoid quick click
        int id = view.getId();
        
        // Any click other than share closes the bubble; the share button toggles it itself in
        // sharePhoto.
        if (id != R.id.btn_share){
        	hideShareMenu();
        }
        if(id == R.id.btn_portriat){
        	openPortrait();
        } else if(id == R.id.btn_filter){
            openFilter();
        } else if(id == R.id.iv_delete){
            confirmDelete();
        } else if(id==R.id.btn_chbg){
        	ImageEditLauncher.startChangeBackground(this, filePath);
        	trackEventById(R.string.ga_chbg);
        } else if(id==R.id.btn_share){
        	sharePhoto(disablePermanentMenuKey());
        } else if(id==R.id.btn_makebook) {
        	releaseItems();
        } else if(id==R.id.iv_home) {
        	// With member login disabled, home shows a DownloadDialog; otherwise it pops the
        	// activity stack back to the app's home class.
        	if (MemberHelper.isPaiDuoLaLoginDisabled()) {
        		new DownloadDialog(this).show();
        	} else{
        		ActivityStack.getInstance().popAbove(WFApp.getInstance().getHomeClass());
        	}
        } else if(id == R.id.picbot_title_iv_back || id == R.id.picbot_title_tv_back) {
        	onBackPressed();
        } else if(id == R.id.picbot_title_iv_ok || id == R.id.picbot_title_tv_ok) {
        	openPortrait();
        } else if(id == R.id.picbot_rlyt_share_more) { 
        	// Before the first share tap shareIntent is null, so the "more" row does nothing.
        	if (shareIntent != null){
        		startActivity(Intent.createChooser(shareIntent, getString(R.string.wf_member_share)));
        		hideShareMenu();
        	}
        }
        
       view.setClickable(true);
    }
    
    /**
     * Reached from btn_portriat, both PicBot ok buttons and the history edit menu item.
     */
    protected void openPortrait(){
    	trackEventById(R.string.ga_portrit);
    	ImageEditLauncher.startBackgroundGrabCut(PhotoPreviewActivity.this, disablePermanentMenuKey());
    }

    protected void openFilter(){
    	trackEventById(R.string.ga_filter);
    	ImageEditLauncher.startEdit(this, disablePermanentMenuKey());
    }


    protected String releaseItemsAsync(){
        return getString(R.string.ga_photo_preview);
    }

    /**
     * Passes the path as "defPath" inside a PageState and launches the template screen by class
     * name.
     */
    protected void releaseItems(){
        Bundle bundle = new Bundle();
        bundle.putString("defPath", disablePermanentMenuKey());
        PageState state = new PageState();
        state.setSavedState(bundle);
        launchByNameWithParams(state, "com.galnovio.wonderfie.source.mag.MagazineTemplateActivity");
        trackEventById(R.string.ga_make);
    }

    /**
     * Nothing is deleted until OK is pressed. OK deletes both files, sends the photo and history
     * refresh actions so those lists reload, then leaves this screen.
     */
    protected void confirmDelete(){
        ButtonDialog dialog = new ButtonDialog(this);
        dialog.setMessage(R.string.wf_basic_delete_confirm);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View view) {
                FileStorage.deleteFile(filePath);
                if (originalPath != null) {
                    FileStorage.deleteFile(originalPath);
                }
                WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.photo.refresh");
                WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.history.refresh");
                onBackPressed();
                trackEventById(R.string.ga_delete);
            }
        });
        dialog.show();
    }
    
    // google plus, pinterest, instagram, whatsapp are shared through this method
    private void shareToPackage(String packageName){
		// The app has to be installed: otherwise this returns without feedback. shareIntent must
		// already be built by sharePhoto.
		if(!DeviceUtils.isPackageInstalled(this, packageName)){
			return;
		}
		shareIntent.setPackage(packageName);
		startActivity(shareIntent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// PicBot mode never inflates the history menu.
    	if (uiMode.equals("PicBot")) {
    		return super.onCreateOptionsMenu(menu);
    	}
    	
        // Shown only for history photos that lie outside the portrait directory or have a saved
        // GrabCut state. For example, a file under the portrait directory with no saved state gets
        // no menu.
        if(fromHistory && (!filePath.startsWith(FileStorage.getPortraitDir()) || GrabCutSession.hasSavedState(this, filePath))) {
            getMenuInflater().inflate(R.menu.photo_history, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only on a real finish, not when the activity is destroyed to be recreated.
        if (isFinishing()) {
            filePath = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_history_edit) {
            openPortrait();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupTitleBar(){
    	// The custom title is stretched to the screen width; its back and ok buttons exist as both
    	// icon and text, and each pair maps to the same onClick branch.
    	if (uiMode.equals("PicBot")){
    		View view = LayoutInflater.from(this).inflate(R.layout.graph_common_title, null);
	    	getActionBar().setCustomView(view);
	    	view.getLayoutParams().width = DeviceUtils.getActivityScreenWidth(this);
	    	
	    	view.findViewById(R.id.picbot_title_iv_back).setOnClickListener(this);
	    	view.findViewById(R.id.picbot_title_iv_ok).setOnClickListener(this);
	    	
	    	view.findViewById(R.id.picbot_title_tv_back).setOnClickListener(this);
	    	view.findViewById(R.id.picbot_title_tv_ok).setOnClickListener(this);
    	}
    	else{
    		super.setupTitleBar();
    	}
    }
    
}
