/*
 * Shows and edits the signed-in member's profile: name, avatar, password, storage use and album,
 * like, following and follower counts. onActivityCreated binds the views, wires every clickable
 * row to onClick and calls loadAccountInfo, which fills in the account and starts the space load.
 * Space usage is drawn first from the "member_space" preference and then from a fresh request, and
 * purchase broadcasts also redraw it. Counts are redrawn from MemberCountCache on each resume
 * while a background thread refreshes that cache. Avatar changes go from gallery or camera through
 * a crop step into a temp file that is then uploaded, and the URI and file path survive recreation
 * via the saved instance state.
 */
package com.galnovio.wonderfie.member.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.common.permission.PermissionUtil.PermissionCallback;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.dialog.ButtonDialog.ButtonClickListener;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.MemberCountCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.object.UserStats;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfileFragment extends BaseFragment implements OnClickListener {
	
	private MyImageView avatarView;
	private LinearLayout passwordLayout;
	private TextView spaceText, buySpaceText;
	private ProgressBar spaceProgress;
	private TextView albumCountText, likeCountText, followingCountText, followerCountText;
	private View albumView, likeView, followingView, followerView;
	
	/**
	 * Camera output URI returned by IntentUtils.takePhoto; used as the crop source when the camera
	 * result (501) arrives.
	 */
	private Uri photoUri;
	/**
	 * Crop destination made by createTempPhotoUri; on the crop result (503) this file is decoded
	 * and uploaded.
	 */
	private File tempPhotoFile;
	
	/**
	 * The same name is written to both the header and the account row, so they stay in step after
	 * a rename.
	 */
	private void setDisplayName(String name) {
		((TextView)getView().findViewById(R.id.tv_name)).setText(name);
		((TextView)getView().findViewById(R.id.tv_account_name)).setText(name);
	}
	
	/**
	 * Redraws the space row from a JSON object, whether it came from the preference cache, the
	 * server or a purchase broadcast. Any missing key or bad number ends the update at that point,
	 * leaving the rest of the views as they were.
	 */
	private void updateSpaceUsage(JSONObject data) {
		synchronized (buySpaceText) {
			try {
				String spaceExpire = AppUtils.getString(data, "expire", "");
				// The expiry text is only set when the "expire" value lacks "2099"; otherwise the
				// laid-out text is left alone.
				if (!spaceExpire.contains("2099")) {
					buySpaceText.setText(getString(R.string.wf_member_space_expired, spaceExpire));
				}
				String unit = "B";
				// StorageUsed arrives as a string and is parsed to a byte count, while StorageGb
				// is the total in gigabytes.
				long space = Long.valueOf(data.getString("StorageUsed"));
				double totalSpace = data.getDouble("StorageGb");
				float tempSpace = space;
				// Each step divides by 1024 only when the value is strictly above 1024, so exactly
				// 1024 bytes stays "1024.0B". Example: 2147483648 bytes gives 2097152 K, then 2048
				// M, then 2.0 G.
				if (tempSpace > 1024) {
					unit = "K";
					tempSpace /= 1024;
					if (tempSpace > 1024) {
						unit = "M";
						tempSpace /= 1024;
					}
					if (tempSpace > 1024) {
						unit = "G";
						tempSpace /= 1024;
					}
				}
				// Rounds to one decimal by formatting with "#.#" in US symbols, so the decimal
				// point is always "." and parses back. Example: 2.0 formats to "2", parses to 2.0,
				// and shows as "2.0G".
				tempSpace = Float.parseFloat(new DecimalFormat("#" + "." + "#", new DecimalFormatSymbols(Locale.US)).format(tempSpace));
				// Percent of the total in bytes, truncated. Example: 2147483648 used of StorageGb
				// 5 gives 214748364800 / 5368709120 = 40.
				int progress = (int) (space * 100.0f / ((double) totalSpace * 1024 * 1024 * 1024));
				Logger.debug(this.getClass(), "progress:"+progress);
				spaceText.setText(getString(R.string.wf_member_space_used, tempSpace + unit + "/" + totalSpace + "G"));
				spaceProgress.setProgress(progress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showUpdateError(String errorMsg) {
		Toast.makeText(getActivity(), getString(R.string.wf_member_update_failed) + ":" + errorMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Created lazily by getMemberRequest and reused for the space, name, password and avatar
	 * requests.
	 */
	private MemberRequestHandler memberRequest;
	
	private MemberRequestHandler getMemberRequest() {
		if (memberRequest == null) {
			memberRequest = new MemberRequestHandler(getActivity());
		}
		return memberRequest;
	}
	
	private void loadAccountInfo() {
		try {
			// Third-party logins hide the password row, so the change-password dialog can't be
			// opened for them.
			if (MemberManager.getInstance().isThirdPartyLogin()) {
				passwordLayout.setVisibility(View.GONE);
			}
			setDisplayName(MemberManager.getInstance().getName());
			MemberHelper.setDefaultAvatarIfEmpty(avatarView);
			ImageView statusImageView = (ImageView) getView().findViewById(R.id.iv_mstatus);
			statusImageView.setImageResource(MemberHelper.getLoginIconResId());
			
			initSpaceViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Space views are looked up here rather than in onActivityCreated, so updateSpaceUsage needs
	 * this to have run first.
	 */
	private void initSpaceViews() {
		spaceText = (TextView) getView().findViewById(R.id.tv_space);
		buySpaceText = (TextView) getView().findViewById(R.id.tv_buy_space);
		spaceProgress = (ProgressBar) getView().findViewById(R.id.pb_space);
		
		// Starts with an empty value until cached or fetched data arrives.
		spaceText.setText(getString(R.string.wf_member_space_used, ""));
		loadSpaceInfo();
	}
	
	private void loadSpaceInfo() {
		// Cached JSON from the last successful load is shown at once, then replaced when the
		// request below succeeds.
		String cacheSpace = WFApp.getInstance().getPreferences().getString("member_space", "");
		if (!TextUtils.isEmpty(cacheSpace)) {
			try {
				updateSpaceUsage(new JSONObject(cacheSpace));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		LoadRequest request = new LoadRequest();
		request.setBlocking(true);
		getMemberRequest().requestLoad(2014120801, request, new ResultCallback() {
			@Override
			public void callBack(LoadResult result) {
				if (result.isFailed()) {
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = (JSONObject) result.getPayload();
					// The raw payload is saved so the next open of the page can show it before the
					// network replies.
					WFApp.getInstance().getPreferences().edit().putString("member_space", data.toString()).commit();
					updateSpaceUsage(data);
				}
			}
		});
	}
	
	private void showAvatarChooser() {
		final String[] items = new String[] { getString(R.string.wf_member_selectphoto_fromalbum), getString(R.string.wf_member_selectphoto_takephoto) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.wf_member_head_chg));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen item's label is tracked along with the event.
				trackEvent(R.string.ga_member_profile_changephoto, items[which]);
				if (which == 0) {
					// The gallery result comes back to onActivityResult as request 500.
					IntentUtils.pickImage(getActivity());
				} else if (which == 1) {
					// 1000 is the camera permission request code
					PermissionUtil.requestPermission(getActivity(), Manifest.permission.CAMERA, 1000, new PermissionCallback() {
						
						@Override
						public void onHasPermission() {
							// Runs when the permission is already held; if it has to be asked for,
							// onRequestPermissionsResult launches the camera instead.
							launchCamera();
						}
					});
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private void launchCamera() {
		// The returned URI is kept so the camera result, which carries no data of its own here,
		// can be cropped from it.
		photoUri = IntentUtils.takePhoto(this);
	}
	
	/**
	 * Stops a second refresh thread from starting while one is still running; cleared at the end
	 * of the thread.
	 */
	private boolean isLoadingStats = false;
	
	/**
	 * Shows whatever counts the cache holds for the current user number, leaving the texts
	 * unchanged if it holds none.
	 */
	private void refreshStats() {
		MemberCountCache memberCountCache = new MemberCountCache();
		String userNo = MemberManager.getInstance().getUserNumber();
		UserStats stats = memberCountCache.getCount(userNo);
		if (stats != null) {
			albumCountText.setText(String.valueOf(stats.getAlbumCount()));
			followerCountText.setText(String.valueOf(stats.getFollowerCount()));
			followingCountText.setText(String.valueOf(stats.getFollowingCount()));
			likeCountText.setText(String.valueOf(stats.getLikeCount()));
		}
		
		if (!isLoadingStats) {
			isLoadingStats = true;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					MemberCountCache memberCountCache = new MemberCountCache();
					// Runs off the UI thread, and only a true result (the cache changed) leads to
					// a redraw.
					boolean isUpdated = memberCountCache.refreshCount((BaseActivity)getActivity(), MemberManager.getInstance().getUserNumber());
					if (isUpdated) {
						Activity activity = getActivity();
						// The fragment may have been detached while the thread ran, in which case
						// nothing is redrawn.
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Re-enters refreshStats on the UI thread so the updated cache
									// values are written to the views.
									refreshStats();
								}
							});
						}
					}
					isLoadingStats = false;
				}
			}).start();
		}
	}
	
	private Uri createTempPhotoUri() {
		try {
			// Cleared first so that a failed create leaves no stale path from an earlier crop.
			tempPhotoFile = null;
			// The empty suffix and app external cache directory hold the cropped image; returns
			// null if the file cannot be made.
			tempPhotoFile = File.createTempFile("345", "", WFApp.getInstance().getExternalCacheDir());
			return Uri.fromFile(tempPhotoFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void showChangePasswordDialog() {
		final ButtonDialog dialog = new ButtonDialog(getActivity());
		dialog.setCancelable(false);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.member_changpwd, null);
		final EditText oldPwd = (EditText) view.findViewById(R.id.et_old_pwd);
		final EditText newPwd = (EditText) view.findViewById(R.id.et_new_pwd);
		final EditText confirmPwd = (EditText) view.findViewById(R.id.et_confirm_pwd);
		final TextView errorText = (TextView) view.findViewById(R.id.tv_error);
		final ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
		dialog.setCustomView(view);
		dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
			
			@Override
			public void onClick(View v) {
				final String oldPassword = oldPwd.getText().toString();
				final String newPassword = newPwd.getText().toString();
				final String confirmPassword = confirmPwd.getText().toString();
				// If any field is empty the click does nothing, and no message is shown.
				if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(confirmPassword)) {
					if (!newPassword.equals(confirmPassword)) {
						errorText.setVisibility(View.VISIBLE);
						errorText.setText(R.string.wf_member_pwd_mismatch);
					} else if (oldPassword.equals(newPassword)) {
						errorText.setVisibility(View.VISIBLE);
						errorText.setText(R.string.wf_member_pwd_same_error);
					} else {
						trackEventById(R.string.ga_member_profile_changepwd);
						// The loading bar stays visible until the callback, which dismisses on
						// success or hides it again and shows the server message on failure.
						loadingBar.setVisibility(View.VISIBLE);
						errorText.setVisibility(View.GONE);
						Bundle bundle = new Bundle();
						// The old password goes under "old" and the new one under "newpwd", and
						// the confirm value is not sent.
						bundle.putString("old", oldPassword);
						bundle.putString("newpwd", newPassword);
						LoadRequest request = new LoadRequest(bundle);
						request.setBlocking(true);
						getMemberRequest().requestLoad(2014111804, request, new ResultCallback() {
							
							@Override
							public void callBack(LoadResult result) {
								if (!result.isFailed()) {
									dialog.dismiss();
								} else {
									loadingBar.setVisibility(View.GONE);
									errorText.setVisibility(View.VISIBLE);
									errorText.setText(MemberHelper.getLocalizedString(result.getMessage()));
								}
							}
						});
					}
				}
			}
		}, false);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.show();
	}
	
	private void showChangeNameDialog() {
		final ButtonDialog dialog = new ButtonDialog(getActivity());
		final EditText nameInput = new EditText(getActivity());
		String name = MemberManager.getInstance().getName();
		nameInput.setText(name);
		// Puts the cursor at the end of the current name.
		nameInput.setSelection(name.length());
		dialog.setCustomView(nameInput);
		dialog.setCancelable(false);
		dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
			
			@Override
			public void onClick(View v) {
				final String newName = nameInput.getText().toString();
				// An empty name sends no request.
				if (TextUtils.isEmpty(newName)) {
					return;
				}
				
				trackEventById(R.string.ga_member_profile_changename);
				
				LoadRequest request = new LoadRequest(newName);
				request.setBlocking(true);
				request.setDialog(true);
				getMemberRequest().requestLoad(2014111803, request, new ResultCallback() {
					
					@Override
					public void callBack(LoadResult result) {
						if (result.isFailed()) {
							showUpdateError(result.getMessage());
						} else {
							// The header changes only after the server accepts the name, and the
							// broadcast lets other screens pick up the new name.
							setDisplayName(newName);
							WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.member_updatename");
						}
					}
				});
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.show();
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.member_profile;
	}

	@Override
	protected void onActionReceived(Context context, Intent intent) {
		// A purchase broadcast carries the new space JSON under "purchase_result", which redraws
		// the space row without a new request.
		if ("com.galnovio.wonderfie.action.space.purchased".equals(intent.getAction())) {
			String data = intent.getExtras().getString("purchase_result");
			try {
				updateSpaceUsage(new JSONObject(data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void addActions(IntentFilter filter) {
		addActionIfPresent("com.galnovio.wonderfie.action.space.purchased", filter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the avatar flow's URI and temp file so a crop or camera result that arrives
		// after recreation can still be handled.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
			String tempPhotoPath = savedInstanceState.getString("tempPhotoFile");
			if (tempPhotoPath != null) {
				tempPhotoFile = new File(tempPhotoPath);
			}
		}
		avatarView = (MyImageView) getView().findViewById(R.id.iv_pic);
		float imageRadius = AppUtils.dpToPixels(getActivity(), 100.0F);
		// All four corner radii are 100 dp.
		avatarView.setRadii(imageRadius, imageRadius, imageRadius, imageRadius);
		getView().findViewById(R.id.ll_back).setOnClickListener(this);
		getView().findViewById(R.id.ll_nickname).setOnClickListener(this);
		getView().findViewById(R.id.ll_changepic).setOnClickListener(this);
		getView().findViewById(R.id.ll_msg_settings).setOnClickListener(this);
		passwordLayout = (LinearLayout) getView().findViewById(R.id.ll_password);
		passwordLayout.setOnClickListener(this);
		getView().findViewById(R.id.ll_space).setOnClickListener(this);
		getView().findViewById(R.id.btn_logout).setOnClickListener(this);
		
		albumCountText = (TextView) getView().findViewById(R.id.tv_album);
		likeCountText = (TextView) getView().findViewById(R.id.tv_like);
		followingCountText = (TextView) getView().findViewById(R.id.tv_following);
		followerCountText = (TextView) getView().findViewById(R.id.tv_follower);
		
		albumView = getView().findViewById(R.id.album);
		likeView = getView().findViewById(R.id.like);
		followingView = getView().findViewById(R.id.following);
		followerView = getView().findViewById(R.id.follower);
		
		albumView.setOnClickListener(this);
		likeView.setOnClickListener(this);
		followingView.setOnClickListener(this);
		followerView.setOnClickListener(this);
		
		loadAccountInfo();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored at every step of the avatar flow.
		if (resultCode == Activity.RESULT_OK) {
			// 500: picked from gallery, 501: taken with camera, 503: cropped
			if (requestCode == 500) {
				// Gallery and camera results both go to a 1:1, 200 by 200 crop whose output goes
				// to a new temp file; the crop result returns as 503.
				IntentUtils.cropImage(getActivity(), data.getData(), createTempPhotoUri(), 1, 1, 200, 200);
			} else if (requestCode == 501) {
				IntentUtils.cropImage(getActivity(), photoUri, createTempPhotoUri(), 1, 1, 200, 200);
			} else if (requestCode == 503) {
				try {
					// The camera URI is no longer needed once the crop has finished.
					photoUri = null;
					// Decodes the crop output from tempPhotoFile; a missing file or failed decode
					// falls into the catch below.
					final Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath());
					
					LoadRequest request = new LoadRequest(bitmap);
					request.setBlocking(true);
					request.setDialog(true);
					getMemberRequest().requestLoad(2014111805, request, new ResultCallback() {
						
						@Override
						public void callBack(LoadResult result) {
							if (result.isFailed()) {
								showUpdateError(result.getMessage());
							} else {
								// The avatar only changes after the upload succeeds, and the
								// broadcast tells other screens.
								avatarView.setImageBitmap(bitmap);
								WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.member_updatephoto");
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.ll_back) {
			getActivity().finish();
		} else if (viewId == R.id.ll_nickname) {
			showChangeNameDialog();
		} else if (viewId == R.id.ll_changepic) {
			showAvatarChooser();
		} else if (viewId == R.id.ll_password) {
			showChangePasswordDialog();
		} else if (viewId == R.id.ll_space) {
			trackEventById(R.string.ga_member_profile_buyspace);
			launch(WFPaymentActivity.class);
		} else if (viewId == R.id.btn_logout) {
			((MemberProfileActivity) getActivity()).performLogout(new MessageCallback() {
				
				@Override
				public void handleCallBack(Message sendMessage, Message receiveMessage) {
					getActivity().finish();
				}
			});
		} else if (viewId == R.id.album) {
			PageState pageState = new PageState();
			Bundle extras = new Bundle();
			// Album, following and follower pages all get the current session user under "user" in
			// the PageState extras.
			extras.putParcelable("user", User.fromCurrentSession());
			pageState.setSavedState(extras);
			launchByNameWithParams(pageState, "com.galnovio.wonderfie.book.gui.UserAlbumActivity");
		} else if (viewId == R.id.like) {
			launchByName("com.galnovio.wonderfie.book.gui.BookLikeListActivity");
		} else if (viewId == R.id.following) {
			PageState pageState = new PageState();
			Bundle extras = new Bundle();
			extras.putParcelable("user", User.fromCurrentSession());
			pageState.setSavedState(extras);
			launchClassWithParams(pageState, UserFollowingActivity.class);
		} else if (viewId == R.id.follower) {
			PageState pageState = new PageState();
			Bundle extras = new Bundle();
			extras.putParcelable("user", User.fromCurrentSession());
			pageState.setSavedState(extras);
			launchClassWithParams(pageState, UserFollowerActivity.class);
		} else if (viewId == R.id.ll_msg_settings) {
			launchByName("com.galnovio.wonderfiemsg.gui.MsgSettingsActivity");
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1000) {
			// Checks the permission again instead of reading grantResults, so the camera only
			// opens if it is actually held now.
			if (PermissionUtil.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
				launchCamera();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Counts are redrawn on every resume, so changes made on the pages opened from here show
		// on return.
		refreshStats();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("photoUri", photoUri);
		// The path is stored as a string, or null if no crop is pending, and onActivityCreated
		// turns it back into a File.
		outState.putString("tempPhotoFile", tempPhotoFile != null ? tempPhotoFile.getAbsolutePath() : null);
		super.onSaveInstanceState(outState);
		Logger.debug(this.getClass(), "onSaveInstanceState");
	}
}
