/*
 * A per-user chat settings screen for the user named by the "UserNbr" extra. It shows their avatar
 * and name, a block switch backed by BlockDao, a link to their profile, and a confirmed "clear all
 * messages" action. A user missing from UserCache is shown as a placeholder holding only the
 * provider. It is then fetched on a worker thread, and the view is redrawn on the UI thread if the
 * fetch succeeds. Block and clear actions call MsgApi off the UI thread, showing a progress dialog
 * until each call returns.
 */
package com.galnovio.wonderfiemsg.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.SwitchButton;
import com.galnovio.wonderfiemsg.MsgApi;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.db.BlockDao;

public class MsgUserSettingsActivity extends MemberLoginBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Either the cached user or a placeholder whose provider is the "UserNbr" value; every server
     * call is keyed by that provider.
     */
    private User user;
    private ImageView avatarView;
    private TextView nameView;
    private SwitchButton blockSwitch;
    /**
     * Local block state read by refreshBlockSwitch, both initially and after a failed server call.
     */
    private BlockDao blockDao;

    @Override
    protected String getPageName() {
        return getString(R.string.wf_msg_settings) + "(user)";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.msg_user_settings;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        final UserCache userCache = new UserCache();
        blockDao = new BlockDao();
        String userNbr = getIntent().getStringExtra("UserNbr");
        user = userCache.getUser(userNbr);
        // loadUserInfo is re-run only when fetchUser reports success; on failure the placeholder
        // stays on screen.
        if (user == null) {
            user = new User();
            user.setProvider(userNbr);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (userCache.fetchUser(MsgUserSettingsActivity.this, user)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadUserInfo();
                            }
                        });
                    }
                }
            }).start();
        }
        findViewById(R.id.ll_user).setOnClickListener(this);
        findViewById(R.id.fl_clear).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.iv_photo);
        nameView = (TextView) findViewById(R.id.tv_name);
        blockSwitch = (SwitchButton) findViewById(R.id.sb_block);
        // Runs immediately even for a placeholder, so the screen shows whatever the placeholder
        // holds until the fetch finishes.
        loadUserInfo();
        refreshBlockSwitch();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_msg_settings);
    }

    private void loadUserInfo() {
        // 加载头像
        String avatar = user.getPhotoUrl();
        // Only http or https URLs are loaded through the shared avatar loader; anything else,
        // including null, shows the default picture.
        if (URLUtil.isNetworkUrl(avatar)) {
            MsgManager.getInstance().getUserAvatar().displayImage(avatar, avatarView);
        } else {
            avatarView.setImageResource(R.drawable.basic_ic_user_default_photo);
        }
        // 名称
        String displayName = user.getDisplayName();
        if (displayName != null) {
            nameView.setText(displayName);
        } else {
            nameView.setText("");
        }
    }

    private void refreshBlockSwitch() {
        // The listener is detached while the switch is set from BlockDao, so this programmatic
        // change never calls the server.
        blockSwitch.setOnCheckedChangeListener(null);
        blockSwitch.setChecked(blockDao.isBlocked(user.getProvider()));
        blockSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.sb_block) {
            Thread thread;
            // The progress dialog opens before either branch and is dismissed on the worker thread
            // after the server call, whatever the result.
            WFApp.getInstance().showProgress(this, null, null, false);
            if (isChecked) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the switch is reset from BlockDao on the UI thread. On
                        // success it keeps the state the user chose.
                        if (!MsgApi.addBlock(user.getProvider())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshBlockSwitch();
                                }
                            });
                        }
                        WFApp.getInstance().dismissProgress();
                    }
                });
            } else {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!MsgApi.removeBlock(user.getProvider())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshBlockSwitch();
                                }
                            });
                        }
                        WFApp.getInstance().dismissProgress();
                    }
                });
            }
            thread.start();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_user) {
            Bundle bundle = new Bundle();
            // Passed as a parcelable "user" to a profile screen that is launched by class name.
            bundle.putParcelable("user", user);
            PageState pageState = new PageState();
            pageState.setSavedState(bundle);
            launchByNameWithParams(pageState, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
        } else if (id == R.id.fl_clear){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(android.R.string.dialog_alert_title);
            // The prompt names the user, so a placeholder whose name has not loaded yet shows no
            // name.
            builder.setMessage(getString(R.string.wf_msg_clear_tip, user.getDisplayName()));
            builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.wf_basic_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WFApp.getInstance().showProgress(MsgUserSettingsActivity.this, null, null, false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The toast shows the outcome on the UI thread; the progress dialog is
                            // dismissed afterward either way.
                            if (MsgApi.deleteAllMsgs(user.getProvider())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MsgUserSettingsActivity.this, R.string.wf_msg_delete_success, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MsgUserSettingsActivity.this, R.string.wf_msg_delete_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            WFApp.getInstance().dismissProgress();
                        }
                    }).start();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Builds arguments under the same "UserNbr" key that onInitViews reads from the intent.
     */
    public static Bundle createArguments(String provider) {
        Bundle args = new Bundle();
        args.putString("UserNbr", provider);
        return args;
    }
}
