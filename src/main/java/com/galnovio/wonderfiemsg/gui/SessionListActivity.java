package com.galnovio.wonderfiemsg.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.db.MsgDao;
import com.galnovio.wonderfiemsg.db.SessionStore;
import com.galnovio.wonderfiemsg.object.Msg;
import com.galnovio.wonderfiemsg.object.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list: one row per session of the logged-in member, newest first, with the
 * other user's name and photo, the latest message and the count of unread messages. A row opens
 * ChatActivity; the list reloads on msg.session.refresh and on every resume.
 */
public class SessionListActivity extends MemberLoginBaseActivity implements AdapterView.OnItemClickListener {

    private static class SessionRow {
        Session session;
        User user;
        Msg latestMsg;
        int unviewed;
    }

    private final List<SessionRow> rows = new ArrayList<SessionRow>();
    private SessionAdapter adapter;
    private AsyncTask<Void, Void, List<SessionRow>> loadTask;

    @Override
    protected String getPageName() {
        return getString(R.string.wf_msg_session_list);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.msg_session_list;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_msg_session_list);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        ListView list = (ListView) findViewById(R.id.lv_session);
        list.setEmptyView(findViewById(R.id.ll_nodata));
        list.setAdapter(adapter = new SessionAdapter(this));
        list.setOnItemClickListener(this);
        if (!MemberManager.getInstance().isLoggedIn()) {
            startLogin();
        }
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    public void onLogin() {
        loadSessions();
    }

    @Override
    public void onLogout() {
        rows.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction("com.galnovio.wonderfie.action.msg.session.refresh");
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        loadSessions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MemberManager.getInstance().isLoggedIn()) {
            loadSessions();
        }
    }

    private void loadSessions() {
        if (loadTask != null) {
            return;
        }
        loadTask = new AsyncTask<Void, Void, List<SessionRow>>() {
            @Override
            protected List<SessionRow> doInBackground(Void... params) {
                List<SessionRow> result = new ArrayList<SessionRow>();
                List<Session> sessions = new SessionStore().loadSessions();
                if (sessions == null) {
                    return result;
                }
                MsgDao msgDao = new MsgDao();
                UserCache userCache = new UserCache();
                List<User> unknownUsers = new ArrayList<User>();
                for (Session session : sessions) {
                    SessionRow row = new SessionRow();
                    row.session = session;
                    String value = session.getValue();
                    if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
                        row.latestMsg = msgDao.getMsgBySeq(Integer.parseInt(value));
                    }
                    row.unviewed = msgDao.countUnviewedIn(session.getKey());
                    row.user = userCache.getUser(session.getKey());
                    if (row.user == null) {
                        row.user = new User();
                        row.user.setProvider(session.getKey());
                        unknownUsers.add(row.user);
                    }
                    result.add(row);
                }
                // Users not cached yet are fetched once, filling in the placeholders.
                if (!unknownUsers.isEmpty()) {
                    userCache.fetchUsers(SessionListActivity.this, unknownUsers);
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<SessionRow> result) {
                rows.clear();
                rows.addAll(result);
                adapter.notifyDataSetChanged();
                loadTask = null;
            }
        };
        loadTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SessionRow row = (SessionRow) parent.getItemAtPosition(position);
        if (row != null) {
            PageState pageState = new PageState();
            pageState.setSavedState(ChatActivity.createArguments(row.session.getKey()));
            launchClassWithParams(pageState, ChatActivity.class);
        }
    }

    private static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView content;
        TextView date;
        TextView count;
    }

    private class SessionAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        SessionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.msg_session_item, parent, false);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.count = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SessionRow row = rows.get(position);
            // UserCache fills photoUrl from user_photo.
            String photo = row.user.getPhotoUrl();
            if (URLUtil.isNetworkUrl(photo)) {
                MsgManager.getInstance().getUserAvatar().displayImage(photo, holder.photo);
            } else {
                holder.photo.setImageResource(R.drawable.basic_ic_user_default_photo);
            }
            String name = row.user.getDisplayName();
            holder.name.setText(TextUtils.isEmpty(name) ? row.session.getKey() : name);
            holder.content.setText(row.latestMsg == null ? "" : MsgManager.getInstance().getMsgDesc(row.latestMsg));
            holder.date.setText(row.session.getTime() > 0
                    ? AppUtils.formatDate(row.session.getTime() * 1000L, "yyyy-MM-dd HH:mm") : "");
            holder.count.setVisibility(row.unviewed > 0 ? View.VISIBLE : View.GONE);
            holder.count.setText(String.valueOf(row.unviewed));
            return convertView;
        }
    }
}
