/*
 * Runs the bookshelf screen. It reads the selected tag and embeds a BookListFragment as a child
 * under the tag "albummine". The child's long-press and selection callbacks drive a selection mode
 * with a bottom bar of share, not-share, group and delete buttons. tagSeq, tagName, the title and
 * the list's extra books are kept in step by calling loadSelectedTag and then refreshTitleAndList,
 * after login, logout and the add/delete broadcasts. The title text opens a tag picker and the
 * group button opens a tag selector, and both return through onActivityResult by request code. A
 * message bar, managed only for logged-in users, is hidden while the bottom bar shows and brought
 * back afterwards.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookActionHandler;
import com.galnovio.wonderfie.book.cache.BookMessageCache;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.upload.BookTagSyncer;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.ItemData;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListMainFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Seq of the tag on screen. The value -1 makes updateBookList add the preset store's visible
	 * local books as extras.
	 */
	private int tagSeq;
	private String tagName;
	
	/**
	 * Set when the message bar must return to VISIBLE once the bottom bar hides. showBottomBar
	 * sets it when hiding the bar, and updateMsgBar sets it when the bar should show during edit
	 * mode.
	 */
	private boolean msgBarHidden = false;

	/**
	 * Created in onActivityCreated before the first updateBookList, which reads it.
	 */
	private PresetBookStore cache;
	
	/**
	 * Stays null when a restored child manager has no fragment tagged "albummine".
	 * onActivityCreated then stops before wiring anything.
	 */
	BookListFragment fragment;

	private TextView titleView;
	private RelativeLayout msgBar;

	/**
	 * The area hides when the user is logged in or the "disableMyBookLogin" config equals "true".
	 * Any other value, null included, leaves it visible. The click casts the host to
	 * MemberLoginBaseActivity, so the fragment must live in one.
	 */
	private void setupLoginArea() {
		View llLoginArea = getView().findViewById(R.id.ll_login_area);
		boolean isLoggedIn = MemberManager.getInstance().isLoggedIn();
		boolean disableMyBookLogin = "true".equals(ConfigManager.getInstance().getConfig("WonderfieBook", "disableMyBookLogin"));
		llLoginArea.setVisibility(isLoggedIn || disableMyBookLogin ? View.GONE : View.VISIBLE);
		Button btnLogin = (Button)getView().findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MemberLoginBaseActivity)getActivity()).startLogin();
				trackEventById(R.string.ga_member_login);
			}
		});
	}

	/**
	 * Reads the persisted tag and resolves its name through a fresh TagCache. Callers follow this
	 * with refreshTitleAndList to show both.
	 */
	private void loadSelectedTag() {
		tagSeq = BookTagSyncer.getSelectedTag();
		TagCache tags = new TagCache();
		tagName = tags.getTagName(tagSeq);
	}

	/**
	 * The null checks let this run before onActivityCreated has set the title view, or when no
	 * child fragment exists. The extra books are replaced before restoreState(tagSeq) is called.
	 */
	private void refreshTitleAndList() {
		if (titleView != null) {
			titleView.setText(tagName);
		}
		
		if (fragment != null) {
			updateBookList();
			fragment.restoreState(tagSeq);
		}
	}
	
	/**
	 * Only tag -1 gets the preset store's visible local books as extras; any other tag clears them
	 * with null. Both cache and fragment must already be set.
	 */
	private void updateBookList() {
		ArrayList<MyBook> books = null;
		if (tagSeq == -1) {
			books = cache.getVisibleLocalBooks();
			fragment.setExtraBooks(books);
		} else {
			fragment.setExtraBooks(null);
		}
	}
	
	/**
	 * Counts fragment.getBooks(), treating null as 0, e.g. three selected books give the
	 * "selected" string with 3. It does nothing when getEditHelper returns null.
	 */
	final void updateSelectedCount() {
		EditTitleHelper helper = getEditHelper();
		if (helper != null) {
			List<MyBook> selected = fragment.getBooks();
			int count = selected != null ? selected.size() : 0;
			helper.setTitle(getString(R.string.wf_basic_selected, count));
		}
	}
	
	/**
	 * Share, not-share and group need at least one selected book and no book with a negative seq.
	 * Delete needs only one. Example: seqs 1 and -2 give share off and delete on.
	 */
	final void updateActionButtons() {
		if (getEditHelper() != null) {
			List<MyBook> books = fragment.getBooks();
			boolean hasItem = false;
			boolean mine = false;
			if (books != null) {
				for (MyBook book : books) {
					hasItem = true;
					// One negative seq is enough to disable the three buttons, so the loop stops
					// there; hasItem is already true by then.
					if (book.getSeq() < 0) {
						mine = true;
						break;
					}
				}
			}
			if (mine || !hasItem) {
				getView().findViewById(R.id.btn_share).setEnabled(false);
				getView().findViewById(R.id.btn_notshare).setEnabled(false);
				getView().findViewById(R.id.btn_group).setEnabled(false);
			} else {
				getView().findViewById(R.id.btn_share).setEnabled(true);
				getView().findViewById(R.id.btn_notshare).setEnabled(true);
				getView().findViewById(R.id.btn_group).setEnabled(true);
			}
			// Delete depends only on there being a selection, so it stays enabled even when a
			// negative seq is present.
			getView().findViewById(R.id.btn_delete).setEnabled(hasItem);
		}
	}
	
	/**
	 * Builds an edit title with one "select all" button (tag 100) and a close action that ends the
	 * child's selection mode, then shows the bottom bar. The long-click callback calls this and
	 * then refreshes the count and buttons.
	 */
	private void enterSelectionMode() {
		EditTitleHelper helper = new EditTitleHelper() {

			@Override
			public void buildButtons() {
				addButton(new ItemData(100, getString(R.string.wf_basic_select_all), 0));
			}

			@Override
			public void onButtonClick(int tag) {
				if(tag == 100) {
					trackEventById(R.string.ga_select_all);
					// Select-all is handed to fragment.resetAdapter. The count and button states
					// are then recomputed from getBooks.
					fragment.resetAdapter();
					updateSelectedCount();
					updateActionButtons();
				}
			}

			@Override
			public void onClose() {
				if (fragment != null) {
					fragment.exitSelectionMode();
				}
			}
		};
		helper.setCloseIcon(R.drawable.basic_ic_title_close);
		enterEditMode(helper);
		showBottomBar();
		
	}
	
	private void showBottomBar() {
		View bar = getView().findViewById(R.id.btn_bottom);
		bar.setVisibility(View.VISIBLE);
		// remember the message bar so it comes back when the bottom bar is hidden
		if (msgBar.getVisibility() == View.VISIBLE) {
			msgBarHidden = true;
			msgBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the message bar again only if it was marked, and clears the mark so a repeated call
	 * changes nothing more.
	 */
	private void hideBottomBar() {
		getView().findViewById(R.id.btn_bottom).setVisibility(View.GONE);
		if (msgBarHidden) {
			msgBarHidden = false;
			msgBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * For logged-out users the bar is left as it is. When the album flag is cleared the bar shows,
	 * or in edit mode is only marked so hideBottomBar shows it on exit. Otherwise it hides.
	 */
	private void updateMsgBar() {
		if(!MemberManager.getInstance().isLoggedIn()) {
			return;
		}
		
		if (BookMessageCache.isAlbumFlagCleared()) {
			if (isEditMode()) {
				msgBarHidden = true;
			} else {
				msgBar.setVisibility(View.VISIBLE);
			}
		} else {
			msgBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onInit() {
		// When "myBookToExplore" is "enable" the title gets one explore button (tag 0). Otherwise
		// it gets feedback (1) and add (2) icon buttons. These tags are what onTitleButtonClick
		// switches on.
		if("enable".equals(ConfigManager.getInstance().getConfig("WonderfieBook", "myBookToExplore"))) {
			addTitleButton(new ItemData(0, getString(R.string.wf_book_explore), 0));
		} else {
			addTitleButton(new ItemData(1, "", R.drawable.basic_menu_feedback));
			addTitleButton(new ItemData(2, "", R.drawable.book_menu_add));
		}
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}
	
	@Override
	protected View.OnClickListener createNameClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while the shelf is in selection (edit) mode. Otherwise it opens the tag
				// picker with request code 14109, which onActivityResult handles.
				if (isEditMode()) {
					return;
				}
				Bundle bundle = new Bundle();
				// Sends the persisted selected tag; this local shadows the field of the same name.
				int tagSeq = BookTagSyncer.getSelectedTag();
				bundle.putInt("tag_seq", tagSeq);
				PageState state = new PageState();
				state.setSavedState(bundle);
				state.setRequestCode(14109);
				launchClassWithParams(state, BookTagActivity.class);
			}
		};
	}

	@Override
	protected boolean isSelectMode() {
		return true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_list_main_fragment;
	}
	@Override
	protected void onTitleButtonClick(int tag) {
		// Every branch that falls through assigns ga, which is tracked once at the end. The
		// feedback launch and unknown tags return early.
		int ga;
		if(0 == tag) {
			launch(BookExplore2Activity.class);
			ga = R.string.ga_bookbasic_bookexplore;
		} else if(1 == tag) {
			if(MemberManager.getInstance().isLoggedIn()) {
				try {
					// The feedback screen is looked up by class name at run time. If it is not
					// found, the stack trace is printed and nothing is launched or tracked.
					Class<?> clz = Class.forName("com.galnovio.wonderfie.gui.FeedBackActivity");
					launch(clz);
					trackEventById(R.string.ga_home_feedback);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				return;
			}
			((MemberLoginBaseActivity)getActivity()).startLogin();
			ga = R.string.ga_member_login;
		} else if(2 == tag) {
			launch(MagazineTemplateActivity.class);
			ga = R.string.ga_make;
		} else {
			return;
		}
		
		trackEventById(ga);
	}
	@Override
	protected void onActionReceived(Context context, Intent intent) {
		// Add and delete re-read the tag and rebuild the title and list. Update merges the "books"
		// parcelable list from the extras into the child. Msg recomputes the message bar. Any
		// other action is ignored.
		String action = intent.getAction();
		if ("com.galnovio.wonderfie.action.book.add".equals(action)
				|| "com.galnovio.wonderfie.action.book.delete".equals(action)) {
			loadSelectedTag();
			refreshTitleAndList();
		} else if ("com.galnovio.wonderfie.action.book.update".equals(action)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				ArrayList<MyBook> books = bundle.getParcelableArrayList("books");
				if (fragment != null) {
					fragment.mergeBooks(books);
				}
			}
		} else if ("com.galnovio.wonderfie.action.book.msg".equals(action)) {
			updateMsgBar();
		}
	}

	
	@Override
	protected void addActions(IntentFilter filter) {
		// These four actions are the ones onActionReceived handles.
		addActionIfPresent("com.galnovio.wonderfie.action.book.add", filter);
		addActionIfPresent("com.galnovio.wonderfie.action.book.delete", filter);
		addActionIfPresent("com.galnovio.wonderfie.action.book.update", filter);
		addActionIfPresent("com.galnovio.wonderfie.action.book.msg", filter);
	}

	@Override
	protected boolean needsLoginReceiver() {
		return true;
	}

	@Override
	public void onLogin() {

		// Login and logout both clear the stored tag before reloading, so the shelf shows whatever
		// getSelectedTag yields after a clear.
		BookTagSyncer.clearSelectedTag();
		View llLoginArea = getView().findViewById(R.id.ll_login_area);
		llLoginArea.setVisibility(View.GONE);

		loadSelectedTag();
		refreshTitleAndList();
	}

	@Override
	public void onLogout() {

		BookTagSyncer.clearSelectedTag();
		View llLoginArea = getView().findViewById(R.id.ll_login_area);
		boolean disableMyBookLogin = "true".equals(ConfigManager.getInstance().getConfig("WonderfieBook", "disableMyBookLogin"));
		// Same visibility rule as setupLoginArea, now that the user is known to be logged out.
		llLoginArea.setVisibility(disableMyBookLogin ? View.GONE : View.VISIBLE);

		loadSelectedTag();
		refreshTitleAndList();
	}

	@Override
	public void exitEditMode() {
		// Leaving edit mode always hides the bottom bar, which brings back a marked message bar.
		super.exitEditMode();
		hideBottomBar();
	}

	@Override
	public boolean isEditable() {
		// While editing, this call ends edit mode and reports true. Otherwise the base class
		// answers.
		if (isEditMode()) {
			exitEditMode();
			return true;
		}
		return super.isEditable();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cache = new PresetBookStore();

		loadSelectedTag();
		setupLoginArea();

		FragmentManager fm = null;
		// On a fresh start a new child gets tag_seq and need_add and is committed. On recreation
		// the child manager's restored instance is looked up by its tag.
		if (savedInstanceState == null) {
			fragment = new BookListFragment();

			fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putInt("tag_seq", tagSeq);
			bundle.putBoolean("need_add", true);
			fragment.setArguments(bundle);
			transaction.replace(R.id.ll_list_fragment, fragment, "albummine");
			transaction.commit();
		} else {
			fm = getChildFragmentManager();
			fragment = (BookListFragment) fm
					.findFragmentByTag("albummine");
		}

		// With no child, the callbacks, title text, button listeners and msgBar are never set up.
		if (fragment == null) {
			return;
		}
		updateBookList();


		// A long click enters selection mode. Later selection changes only refresh the count and
		// the buttons.
		fragment.setLongClickCallback(new MessageCallback() {
			@Override
			public void handleCallBack(Message msg, Message callback) {
				enterSelectionMode();
				updateSelectedCount();
				updateActionButtons();
			}
		});
		fragment.setSelectCallback(new MessageCallback() {
			
			@Override
			public void handleCallBack(Message msg, Message callback) {
				updateSelectedCount();
				updateActionButtons();
			}
		});

		titleView = getTitleTextView();
		titleView.setText(tagName);

		getView().findViewById(R.id.btn_share).setOnClickListener(this);
		getView().findViewById(R.id.btn_notshare).setOnClickListener(this);
		getView().findViewById(R.id.btn_group).setOnClickListener(this);
		getView().findViewById(R.id.btn_delete).setOnClickListener(this);
		// msgBar is assigned only here, and showBottomBar, hideBottomBar and updateMsgBar all rely
		// on it.
		msgBar = (RelativeLayout) getView().findViewById(R.id.rl_msgbar);
		msgBar.setOnClickListener(this);
		updateMsgBar();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 14109 is the tag picker opened from the title. The chosen tag is saved, tracked and
		// shown, but only when titleView is set and data and its extras are non-null.
		if (requestCode == 14109 && resultCode == Activity.RESULT_OK) {
			if (titleView != null && data != null) {
				Bundle extras = data.getExtras();
				if (extras == null) {
					return;
				}
				tagName = extras.getString("name");
				tagSeq = extras.getInt("tag_seq");
				BookTagSyncer.saveSelectedTag(tagSeq);
				trackEvent(R.string.ga_bookbasic_bookshelf_switchtag, tagName);
				refreshTitleAndList();
			}
		} else if (requestCode == 14001 && resultCode == Activity.RESULT_OK) {
			if (fragment != null) {
				tagName = data.getExtras().getString("name");
				tagSeq = data.getExtras().getInt("tag_seq");
				updateBookList();
				fragment.moveBooksToTag(tagSeq, new MessageCallback() {
					
					@Override
					public void handleCallBack(Message msg, Message callback) {
						exitEditMode();
						Toast.makeText(getActivity(), getString(R.string.wf_book_tag_addbook_finish, tagName), Toast.LENGTH_SHORT).show();
						BookTagSyncer.saveSelectedTag(tagSeq);
						refreshTitleAndList();
					}
				});
			}
		}
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_share || id == R.id.btn_notshare) {
			// Share and not-share use one blocking request with a dialog and differ only in
			// "sharePublic". A failed result shows its message and leaves edit mode on.
			final boolean shareFlag = id == R.id.btn_share;
			List<MyBook> books = fragment.getBooks();
			if (books != null && books.size() > 0) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("sharePublic", shareFlag);
				m.put("books", books);
				LoadRequest request = new LoadRequest(m);
				request.setDialog(true);
				request.setBlocking(true);
				BookActionHandler actionHandler = new BookActionHandler(getActivity());
				actionHandler.requestLoad(2015040801, request, new ResultCallback() {

					@Override
					public void callBack(LoadResult result) {
						if (result.isFailed()) {
							Toast.makeText(getActivity(), result.getMessage(),
									Toast.LENGTH_SHORT).show();
							return;
						}
						exitEditMode();
						if (fragment != null) {
							fragment.refreshAdapter();
						}
						
						trackEvent(R.string.ga_bookbasic_sharepublic, "isShare:" + shareFlag);
					}
				});
			}
		} else if (id == R.id.btn_group) {
			List<MyBook> books = fragment.getBooks();
			if (books != null && books.size() > 0) {
				Bundle bundle = new Bundle();
				// Opens the selector with tag_seq -1; its answer comes back as request 14001.
				bundle.putInt("tag_seq", -1);
				PageState state = new PageState();
				state.setSavedState(bundle);
				state.setRequestCode(14001);
				launchClassWithParams(state, BookTagSelectActivity.class);
				
				trackEventById(R.string.ga_bookbasic_booktag);
			}
		} else if (id == R.id.btn_delete) {
			if (fragment != null) {
				// The child asks for confirmation. Its callback refreshes the extra books and then
				// leaves edit mode.
				fragment.confirmDelete(new MessageCallback() {
					
					@Override
					public void handleCallBack(Message msg, Message callback) {
						updateBookList();
						exitEditMode();
					}
				});
			}
		} else if (id == R.id.rl_msgbar) {
			launch(BookMsgListActivity.class);
		}
	}

}
