/*
 * A settings screen for an automatic follow message: a switch that turns it on or off, a text
 * field with its content, and a link to the block list. MsgManager holds the cached message.
 * Turning the switch on sends the field's text to the server. Turning it off sends an empty
 * message and caches the field's text locally. Server calls run on worker threads and end with
 * refreshFollowSettings, which reloads the screen from the cache on the UI thread. The back button
 * also saves edited text before leaving.
 */
package com.galnovio.wonderfiemsg.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galnovio.emoji.EmojiTextUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.view.SwitchButton;
import com.galnovio.wonderfiemsg.MsgApi;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;

public class MsgSettingsActivity extends MemberLoginBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private SwitchButton followMsgSwitch;
    private EditText followMsgEditText;

    @Override
    protected String getPageName() {
        return getString(R.string.wf_msg_settings);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.msg_settings;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        findViewById(R.id.ll_block).setOnClickListener(this);
        followMsgSwitch = (SwitchButton) findViewById(R.id.sb_follow_msg);
        followMsgEditText = (EditText) findViewById(R.id.et_follow_msg);
        loadFollowSettings();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_msg_settings);
    }

    /**
     * Rejects null and whitespace-only text, e.g. "  " is invalid and " hi" is valid.
     */
    private boolean isValidText(String s) {
        return s != null && !TextUtils.isEmpty(s.trim());
    }

    /**
     * The switch listener is detached while the switch is set from the cache, so these
     * programmatic changes never reach onCheckedChanged. A null cached message shows the default
     * text and triggers a server pull; a pull that caches a message reloads this screen on the UI thread
     * (an empty auto-reply caches none, and reloading would pull again endlessly).
     */
    private void loadFollowSettings() {
        // 先从缓存读取自动回复内容，没有的话显示默认内容并从服务器拉取
        followMsgSwitch.setOnCheckedChangeListener(null);
        String followMsg = MsgManager.getInstance().getFollowMsg();
        if (followMsg == null) {
            followMsgEditText.setText(R.string.wf_msg_follow_msg_def);
            followMsgSwitch.setChecked(false);
            // 从API获取最新信息并更新界面
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reloads only when the pull succeeded and actually cached a message.
                    if (MsgApi.pullFollowMsg() && MsgManager.getInstance().getFollowMsg() != null) {
                        refreshFollowSettings();
                    }
                }
            }).start();
        } else {
            followMsgSwitch.setChecked(MsgManager.getInstance().isMsgOpen());
            followMsgEditText.setText(followMsg);
        }
        // Renders emoji codes in whichever text was just set.
        EmojiTextUtils.replaceEmojiInView(followMsgEditText);
        followMsgSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Lets worker threads reload the screen, since loadFollowSettings touches views.
     */
    private void refreshFollowSettings() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadFollowSettings();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Turning the switch on with blank text flips it back off with the listener detached, so
        // no server call or recursion happens.
        if (compoundButton.getId() == R.id.sb_follow_msg) {
            Thread thread;
            if (isChecked) {
                final String text = followMsgEditText.getText().toString();
                if (!isValidText(text)) {
                    followMsgSwitch.setOnCheckedChangeListener(null);
                    followMsgSwitch.setChecked(false);
                    followMsgSwitch.setOnCheckedChangeListener(this);
                    return;
                }
                WFApp.getInstance().showProgress(this, null, null, false);
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is not checked; the reload shows whatever the cache holds
                        // afterward.
                        MsgApi.setFollowMsg(text);
                        refreshFollowSettings();
                        WFApp.getInstance().dismissProgress();
                    }
                });
            } else {
                WFApp.getInstance().showProgress(this, null, null, false);
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 如果设置成功，则将界面上的内容存入本地缓存里
                        if (MsgApi.setFollowMsg("")) {
                            MsgManager.getInstance().setFollowMsg(followMsgEditText.getText().toString());
                        }
                        // Runs whether or not the server call succeeded, so the switch reflects
                        // the cached state.
                        refreshFollowSettings();
                        WFApp.getInstance().dismissProgress();
                    }
                });
            }
            thread.start();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_block) {
            // The whole block row acts as the link.
            launch(BlockListActivity.class);
        }
    }

    @Override
    public View.OnClickListener createBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回前，若输入内容与缓存不同，则按开关状态更新服务器或本地缓存
                final String text = followMsgEditText.getText().toString();
                String cachedText = MsgManager.getInstance().getFollowMsg();
                // Nothing is saved when the text matches the cache. For example, with the switch
                // on, "hi" against a cached "hello" is sent to the server. With the switch off,
                // the text is only cached locally.
                if (text != null && !text.equals(cachedText)) {
                    if (followMsgSwitch.isChecked()) {
                        if (isValidText(text)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MsgApi.setFollowMsg(text);
                                }
                            }).start();
                        } else {
                            // 本地先更新，再通知服务器清空
                            MsgManager.getInstance().setFollowMsg(text);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MsgApi.setFollowMsg("");
                                }
                            }).start();
                        }
                    } else {
                        MsgManager.getInstance().setFollowMsg(text);
                    }
                }
                // Leaves at once without waiting for the worker threads started above.
                onBackPressed();
            }
        };
    }
}
