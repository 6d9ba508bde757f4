/*
 * Shows one explored book, first its cover from the launching intent and then, after an
 * ExploreHandler load with the intent extras, its pages in a BookView with the bottom panel bound
 * to it. The load callback sets the shared book field, then starts the share text lookup, wires
 * the views, binds the pages and starts the owner fetch, in that order. Page changes record
 * currentPage, and handleLayerTap reads it to find the tapped page's layers. Taps on an article or
 * image layer open a detail screen, and any other tap toggles the title bar and bottom panel.
 * Sharing and the report menu item need a logged-in member.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.book.action.ExploreHandler;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.dialog.PopupListMenu;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagazineDetail;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.CustomViewClickListener;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookExploreDetailActivity extends MemberLoginBaseActivity implements View.OnClickListener {
	
	private BookView bookView;
	private View titleLayout;
	private BookBottomFragment bottomFragment;
	private Book book;
	/**
	 * Index last reported by the page listener; handleLayerTap looks up layers under its decimal
	 * string, so page 3 reads key "3".
	 */
	private int currentPage = 0;
	/**
	 * Zero means not yet measured; handleLayerTap fills viewWidth, viewHalfHeight and scale
	 * together on the first tap.
	 */
	private int viewWidth;
	private int viewHalfHeight;
	private float scale;
	/**
	 * Built on the first tap and never rebuilt. It stays empty when the book has no layer JSON,
	 * and keeps only the pages read before a parse error.
	 */
	private Map<String, List<MagDetailLayer>> layersByPage;
	/**
	 * Written from a background thread by checkAccess. While it is false, every checkAccess call
	 * starts another fetch.
	 */
	private boolean accessGranted = false;
	/**
	 * Written on the main thread by loadShareText when its lookup ends, and null until then.
	 */
	private String shareText;
	
	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_bookexplore_detail);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_explore_detail;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		Bundle args = getIntent().getExtras();
		// Without extras nothing is requested, so the loading view stays on screen.
		if (args == null) return;
		
		if (args.containsKey("bookExplore")) {
			Book _book = args.getParcelable("bookExplore");
			// The passed book only supplies the cover shown while loading; the book used
			// afterwards comes from the load result.
			if (_book != null) {
				ImageView ivCover = (ImageView) findViewById(R.id.iv_cover);
				ImageDisplayer idp = new ImageDisplayer();
				idp.displayImage(_book.getShareImageUrl(), ivCover);
			}
		}
		
		bottomFragment = (BookBottomFragment) getSupportFragmentManager().findFragmentById(R.id.bottomfragment);
		
		LoadRequest request = new LoadRequest(args);
		request.setBlocking(true);
		ExploreHandler loader = new ExploreHandler(this);
		loader.requestLoad(2015082101, request, new ResultCallback() {

			@Override
			public void callBack(LoadResult result) {
				// show error
				if (result.isFailed()) {
					Toast.makeText(BookExploreDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				
				findViewById(R.id.ll_loading).setVisibility(View.GONE);
				Map<String, Object> map = (Map<String, Object>) result.getPayload();
				
				book = (Book) map.get("explore");
				// The fetch counter is enabled only when the payload says the book did not come
				// from the server; without the key the fragment is left unchanged.
				if (map.containsKey("fromServer")) {
					boolean fromServer = (Boolean) map.get("fromServer");
					if (bottomFragment != null) {
						bottomFragment.setFetchCounter(!fromServer);
					}
				}
				
				loadShareText();
				
				// initViews must run before showBook, since setupBookView and the page listener
				// use bookView and titleLayout found there.
				initViews();
				showBook();
				
				checkAccess();
			}
		});
	}
	
	@Override
	protected boolean needsLoginReceiver() {
		return true;
	}

	@Override
	public void onLogin() {
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_iv_back) {
			finish();
		} else if (id == R.id.title_iv_share) {
			share();
		} else if (id == R.id.title_iv_menu) {
			showPopupMenu(v);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loading is stopped and references dropped only when the activity is really finishing,
		// not when it is destroyed for recreation.
		if (isFinishing()) {
			if (bookView != null) {
				bookView.stopLoading();
			}
			book = null;
			bookView = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (bookView != null) {
			bookView.resume();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (bookView != null) {
			bookView.pause();
		}
	}
	
	private void initViews() {
		bookView = (BookView) findViewById(R.id.bookview);
		titleLayout = findViewById(R.id.ll_title);
		
		findViewById(R.id.title_iv_back).setOnClickListener(this);
		findViewById(R.id.title_iv_menu).setOnClickListener(this);
		findViewById(R.id.title_iv_share).setOnClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.title_tv_title);
		tv.setText(book.getTitle());
		
		// Each time the book view signals a download start, a view event with the album number
		// goes to analytics and to AppLogger.
		bookView.setStartDownloadCallback(new MessageCallback() {
			
			@Override
			public void handleCallBack(Message msg, Message arg1) {
				trackEvent(R.string.ga_bookbasic_bookexplore_view, book.getAlbumNbr());
				AppLogger.getInstance().log("album", "view", book.getAlbumNbr(), "");
			}
		});
		
		ScrollView svBook = (ScrollView) findViewById(R.id.scrollview);
		svBook.requestDisallowInterceptTouchEvent(true);
	}
	
	private void showBook() {
		if (book == null) return;
		setupBookView();
		bottomFragment.bindBook(book);
	}
	
	private void setupBookView() {
		final JSONArray pages = book.getPagesJson();
		
		bookView.setData(this, pages, FileStorage.getBookExploreDir());
		bookView.setPageChangeListener(new BookView.PageChangeListener() {
				
			@Override
			public void onPageChanged(int currentPageIndex) {
				currentPage = currentPageIndex;
				// On the first or last page the bars are brought back when both are hidden; on
				// other pages they are hidden when both show. Mixed states are left alone. With 10
				// pages, reaching index 9 with both bars gone shows them.
				if (currentPageIndex == 0 || currentPageIndex == pages.length() - 1) {
					if (titleLayout.getVisibility() == View.GONE && bottomFragment.getBottomLayout().getVisibility() == View.GONE) {
						hideControls();
					}
				} else {
					if (titleLayout.getVisibility() == View.VISIBLE && bottomFragment.getBottomLayout().getVisibility() == View.VISIBLE) {
						hideControls();
					}
				}
			}
			
			@Override
			public void onEdgeReached(boolean isLast) {
			}
		});
		
		bookView.setCustomViewClick(new CustomViewClickListener() {
			
			@Override
			public void onCustomViewClick(MotionEvent ev) {
				if (!handleLayerTap(ev)) {
					hideControls();
				}
			}
			
		});
		// Called after the data and both listeners are set, so the first page event reaches the
		// listener.
		bookView.bindPages();
	}
	
	/**
	 * Toggles, not only hides: animateView flips the title bar and toggleBottomPanel flips the
	 * bottom panel.
	 */
	private void hideControls() {
		animateView(titleLayout, R.anim.slide_top_in, R.anim.slide_top_out);
		bottomFragment.toggleBottomPanel();
	}
	
	private void showPopupMenu(View anchor) {
		final PopupListMenu popupMenu = new PopupListMenu(this, anchor);
		popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the only entry buildMenuItems creates; any tap also dismisses the
				// menu.
				switch (position) {
				case 0: // Abuse
					if (!MemberManager.getInstance().isLoggedIn()) {
						showLoginPrompt();
					} else {
						openAbuseReport();
					}
					break;
				}
				popupMenu.dismiss();
			}
			
		});
		// The "img" and "name" keys must match the maps built in buildMenuItems.
		SimpleAdapter adapter = new SimpleAdapter(WFApp.getInstance(), buildMenuItems(), 
			R.layout.basic_pop_item, 
			new String[] { "img", "name" }, 
			new int[] { R.id.iv_image, R.id.tv_name });
		popupMenu.setAdapter(adapter);
		popupMenu.show();
	}
	
	private List<Map<String, Object>> buildMenuItems() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.book_menu_abuse);
		map.put("name", getString(R.string.wf_book_explore_abuse));
		list.add(map);
		
		return list;
	}
	
	private void openAbuseReport() {
		Bundle args = new Bundle();
		args.putString("AlbumNbr", book.getAlbumNbr());
		
		PageState state = new PageState();
		state.setSavedState(args);
		
		launchClassWithParams(state, BookAbuseActivity.class);
	}
	
	private void showLoginPrompt() {
		// When this check is true, a DownloadDialog is shown instead and no login is offered.
		if (MemberHelper.isPaiDuoLaLoginDisabled()) {
			new DownloadDialog(BookExploreDetailActivity.this).show();
			return;
		}
		ButtonDialog dialog = new ButtonDialog(BookExploreDetailActivity.this);
		dialog.setMessage(R.string.wf_member_unlogin_msg);
		dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {

			@Override
			public void onClick(View v) {
				startLogin();
			}
			
		});
		dialog.show();
	}
	
	private void checkAccess() {
		// A fetch already running does not block another, so quick repeated calls can start
		// several threads.
		if (!accessGranted) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					UserCache cache = new UserCache();
					accessGranted = cache.fetchUser(BookExploreDetailActivity.this, book.getOwner());
				}
			}).start();
		}
	}
	
	private void share() {
		// Logged-out members get the login prompt and no share dialog.
		if (!MemberManager.getInstance().isLoggedIn()) {
			showLoginPrompt();
		} else {
			checkAccess();
			
			try {
				// Falls back to the bundled text when loadShareText has not finished or found
				// nothing. The text is formatted with the owner name first and the title second.
				if (TextUtils.isEmpty(shareText)) {
					shareText = getString(R.string.wf_book_explore_share_content);
				}
				// getString(0) throws JSONException when the pages array has no first entry; the
				// catch below then leaves the dialog unshown.
				ShareDialog dialog = ShareDialog.newWebShareInstance(
					this, 
					"album", 
					book.getTitle(),
					String.format(shareText, book.getOwner().getDisplayName(), book.getTitle()),
					book.getShareImageUrl(), 
					book.getPagesJson().getString(0), 
					book.getShareUrl(),
					FileStorage.getBookExploreDir());
				dialog.show(getSupportFragmentManager(), "book_explore_share");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadShareText() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String shareText = null;
				int tplSeq = book.getTplSeq();
				// A seq of 0 or below skips this lookup; parseFirstString takes the first message
				// from the detail's share messages.
				if (tplSeq > 0) {
					MagazineDetail md = MagDetailDao.loadDetail(BookExploreDetailActivity.this, tplSeq);
					if (md != null) {
						shareText = AppUtils.parseFirstString(md.getShareMsgs());
					}
				}
				
				// The share message for the book's tplSeq is tried first, then the one for detail
				// 1. The second lookup is skipped when the seq is already 1. A seq of 0 or below
				// goes straight to detail 1.
				if (TextUtils.isEmpty(shareText) && tplSeq != 1) {
					MagazineDetail md = MagDetailDao.loadDetail(BookExploreDetailActivity.this, 1);
					if (md != null) {
						shareText = AppUtils.parseFirstString(md.getShareMsgs());
					}
				}
				
				return shareText;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread, so share reads the finished value there; a share before
				// this point uses the bundled text.
				shareText = result;
			}
			
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	private void animateView(View v, int fadeInResId, int fadeOutResId) {
		if (v == null) return;
		Animation am;
		// A visible view plays the out animation and becomes GONE only when it ends, so a second
		// call during it still sees VISIBLE and replays the out animation.
		if (v.getVisibility() == View.VISIBLE) {
			am = AnimationUtils.loadAnimation(this, fadeOutResId);
			am.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					v.setVisibility(View.GONE);
				}
			});
		} else {
			// A hidden view is made visible first so the in animation has something to draw.
			v.setVisibility(View.VISIBLE);
			am = AnimationUtils.loadAnimation(this, fadeInResId);
		}
		v.startAnimation(am);
	}
	
	/* Handle logic of book page layer tap event */
	private boolean handleLayerTap(MotionEvent ev) {
		// Each top-level key of the layer JSON is a page index whose value is that page's layer
		// array.
		if (layersByPage == null) {
			layersByPage = new HashMap<String, List<MagDetailLayer>>();
			if (book.getLayersJson() != null) {
				try {
					JSONObject json = new JSONObject(book.getLayersJson());
					Iterator<String> pageKeys = json.keys();
					while (pageKeys.hasNext()) {
						String pagekey = pageKeys.next();
						layersByPage.put(pagekey, MagDetailLayer.fromJsonArray(json.getJSONArray(pagekey)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}
		if (viewWidth == 0) {
			viewWidth = bookView.getViewWidth();
			viewHalfHeight = bookView.getViewHeight() / 2;
			// Layer coordinates are in a page 640 units wide; scale converts view pixels to those
			// units.
			scale = viewWidth / 640.0F;
		}
		float x = ev.getX() / scale;
		// Y is measured from the view's vertical center, which maps to 480. With width 1080 and
		// height 1920, scale is 1.6875 and halfHeight 960: a tap at (540, 1200) becomes x 320 and
		// y 142.2 + 480 = 622.2.
		float y = (ev.getY() - viewHalfHeight) / scale + 480.0F;
		boolean isEventHandled = false;
		List<MagDetailLayer> layers = layersByPage.get(String.valueOf(currentPage));
		if (layers == null) {
			return isEventHandled;
		}
		for (MagDetailLayer layer : layers) {
			// Edges are inclusive. Only the first layer containing the point is acted on, because
			// every branch below returns or breaks.
			if (layer.getLeft() <= x && layer.getLeft() + layer.getWidth() >= x && layer.getTop() <= y && layer.getTop() + layer.getHeight() >= y) {
				if ("article".equals(layer.getType())) {
					LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
					// An article with no text returns false, so the caller toggles the bars and
					// later layers are not checked.
					if (TextUtils.isEmpty(article.getText())) {
						return isEventHandled;
					}
					
					isEventHandled = true;
					
					PageState state = new PageState();
					state.setSavedState(ArticleDetailActivity.createArguments(article));

					launchClassWithParams(state, ArticleDetailActivity.class);
				} else if ("image".equals(layer.getType())) {
					LayerExtraImage image = LayerExtraImage.fromJson(layer.getExtra());
					String imagePath = image.getAttach();
					// The image path is resolved in three steps: the attach value as it is, then
					// the value under that key in the book's attaches, then the attachment
					// cache. A step is tried only while the path is neither an existing file nor a
					// network URL.
					if (!new File(imagePath).isFile() && !URLUtil.isNetworkUrl(imagePath)) {
						JSONObject json = book.getAttaches();
						if (json != null) {
							imagePath = AppUtils.getString(json, image.getAttach(), "");
						}
					}
					if (!new File(imagePath).isFile() && !URLUtil.isNetworkUrl(imagePath)) {
						imagePath = AttachmentCache.getInstance().getAttachmentPath(image.getAttach());
					}
					// If all three steps fail, the tap counts as unhandled and the bars toggle.
					if (!new File(imagePath).isFile() && !URLUtil.isNetworkUrl(imagePath)) {
						return isEventHandled;
					}
					isEventHandled = true;
					PageState state = new PageState();
					Bundle args = new Bundle();
					args.putString("path", imagePath);
					state.setSavedState(args);
					launchClassWithParams(state, ImageDetailActivity.class);
				} else {
					// A layer of any other type ends the search as unhandled.
					return isEventHandled;
				}
				
				// Reached only after an article or image screen was launched, so the zoom
				// transition applies to that launch.
				overridePendingTransition(R.anim.zoom_in, R.anim.slide_static);
				break;
			}
		}
		
		return isEventHandled;
	}
}
