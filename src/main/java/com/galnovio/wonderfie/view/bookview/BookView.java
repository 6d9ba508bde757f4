/*
 * Shows a list of page images as a book, using a page-curl view or a flip view chosen by
 * Settings.getAlbumViewType(), with a bottom bar holding first-page and last-page buttons around
 * an "n/total" indicator. The constructor builds the page view and the bar. setData must then
 * supply the activity, the JSON page entries and the loader type, and bindPages attaches a
 * CurlPageProvider or a FlipPageAdapter to the view that was built. Page changes reported by the
 * curl or flip view, and curl jumps made by goToPage, go through updatePage, which stores
 * currentPage, refreshes the indicator and buttons, and is followed by a PageChangeListener call.
 * recreate removes the current page view, then builds and binds a new one.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.view.CustomViewClickListener;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfie.view.filpview.FlipPage;
import com.galnovio.wonderfie.view.filpview.FlipView;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONArray;

public class BookView extends RelativeLayout {

	private Activity activity;
	/**
	 * Page entries; each element's toString() is the image URL or key given to the loader. This is
	 * null until setData, and updatePage returns early while it is.
	 */
	private JSONArray pages;
	private FlipView flipView;
	private FlipPageAdapter adapter;
	private CurlView curlView;
	private ViewPager viewPager;
	private Context context;
	private LinearLayout cornerContainer;
    private ImageView cornerImage;
	private MyImageView firstPageButton;
	private TextView pageIndicator;
	private MyImageView lastPageButton;
	private ImageDisplayer loader;
	/**
	 * Index the curl or flip view opens at when bindPages attaches it.
	 */
	private int defaultPos = 0;
	/**
	 * Last index passed to updatePage; the first and last buttons compare against it so a jump to
	 * the page already shown does nothing.
	 */
	private int currentPage = 0; // begin from 0
	private CustomViewClickListener customViewClick;
	/**
	 * Both sizes use -1 for unset; the create methods then derive the page size from the screen
	 * width and the 640x960 page ratio.
	 */
	private int width = -1;
	private int height = -1;
    private PageChangeListener pageChangeListener;

    /**
     * Becomes the curl provider's update callback or the flip adapter's load callback; both are
     * created in bindPages, so set this first.
     */
    private MessageCallback startDownloadCallback;

    /**
     * onPageChanged receives a zero-based index. onEdgeReached receives the over flag from the
     * curl or flip view's edge listener, the same flag that picks the first-page or last-page
     * toast.
     */
    public interface PageChangeListener {

        void onPageChanged(int position);

        void onEdgeReached(boolean isFirst);

    }

	/**
	 * The page view is built before the nav bar, and both create methods insert it at child index
	 * 0, so it stays behind the bar.
	 */
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

    private void init(Context context) {
		this.context = context;
		setupView();
		setupNavBar();
	}

    private void showEdgeToast(boolean isFirst) {
        Toast.makeText(activity, isFirst ? R.string.wf_book_shelf_first_page : R.string.wf_book_shelf_last_page, Toast.LENGTH_SHORT).show();
    }

	/**
	 * The bar is centered at the bottom, 10dp above the edge, with the indicator between two 16dp
	 * square buttons.
	 */
	private void setupNavBar() {
		LinearLayout navBar = new LinearLayout(context);
		navBar.setOrientation(LinearLayout.HORIZONTAL);
		navBar.setGravity(Gravity.CENTER);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = AppUtils.dpToPixels(context, 10);
		this.addView(navBar, params);
		
		// One listener serves both buttons, told apart by view identity. Each branch returns early
		// when currentPage is already the target, so no curl reset or listener call happens for a
		// no-op jump.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == firstPageButton) {
					if (currentPage == 0) {
						return;
					}

					goToPage(0);
				} else if (v == lastPageButton) {
                    // Needs pages from setData before a tap; with 10 pages the target is index 9.
                    int pagesCount = pages.length();
					if (currentPage == pagesCount -1) {
						return;
					}

                    goToPage(pagesCount - 1);
				}
			}
		};
		int buttonHeightWidth = AppUtils.dpToPixels(context, 16);
		firstPageButton = new MyImageView(context);
		firstPageButton.setImageResource(R.drawable.book_page_first);
		firstPageButton.setOnClickListener(clickListener);
		navBar.addView(firstPageButton, buttonHeightWidth, buttonHeightWidth);
		
		pageIndicator = new TextView(context);
		pageIndicator.setBackgroundResource(R.drawable.book_page_bg);
		pageIndicator.setTextColor(Color.WHITE);
		int paddingTB = AppUtils.dpToPixels(context, 5);
		int paddingLR = AppUtils.dpToPixels(context, 15);
		pageIndicator.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = textParams.rightMargin = AppUtils.dpToPixels(context, 35);
		navBar.addView(pageIndicator, textParams);
		
		lastPageButton = new MyImageView(context);
		lastPageButton.setImageResource(R.drawable.book_page_last);
		lastPageButton.setOnClickListener(clickListener);
		navBar.addView(lastPageButton, buttonHeightWidth, buttonHeightWidth);
	}

	/**
	 * Any view type other than 1 builds the curl view and only 1 builds the flip view; bindPages
	 * branches on the same setting to pick what to attach.
	 */
	private void setupView() {
		if (Settings.getAlbumViewType() != 1) {
			// curl
			createCurlView();
			
		} else {
			// flip
			createFlipView();
		}
	}

	/**
	 * With width set, the height follows the 640x960 ratio: width 320 gives height 480. With
	 * height set, height 480 gives width 320. Both cases are centered.
	 */
	private void createFlipView() {
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		if(width != -1){
			layout.width = width;
			layout.height = (int)(960 * (float)width / 640);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		}else if (height != -1) {
			layout.width = (int)(640 * (float)height / 960);
			layout.height = height;
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			// With no size set, the page takes the curl view's: the screen width and the height by
			// the ratio.
			layout.height = (int) (960 * (float) DeviceUtils.getActivityScreenWidth((Activity) context) / 640);
		}
		
		flipView = new FlipView(context);
		// Flip drawing is done on a software layer for API levels above Honeycomb.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
			flipView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}	

		this.addView(flipView, 0, layout);
	}

	/**
	 * The page is sized by the 640x960 ratio plus a 6dp corner allowance. With no width set, ww is
	 * the screen width, so 1080 gives height 1620 plus corner, and params.width stays -1, which
	 * equals MATCH_PARENT. With height set, the width is derived from it instead: height 966 with
	 * a 6px corner gives width 646.
	 */
	private void createCurlView() {
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		int corner = AppUtils.dpToPixels(context, 6);
		int ww = width == -1 ? DeviceUtils.getActivityScreenWidth((Activity)context) : (width - corner);

		params.height = (int) (ww * (float)960 / 640) + corner;
		params.width = width;

        if (height != -1) {
            params.height = height;
            params.width = (int) (((height - corner) * (float)640 / 960) + corner);
        }

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		curlView = new CurlView(context);
		// The corner container's ALIGN_TOP and ALIGN_RIGHT rules point at this id.
		curlView.setId(R.id.wf_basic_curl_view);
		curlView.setAllowLastPageCurl(false);
		addView(curlView, 0, params);

        // A 48dp square at the curl view's top-right corner, padded 3dp from its top and right,
        // that holds the animated corner hint.
        cornerContainer = new LinearLayout(context);

        final int textHeight = AppUtils.dpToPixels(context, 48);

        LayoutParams cornerParams = new LayoutParams(textHeight, textHeight);
		cornerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cornerParams.addRule(RelativeLayout.ALIGN_TOP, R.id.wf_basic_curl_view);
		cornerParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.wf_basic_curl_view);

        final int margin = AppUtils.dpToPixels(context, 3);
        cornerContainer.setPadding(0, margin, margin, 0);

        addView(cornerContainer, cornerParams);

		cornerImage = new ImageView(context);
        // Starts GONE so showCorner's visibility check passes and the in-animation plays.
        cornerImage.setVisibility(GONE);
		cornerImage.setImageResource(R.drawable.book_corner);
        cornerContainer.addView(cornerImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        showCorner();
	}

	/**
	 * Moves the corner 4dp right and 4dp up over one second, then back, repeating forever.
	 */
	private Animation createCornerAnimation() {
		int margin = AppUtils.dpToPixels(context, 4);
		TranslateAnimation animation = new TranslateAnimation(0, margin, 0, -margin);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		return animation;
	}

	/**
	 * A new adapter is built on each call with the current loader and callback, then the view
	 * jumps to defaultPos. notifyDataSetChanged runs only when an adapter was already set, so
	 * views built from the old data get rebound.
	 */
	private void attachFlipAdapter() {
		FlipView oldView = flipView;
		ListAdapter oldAdapter = oldView.getAdapter();
		adapter = new FlipPageAdapter(activity, pages, loader);
        adapter.setLoadCallback(startDownloadCallback);
		oldView.setAdapter(adapter);
		oldView.flipTo(defaultPos);
		if(oldAdapter != null){
			adapter.notifyDataSetChanged();
		}

        // Edge feedback is skipped once the activity is finishing.
        oldView.setOnOverFlipListener(new FlipView.OnOverFlipListener() {
            @Override
            public void onOverFlip(FlipView v, FlipPage page, boolean over, float deltaDy, float flipDistancePerPage) {
                if (activity != null && !activity.isFinishing()) {
                    showEdgeToast(over);

                    if (pageChangeListener != null) {
                        pageChangeListener.onEdgeReached(over);
                    }
                }
            }
        });

        oldView.setOnFlipListener(new FlipView.OnFlipListener() {
            @Override
            public void onFlipped(FlipView view, int position, long id) {
                updatePage(position);

                if (pageChangeListener != null) {
                    pageChangeListener.onPageChanged(position);
                }
            }
        });

		oldView.setOnClick(customViewClick);
	}
	
	/**
	 * Wires the curl view: a provider that draws pages, a load callback that redraws, the start
	 * index, and listeners for curl start, page change, edges and clicks.
	 */
	private void attachCurlProvider() {
		CurlPageProvider provider = new CurlPageProvider(activity, pages, loader);
        provider.setLoadCallback(new MessageCallback() {
            @Override
            public void handleCallBack(Message view, Message msg) {
                // msg.obj is compared by reference with the entry at the current index, then index
                // - 1, then index + 1. At index 4 it checks entries 4, 3 and 5, and only a match
                // redraws the pages. Exceptions from pages.get are caught and printed.
                if (activity != null && !activity.isFinishing() && msg != null) {
                    Object obj = msg.obj;
                    int index = curlView.getCurrentIndex();

                    try {
                        boolean flag = (pages.get(index) == obj);

                        if (!flag) {
                            int previousIndex = index -1;
                            if (previousIndex >= 0) {
                                flag = (pages.get(previousIndex) == obj);
                            }

                            if (!flag) {
                                int nextPageIndex = index + 1;
                                flag = (nextPageIndex < pages.length()) && pages.get(nextPageIndex) == obj;
                            }
                        }

                        // the loaded image belongs to the shown page or a neighbour
                        if (flag) {
                            curlView.updatePages();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        provider.setUpdateCallback(startDownloadCallback);
		curlView.setPageProvider(provider);
		// The indicator is set to defaultPos directly, since the curl view does not report this
		// jump as a page change.
		curlView.setCurrentIndex(defaultPos);
        updatePage(defaultPos);

		curlView.setSizeChangedObserver(new CurlView.SizeChangedObserver() {
			@Override
			public void onSizeChanged(int w, int h) {
				curlView.setViewMode(1);
				curlView.setMargins(0, 0, 0, 0);
			}
		});
		// Each curl callback is posted through runOnUiThread before it touches the corner,
		// indicator or listener.
		curlView.setOnCurlListener(new CurlView.CurlListener() {
			@Override
			public void onCurlStart(final int key) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideCorner();
                    }
                });
			}
			
			@Override
			public void onPageChanged(CurlView oldView, final int newPosition) {
                Logger.debug(getClass(), "postion:" + newPosition);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The corner hint comes back only on the first page; a curl start hides
                        // it.
                        if(newPosition == 0){
                            showCorner();
                        }
                        updatePage(newPosition);

                        if (pageChangeListener != null) {
                            pageChangeListener.onPageChanged(newPosition);
                        }
                    }
                });
			}
		});

        curlView.setOnOverCurlListener(new CurlView.OverCurlListener() {
            @Override
            public void onOverCurl(CurlView v, boolean over) {
                if (activity != null && !activity.isFinishing()) {
                    showEdgeToast(over);

                    if (pageChangeListener != null) {
                        pageChangeListener.onEdgeReached(over);
                    }
                }
            }
        });

		curlView.setOnClick(customViewClick);
	}
	
	/**
	 * Does nothing in flip mode, where cornerImage is null, and does nothing when the corner is
	 * already visible, so the animation is not restarted. After the in-animation ends, the endless
	 * bob starts only if the corner is still visible, since hideCorner may have run during the
	 * in-animation.
	 */
	private void showCorner() {
		if (cornerImage != null) {
			if (cornerImage.getVisibility() == View.VISIBLE) {
				return;
			}
			
			cornerImage.setVisibility(View.VISIBLE);
			Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.book_corner_in);
			inAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (cornerImage.getVisibility() == View.VISIBLE) {
						cornerImage.clearAnimation();
						cornerImage.startAnimation(createCornerAnimation());
					}
				}
			});
			cornerImage.startAnimation(inAnimation);
		}
	}
	
	/**
	 * The bob is cleared before the view goes GONE, and then the book_corner out-animation plays.
	 */
	private void hideCorner() {
		if (cornerImage != null) {
			if (cornerImage.getVisibility() == View.GONE) {
				return;
			}
			
			cornerImage.clearAnimation();
			cornerImage.setVisibility(View.GONE);
			Animation outAnimation = AnimationUtils.loadAnimation(context, R.anim.book_corner);
			cornerImage.startAnimation(outAnimation);
		}
	}
	
	/**
	 * Only one page view exists, so only one branch runs; in curl mode the corner container goes
	 * too. setupView and bindPages then run again, so setData must already have been called.
	 */
	public void recreate() {
		if (flipView != null) {
			FlipView oldView = flipView;
			removeView(oldView);
			flipView = null;
		} else if (curlView != null) {
			CurlView oldView = curlView;
			removeView(oldView);
			cornerImage.clearAnimation();
			removeView(cornerContainer);
			cornerImage = null;
            cornerContainer = null;
			curlView = null;
		} else if (viewPager != null) {
			ViewPager oldView = viewPager;
			removeView(oldView);
			viewPager = null;
		}

		setupView();
		bindPages();
	}

	/**
	 * The loader is built from the type, with book_loading as its placeholder drawable. Call this
	 * before bindPages, which reads pages, activity and loader.
	 */
	public void setData(Activity activity, JSONArray pages, String type) {
		this.activity = activity;
		this.pages = pages;
		loader = new ImageDisplayer(type, WFApp.getInstance().getResources()
				.getDrawable(R.drawable.book_loading));
	}

	/**
	 * Resets the indicator to page 1 first; the curl path then moves it to defaultPos.
	 */
	public void bindPages() {
		updatePage(0);
		if (Settings.getAlbumViewType() != 1) {
			// curl
			attachCurlProvider();
		} else {
			// flip
			attachFlipAdapter();
		}
	}

	/**
	 * The curl branch stops any curl in progress, sets the index, shows the corner only on page 0,
	 * then updates the indicator and listener itself. The flip and pager branches only move the
	 * view, and their own listeners report the change.
	 */
	public void goToPage(int position) {
		if (curlView != null) {
            curlView.resetCurl();
			curlView.setCurrentIndex(position);

            if (position == 0) {
                showCorner();
            } else {
                hideCorner();
            }

            updatePage(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(position);
            }
		} else if (flipView != null) {
			FlipView oldView = flipView;
			oldView.flipTo(position);
		} else if (viewPager != null) {
			ViewPager oldView = viewPager;
			oldView.setCurrentItem(position);
		}
	}
	
	/**
	 * Refreshing the adapter rebinds the flip pages with their images.
	 */
	public void resume(){
		if(curlView != null){
			curlView.onResume();
		}
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
	}
	
	public void pause(){
		if(curlView != null){
			curlView.onPause();
		}
	}
	
	/**
	 * Clears the loader's disk cache.
	 */
	public void stopLoading(){
		if (loader != null) {
			loader.clearDiskCache();
		}
	}
	
	public void goToFirstPage() {
		goToPage(0);
	}
	
	/**
	 * The indicator is one-based: index 2 of 10 shows "3/10".
	 */
	public void updatePage(int selectedPosition) {
        if (pages == null) {
            return;
        }

        currentPage = selectedPosition;

        if (pages == null) {
            pageIndicator.setText("0/0");
        }

        pageIndicator.setText((selectedPosition + 1) + "/" + pages.length());
		// Index 0 hides both buttons, the last index hides only the last-page button, and any
		// other index shows both. With a single page, index 0 is also the last index and the first
		// branch hides both.
		if (selectedPosition == 0 || selectedPosition == (pages.length() -1)) {
			if (selectedPosition == 0) {
				firstPageButton.setVisibility(View.INVISIBLE);
				lastPageButton.setVisibility(View.INVISIBLE);
			} else if (selectedPosition == (pages.length() -1)) {
				lastPageButton.setVisibility(View.INVISIBLE);
				firstPageButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			firstPageButton.setVisibility(View.VISIBLE);
			lastPageButton.setVisibility(View.VISIBLE);
		}

        // The flip adapter keys its one-time refresh on this position.
        if (adapter != null) {
            adapter.setSelectedPosition(selectedPosition);
        }
	}
	
	/**
	 * Returns 0 when no page view exists; before layout, View.getHeight also returns 0.
	 */
	public int getViewHeight() {
		if (flipView != null) {
			return flipView.getHeight();
		}
		
		if (curlView != null) {
			return curlView.getHeight();
		}
		
		return 0;
	}
	
	public int getViewWidth() {
		if (flipView != null) {
			return flipView.getWidth();
		}
		
		if (curlView != null) {
			return curlView.getWidth();
		}
		
		return 0;
	}
	
	/**
	 * The listener is stored so the attach methods reuse it, and it is applied now to whichever
	 * page view exists.
	 */
	public void setCustomViewClick(CustomViewClickListener listener){
		customViewClick = listener;
		if (curlView != null) {
			curlView.setOnClick(customViewClick);
		} else if (flipView != null) {
			flipView.setOnClick(customViewClick);
		}
	}
	
	/**
	 * Read when bindPages attaches the view, so set it before bindPages or recreate.
	 */
	public void setDefaultPos(int defaultPos){
		this.defaultPos = defaultPos;
	}
	
	/**
	 * Only read when a page view is built, so it takes effect at the next recreate; the
	 * constructor has already built one.
	 */
	public void setHeight(int height){
		this.height = height;
	}

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setStartDownloadCallback(MessageCallback callback) {
        startDownloadCallback = callback;
    }

}
