/*
 * Shows the users the logged-in member has blocked and lets them open a profile or unblock one.
 * loadBlockedUsers reads blocked ids from BlockDao on a background thread, resolves each to a User
 * from UserCache or a placeholder, asks the cache to fetch details, then on the UI thread swaps
 * the result into blockedUsers and has BlockAdapter redraw from that list. Loading starts from
 * onLogin and from onResume once logged in; a long-press delete calls MsgApi.removeBlock off the
 * UI thread and reloads the list only when it returns true.
 */
package com.galnovio.wonderfiemsg.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiemsg.MsgApi;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.db.BlockDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * 屏蔽用户管理界面
 *
 */
public class BlockListActivity extends MemberLoginBaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private UserCache userManager;
    private BlockDao blockStore;
    /**
     * Non-null while a load is running; it acts as a guard so only one load runs at a time.
     */
    private AsyncTask<Void, Void, List<User>> loadTask;
    private BlockAdapter adapter;

    /**
     * Backing list for BlockAdapter; it is only ever replaced wholesale at the end of a load,
     * never edited in place elsewhere.
     */
    private final List<User> blockedUsers = new ArrayList<User>();

    @Override
    protected String getPageName() {
        return getString(R.string.wf_msg_block_list);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.msg_block_list;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        userManager = new UserCache();
        blockStore = new BlockDao();

        ListView lvBlock = (ListView) findViewById(R.id.lv_block);
        lvBlock.setEmptyView(findViewById(R.id.ll_nodata));
        lvBlock.setAdapter(adapter = new BlockAdapter(this));
        lvBlock.setOnItemClickListener(this);
        lvBlock.setOnItemLongClickListener(this);

        // When nobody is logged in the list stays empty until onLogin runs and triggers the first
        // load.
        if (!MemberManager.getInstance().isLoggedIn()) {
            startLogin();
        }
    }

    @Override
    public void onLogin() {
        loadBlockedUsers();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_msg_block_list);
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    private void loadBlockedUsers() {
        // A call made while a load is still in flight is dropped rather than queued.
        if (loadTask == null) {
            loadTask = new AsyncTask<Void, Void, List<User>>() {

                @Override
                protected List<User> doInBackground(Void... params) {
                    List<User> users = new ArrayList<User>();
                    List<String> ids = blockStore.getBlockedList();
                    if (ids != null) {
                        User user;
                        for (String id : ids) {
                            user = userManager.getUser(id);
                            if (user == null) {
                                // Ids with no cached user get a placeholder whose provider is the
                                // id, so the row still appears and unblocking still has an id to
                                // send.
                                user = new User();
                                user.setProvider(id);
                            }
                            users.add(user);
                        }
                        // Runs only when BlockDao returned a list; a null list yields an empty
                        // result, which clears the screen.
                        userManager.fetchUsers(BlockListActivity.this, users);
                    }
                    return users;
                }

                @Override
                protected void onPostExecute(List<User> users) {
                    synchronized (blockedUsers) {
                        blockedUsers.clear();
                        blockedUsers.addAll(users);
                    }
                    refreshList();
                    // Cleared last so the next onResume, onLogin or unblock can start a fresh
                    // load.
                    loadTask = null;
                }

            };
            // Each load builds a new cached thread pool rather than reusing a shared executor.
            loadTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object o = parent.getItemAtPosition(position);
        if (null != o && o instanceof User) {
            User user = (User) o;
            Bundle bundle = new Bundle();
            // The tapped User travels to the profile screen as a parcelable under "user", opened
            // by class name through launchByNameWithParams.
            bundle.putParcelable("user", user);

            PageState pageState = new PageState();
            pageState.setSavedState(bundle);
            launchByNameWithParams(pageState, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Object o = parent.getItemAtPosition(position);
        if (null != o && o instanceof User) {
            final User user = (User) o;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(user.getDisplayName());

            // The dialog has a single entry, so the clicked index is not checked and any click
            // unblocks.
            final String[] itemsList = {getString(R.string.wf_basic_delete)};
            builder.setItems(itemsList, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    WFApp.getInstance().showProgress(BlockListActivity.this, null, null, false);
                    new Thread(new Runnable() {
                        public void run() {
                            // The network call runs on a new thread; both outcomes hop back to the
                            // UI thread, success to reload from BlockDao and failure to show a
                            // toast.
                            if (MsgApi.removeBlock(user.getProvider())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadBlockedUsers();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BlockListActivity.this, R.string.wf_msg_delete_failed, Toast.LENGTH_SHORT).show();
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
            // Returning true consumes the long press so no item click follows; rows that are not
            // Users return false.
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, so blocks changed elsewhere show
        // up; the loadTask guard keeps this from overlapping an onLogin load.
        if (MemberManager.getInstance().isLoggedIn()) {
            loadBlockedUsers();
        }
    }

    /**
     * Caches the row's two views in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView photo;
        TextView name;
    }

    /**
     * 数据适配器类
     */
    private class BlockAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public BlockAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return blockedUsers.size();
        }

        public Object getItem(int position) {
            return blockedUsers.get(position);
        }

        public long getItemId(int position) {
            // Ids are just positions, since the list has no stable id and is rebuilt on every
            // load.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.msg_block_item, parent, false);
                holder.photo = (ImageView) view.findViewById(R.id.iv_photo);
                holder.name = (TextView) view.findViewById(R.id.tv_name);

                view.setTag(holder);
            } else {
                // A recycled row already carries the ViewHolder set when it was inflated.
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            User user = (User) getItem(position);
            String photoUrl = user.getPhotoUrl();
            // Only a photoUrl value that is a network URL is loaded as the avatar. Anything else,
            // including null, shows the default photo.
            if (URLUtil.isNetworkUrl(photoUrl)) {
                MsgManager.getInstance().getUserAvatar().displayImage(photoUrl, holder.photo);
            } else {
                holder.photo.setImageResource(R.drawable.basic_ic_user_default_photo);
            }

            holder.name.setText(user.getDisplayName());
            return view;
        }

    }

}
