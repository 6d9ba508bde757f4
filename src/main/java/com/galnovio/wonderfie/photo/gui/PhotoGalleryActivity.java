/*
 * Shows a swipeable pager of photos and videos with a title bar and bottom bar that slide in and
 * out. onInitViews hands the intent extras to PhotoActionHandler as a load request, and its
 * callback stores the start index and the item list before calling refreshPager. The pager adapter
 * reads imageItems directly, and currentIndex tracks the shown page for refreshUiState, which
 * decides bar visibility. Deleting from the popup menu removes the current entry, clamps
 * currentIndex and rebuilds the pager. The bar methods and the tap listener all rely on
 * imageItems, so they expect the load callback to have run first.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.PopupListMenu;
import com.galnovio.wonderfie.photo.action.PhotoActionHandler;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * This activity display a gallery like page to show photo content.
 *
 */
public class PhotoGalleryActivity extends PhotoPreviewActivity implements
		View.OnClickListener{

	private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Stays -1 until the load callback sets it from the result's "index" entry; onPageSelected
     * then keeps it in step with swipes.
     */
    private int currentIndex = -1;
    /**
     * True only during the first refreshUiState pass. That pass shows the bars whenever items
     * exist, and any bar it hides goes away without animation.
     */
    private boolean firstLoad = true;

    private View titleBar;
    private View bottomBar;
    private List<ImageItem> imageItems;

    /**
     * Read once when the class is loaded; the value "PicBot" hides the overflow menu button and
     * sets up the share menu instead.
     */
    private static final String uiStyle = ConfigManager.getInstance().getConfig("GalleryUi","ui");

	@Override
	protected String getPageName() {
		return getString(R.string.ga_photo_gallery);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.photo_gallery;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		
		titleBar = findViewById(R.id.ll_title);
        bottomBar = findViewById(R.id.ll_bottom);

		findViewById(R.id.title_iv_back).setOnClickListener(this);
		findViewById(R.id.title_iv_menu).setOnClickListener(this);
		shareBubble = (BubbleLinearLayout) findViewById(R.id.picbot_bllyt_preview_menu_share);
		shareButton = (ImageView) findViewById(R.id.btn_share);
		shareButton.setOnClickListener(this);
		findViewById(R.id.btn_portriat).setOnClickListener(this);
        findViewById(R.id.btn_filter).setOnClickListener(this);
        findViewById(R.id.btn_makebook).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.vp_photo);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                refreshUiState();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The extras that PhotoActivity filled with "filepath" and "album_id" are passed unchanged
        // as the load request.
        Bundle savedState = getIntent().getExtras();
        LoadRequest request = new LoadRequest(savedState);
        request.setBlocking(true);
        request.setDialog(true);
        PhotoActionHandler actionHandler = new PhotoActionHandler(this);
        actionHandler.setShowAllAlbums(true);
        actionHandler.requestLoad(2014120501, request,
                new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        // The payload is read as a map with the start page under "index" and the
                        // items under "imagelist". Both are stored before refreshPager so the
                        // adapter can count and position pages.
                        Map<String, Object> resultMap = (Map<String, Object>) result.getPayload();
                        int index = (Integer) resultMap.get("index");
                        currentIndex = index;
                        imageItems = (List<ImageItem>) resultMap.get("imagelist");
                        refreshPager();
                    }
                });
        
        if(uiStyle.equals("PicBot")){
        	findViewById(R.id.title_iv_menu).setVisibility(View.GONE);
        	setupShareMenu();
        }
	}

    @Override
    protected String disablePermanentMenuKey(){
    	// Returns the file path of the page the pager shows, so delete, share and the
    	// portrait-button check act on the visible item; before the list loads it defers to the
    	// superclass.
    	String portraitDirPath = "";
        if (imageItems != null) {
            portraitDirPath = imageItems.get(viewPager.getCurrentItem()).getPath();
        } else {
            portraitDirPath = super.disablePermanentMenuKey();
        }
        return portraitDirPath;
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// References are cleared only when really finishing, not when destroyed for recreation.
		if (isFinishing()) {
			viewPager = null;
			imageItems = null;
			titleBar = null;
		}
	}

	@Override
	protected String releaseItemsAsync() {
		return getString(R.string.ga_photo_gallery);
	};
	
	/**
	 * The first call creates and attaches the adapter; later calls notify it. Since
	 * getItemPosition answers POSITION_NONE, every page is rebuilt, so a deleted item's page does
	 * not linger. The pager is then moved to currentIndex and the bars are updated.
	 */
	private void refreshPager() {
        if (pagerAdapter == null) {
            pagerAdapter = new PhotoPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(currentIndex);
        refreshUiState();
    }

    /**
     * Bars show when the list is non-empty and either this is the first pass or the page is the
     * first or last. With 5 items, after a swipe pages 0 and 4 show them and pages 1 to 3 hide
     * them.
     */
    private void refreshUiState() {
        boolean show = true;
        int size = 0;
        if (imageItems != null) {
            size = imageItems.size();
        }
        if (size == 0) {
            show = false;
            // do nothing
        } else if (firstLoad) {
            // show if first time on show
            show = true;
        } else if (currentIndex == 0 || currentIndex == size - 1) {
            // show if first or last item
            show = true;
        } else {
            show = false;
        }

        if (show) {
            this.showTitleBar();
            // Video pages get the title bar but never the bottom bar.
            if(!imageItems.get(currentIndex).isVideo()){
    		this.showBottomBar();
    		}else{
    			hideBottomBar(firstLoad);
    		}
               
        } else {
            // Passing firstLoad as atOnce makes hiding on the first pass skip the slide-out
            // animation.
            hideTitleBar(firstLoad);
            hideBottomBar(firstLoad);
        }
        firstLoad = false;
    }
    
    
	/**
	 * Rows use the keys "img" and "name", matching the from-keys given to the SimpleAdapter in
	 * showPopupMenu.
	 */
	private List<Map<String, Object>> buildMenuItems(){
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		
    	Map<String, Object> deleteItem = new HashMap<String, Object>();
    	deleteItem.put("img",R.drawable.photo_ic_delete);
    	deleteItem.put("name",getString(R.string.wf_basic_delete));
    	datas.add(deleteItem);
    	
    	return datas;
	}
    
	private void showPopupMenu(View anchor) {
        final PopupListMenu popupMenu = new PopupListMenu(this, anchor);
        final List<Map<String, Object>> datas = buildMenuItems();
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) datas.get(position).get("name");
                // The delete row is recognised by comparing its label with the delete string, not
                // by its position.
                if (getString(R.string.wf_basic_delete).equals(name)) {
                    List<String> selectedFiles = new ArrayList<String>();
                    // Only the file currently on screen is put in the request.
                    selectedFiles.add(disablePermanentMenuKey());
                    LoadRequest request = new LoadRequest(selectedFiles);
                    request.setBlocking(true);
                    PhotoActionHandler actionHandler = new PhotoActionHandler(PhotoGalleryActivity.this);
                    actionHandler.requestLoad(2014121501,
                    		request, new ResultCallback() {
                        @Override
                        public void callBack(LoadResult result) {
                            trackEventById(R.string.ga_delete);
                            // update image list
                            imageItems.remove(currentIndex);
                            int size = imageItems.size();
                            if (size == 0) {
                                finish();
                            } else if (currentIndex == size) {
                                currentIndex = size - 1;
                            }
                            refreshPager();
                        }
                    });
                }

                // The menu is dismissed after any row click, delete or not.
                popupMenu.dismiss();
            }
        });

        popupMenu.setAdapter(new SimpleAdapter(WFApp.getInstance(),
				datas, R.layout.basic_pop_item,
				new String[] { "img", "name" }, new int[] { R.id.iv_image, R.id.tv_name }));
        popupMenu.show();
    }
	
	private void showBottomBar() {
        // All four show/hide methods synchronize on the titleBar object, so they share one lock.
        synchronized (titleBar) {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                // Even when the bar is already up, the portrait button is rechecked because the
                // visible file may have changed.
                updatePortraitButton();
            } else {
                bottomBar.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
                bottomBar.startAnimation(animation);
                updatePortraitButton();
            }
        }
    }
	
	private void hideBottomBar(boolean atOnce) {
        synchronized (titleBar) {
            if (bottomBar.getVisibility() == View.GONE) {
                // do nothing
            } else {
                bottomBar.setVisibility(View.GONE);
                // With atOnce true the bar disappears at once and any running animation is
                // cleared.
                if (!atOnce) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
                    bottomBar.startAnimation(animation);
                } else {
                    bottomBar.clearAnimation();
                }
            }
        }
        // The share menu is hidden on every call, even when the bar was already gone.
        hideShareMenu();
    }
	
	 private void updatePortraitButton() {
	        View button = findViewById(R.id.ll_portrait);
	        // The button is hidden first. It is shown again only when the path is outside
	        // FileStorage's image directory and either lies outside the portrait directory or has
	        // saved GrabCutSession state.
	        button.setVisibility(View.GONE);

	        String path = disablePermanentMenuKey();
	        if (!FileStorage.isInImageDir(path) && (
	                !path.startsWith(FileStorage.getPortraitDir())
	                        || GrabCutSession.hasSavedState(this, path))) {
	            button.setVisibility(View.VISIBLE);
	        }
	    }
	 
	/**
	 * A tap toggles the bars, using the title bar's visibility as the current state. The bottom
	 * bar follows, except on video pages, found by the pager's current item, where it stays
	 * hidden.
	 */
	private PhotoViewAttacher.OnViewTapListener tapListener = new PhotoViewAttacher.OnViewTapListener() {

        @Override
        public void onViewTap(View view, float x, float y) {
            if (titleBar.getVisibility() == View.VISIBLE) {
                hideTitleBar(false);
                hideBottomBar(false);
            } else {
                showTitleBar();
                if(!imageItems.get(viewPager.getCurrentItem()).isVideo())
                showBottomBar();
                else
                	hideBottomBar(false);
            }
        }

    };

    private void showTitleBar() {
        synchronized (titleBar) {
            // Already visible, so no slide-in animation is started.
            if (titleBar.getVisibility() == View.VISIBLE) {
                // do nothing
            } else {
                titleBar.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
                titleBar.startAnimation(animation);
            }
        }
    }

    private void hideTitleBar(boolean atOnce) {
        synchronized (titleBar) {
            if (titleBar.getVisibility() == View.GONE) {
                // do nothing
            } else {
                titleBar.setVisibility(View.GONE);
                if (!atOnce) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
                    titleBar.startAnimation(animation);
                } else {
                    titleBar.clearAnimation();
                }
            }
        }
    }
    
    
    @Override
	public void onClick(View v) {
    	int id = v.getId();
    	// Any click other than the share button closes the share menu first.
    	if(id!=R.id.btn_share)
    	hideShareMenu();
		if(id == R.id.title_iv_back){
    	finish();
    	}else if(id == R.id.title_iv_menu){
    		showPopupMenu(v);
    	}else if(id == R.id.btn_portriat){
    		openPortrait();
    	}else if(id == R.id.btn_filter){
    		openFilter();
		}else if(id == R.id.btn_makebook){
			releaseItems();
		}else if(id == R.id.btn_share){
			sharePhoto(disablePermanentMenuKey());
			}else if(id == R.id.picbot_rlyt_share_more){
				// The chooser opens only once a share intent exists.
				if(shareIntent!=null){
				startActivity(Intent.createChooser(shareIntent,getString(R.string.wf_member_share)));
				hideShareMenu();
				}
				}
    }

    /**
     * Pages are built straight from imageItems, so list changes reach the pager only through
     * refreshPager. The adapter keeps its own ImageDisplayer for loading each page's image.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private ImageDisplayer viewCache = new ImageDisplayer();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageItem mediaInfo = imageItems.get(position);
    		final int screenWidth = DeviceUtils.getActivityScreenWidth(PhotoGalleryActivity.this);
    		// Before the pager is laid out its height is 0, so the content height from DeviceUtils
    		// is used instead.
    		int height = viewPager.getHeight();
    		if (height <= 0) {
    			height = DeviceUtils.getContentHeight(PhotoGalleryActivity.this);
    		}
    		View view = null;
            PhotoView photoView = null;
    		if (mediaInfo.isVideo()) {
    			FrameLayout.LayoutParams params = null;
    			FrameLayout frameLayout = new FrameLayout(PhotoGalleryActivity.this);
    			view = frameLayout;
    			photoView = new PhotoView(PhotoGalleryActivity.this);
    			MyImageView videoView = new MyImageView(PhotoGalleryActivity.this);
    			videoView.setImageResource(R.drawable.photo_ic_play);
                videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       IntentUtils.openVideo(PhotoGalleryActivity.this, mediaInfo.getPath(), "video/*");
                    }
                });
    			int wh = AppUtils.dpToPixels(PhotoGalleryActivity.this, 120f);
    			params = new FrameLayout.LayoutParams(wh, wh, Gravity.CENTER);
    			frameLayout.addView(photoView, screenWidth, height);
    			frameLayout.addView(videoView, params);
    			container.addView(view, screenWidth, height);
    		} else {
    		    photoView = new PhotoView(PhotoGalleryActivity.this);
    			view = photoView;
    			container.addView(view, screenWidth, height);
    		}

            photoView.setOnViewTapListener(tapListener);
    		// The page position is stored as the view's tag.
    		photoView.setTag(position);
    		viewCache.displayImageSimple(mediaInfo.getPath(), photoView);
    		// The returned object is the page view itself, which is why isViewFromObject compares
    		// by identity and destroyItem casts it back to a View.
    		return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Reports zero pages until the load callback has set imageItems.
            if (imageItems != null) {
                return imageItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

}
