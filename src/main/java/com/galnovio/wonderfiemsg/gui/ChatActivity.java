/*
 * Shows one conversation, chosen by the ChatId extra, as a list inside a ChatFragment, and reacts
 * to broadcasts that add, refresh, update or delete its messages. Sequence numbers of loaded
 * messages sit in msgIds, oldest first. Msg objects are read lazily from MsgDao into msgCache, and
 * users into userCache. The adapter keeps its own copy of the id list, which refreshList replaces.
 * Older pages are prepended by loadOlderMessages and newer messages appended by loadNewerMessages,
 * both under newerLock, with lastMsg marking the newest loaded message. The message action
 * listener offers resend, copy and delete, and deletes on the server first when the message has a
 * server id.
 */
package com.galnovio.wonderfiemsg.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnInitializer;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiemsg.MsgApi;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.db.MsgDao;
import com.galnovio.wonderfiemsg.gui.chatitem.BaseOutMsgRenderer;
import com.galnovio.wonderfiemsg.gui.chatitem.BaseInMsgRenderer;
import com.galnovio.wonderfiemsg.gui.chatitem.MsgViewFactory;
import com.galnovio.wonderfiemsg.object.Msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatActivity extends BaseActivity implements ChatFragment.ChatListener {
    /**
     * Position in this array is the base view type; getViewTypeCount doubles its length to make
     * room for the outgoing variants.
     */
    private static final String[] messageTypes = {"text", "image"};
    private String chatId;
    private MsgDao msgRepository;
    private UserCache userManager;
    private MessageAdapter adapter;
    /**
     * Page size for history queries; a page with fewer rows than this is taken as the end of
     * history, e.g. 12 rows on open turns loadMoreTop off.
     */
    private final int pageSize = 20;
    /**
     * Sequence numbers in display order: older pages are inserted at index 0 and newer ones
     * appended, so the last entry is the newest.
     */
    private List<Integer> msgIds = new ArrayList<>();
    /**
     * Msg objects keyed by sequence number; an entry removed here is read from the database again
     * on the next getMessage call.
     */
    private SparseArray<Msg> msgCache = new SparseArray<>();
    /**
     * Users keyed by chat id; cleared on every onResume so they are looked up again.
     */
    private Map<String, User> userCache = new HashMap<>();
    private ChatFragment chatFragment;
    // 最新的消息
    private Msg lastMsg;
    // 表示还有旧消息可以获取
    private boolean loadMoreTop = true;
    /**
     * False until the first onResume, which only marks the chat viewed; later resumes reload the
     * list instead.
     */
    private boolean refreshed = false;
    // 正在加载旧消息
    private boolean loadingOlder = false;

    /**
     * Serialises changes to msgIds and lastMsg made by the load and reload methods, which are
     * called from worker threads as well as the UI thread.
     */
    private final Object newerLock = new Object();

    @Override
    protected String getPageName() {
        return getString(R.string.wf_msg_chat);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        // Each branch first drops broadcasts whose message belongs to another chat; only refresh
        // and add fall through to refreshAndScroll.
        String action = intent.getAction();
        boolean scrolBottom = false;
        if ("com.galnovio.wonderfie.action.msg.refresh".equals(action)) {
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Msg.class.getCanonicalName());
            if (list == null) return;
            boolean matched = false;
            for (Parcelable o : list) {
                Msg msg = (Msg) o;
                if (msg == null || !chatId.equals(msg.getChatId())) continue;
                // A refresh scrolls only if the list was already at the bottom, so a user reading
                // older messages stays where they are.
                scrolBottom = chatFragment.isAtBottom();
                matched = true;
                break;
            }
            if (!matched) return;
        } else if ("com.galnovio.wonderfie.action.msg.add".equals(action)) {
            Msg msg = intent.getParcelableExtra(Msg.class.getCanonicalName());
            if (msg == null || !chatId.equals(msg.getChatId())) return;
            // A new message in this chat always scrolls to the bottom.
            scrolBottom = true;
        } else if ("com.galnovio.wonderfie.action.msg.update".equals(action)) {
            Msg msg = intent.getParcelableExtra(Msg.class.getCanonicalName());
            if (msg == null || !chatId.equals(msg.getChatId())) return;
            // Dropping the cached object is enough for an update: getMessage reloads it from the
            // database when the row is drawn again.
            if (msgCache.get(msg.getSeq()) == null) return;
            msgCache.remove(msg.getSeq());
            refreshList();
            return;
        } else if ("com.galnovio.wonderfie.action.msg.delete".equals(action)) {
            Msg msg = intent.getParcelableExtra(Msg.class.getCanonicalName());
            if (msg == null || !chatId.equals(msg.getChatId())) return;
            // Boxed to Integer so that List.remove removes this value rather than the element at
            // that index.
            Integer remove = msg.getSeq();
            if (!msgIds.contains(remove)) return;
            msgIds.remove(remove);
            msgCache.remove(msg.getSeq());
            refreshList();
            return;
        } else {
            return;
        }
        refreshAndScroll(scrolBottom);
    }

    @Override
    protected void addActions(IntentFilter filter) {
        addActionIfPresent("com.galnovio.wonderfie.action.msg.refresh", filter);
        addActionIfPresent("com.galnovio.wonderfie.action.msg.add", filter);
        addActionIfPresent("com.galnovio.wonderfie.action.msg.delete", filter);
        addActionIfPresent("com.galnovio.wonderfie.action.msg.update", filter);
    }

    @Override
    public void sendImage(String path, String previewPath) {
        MsgManager.getInstance().sendImage(chatId, path, previewPath);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        chatId = getIntent().getStringExtra("ChatId");

        msgRepository = new MsgDao();
        userManager = new UserCache();

        // lastMsg must be set before the first page load, because loadOlderMessages passes it to
        // getMsgHistory.
        resetBoundary();
        loadOlderMessages();
        // A first page shorter than pageSize means the whole history is already loaded.
        if (msgIds.size() < pageSize) {
            loadMoreTop = false;
        }

        // The adapter copies msgIds here, so later changes reach it only through refreshList.
        adapter = new MessageAdapter(msgIds);
        FragmentManager fm = getSupportFragmentManager();
        String ftag = ChatFragment.class.getName();
        // On recreation the fragment manager already holds the ChatFragment, found by its
        // class-name tag, so no second one is added.
        if (savedInstanceState == null) {
            // 插入ChatFragment
            chatFragment = new ChatFragment();
            fm.beginTransaction().add(R.id.ll_fragment, chatFragment, ftag).commit();
        } else {
            chatFragment = (ChatFragment) fm.findFragmentByTag(ftag);
        }
        // 更新标题
        updateTitle();
    }

    /**
     * 文本消息
     */
    @Override
    public void sendText(String text) {
        MsgManager.getInstance().sendText(chatId, text);
    }

    @Override
    public BaseAdapter createAdapter() {
        return adapter;
    }

    @Override
    public void loadMoreHistory() {
        // loadingOlder keeps a second request from starting while a page is still loading; it is
        // reset on the UI thread after the result is applied.
        if (!loadingOlder) {
            loadingOlder = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int count = loadOlderMessages();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (count > 0) {
                                refreshList();
                                // The list grows at the top by count rows, so the fragment scrolls
                                // by that offset to keep the visible messages in place.
                                chatFragment.scrollByOffset(count);
                            }
                            if (count < pageSize) { // 没有更早的消息
                                loadMoreTop = false;
                                chatFragment.disableLoadMore();
                            }
                            loadingOlder = false;
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public boolean hasMoreHistory() {
        return loadMoreTop;
    }

    private class MessageAdapter extends BaseAdapter {
        /**
         * Private copy of the ids that the list view reads; setMsgIds replaces its whole content.
         */
        private List<Integer> msgIds;

        /**
         * Guards the copy while it is cleared and refilled.
         */
        private final Object lock = new Object();

        /**
         * Formats hour and minute as four digits, so 09:31 becomes 0931, which getView parses into
         * the integer 931.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());

        MessageAdapter(List<Integer> msgIds) {
            this.msgIds = new ArrayList<>(msgIds);
        }

        public void setMsgIds(List<Integer> msgIds) {
            synchronized (lock) {
                this.msgIds.clear();
                this.msgIds.addAll(msgIds);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            synchronized (lock) {
                return msgIds.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (lock) {
                return msgIds.get(position);
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Index of the message type in messageTypes, shifted by the array length for outgoing
            // messages: incoming text is 0, outgoing image is 1 + 2 = 3.
            Msg msg = getMessage(msgIds.get(position));
            int baseCount = Arrays.asList(messageTypes).indexOf(msg.getType());
            if (msg.isOutgoing()) baseCount += messageTypes.length;
            return baseCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Msg msg = getMessage(msgIds.get(position));
            // The time is shown on the first row and on any row outside the same-day,
            // close-in-time window of the row above.
            boolean showDate = true;
            if (position != 0) {
                Msg prevMsg = getMessage(msgIds.get(position - 1));
                // Message times are in seconds and are scaled to milliseconds for the day and
                // format helpers.
                long ctime = msg.getTime() * 1000L;
                long ptime = prevMsg.getTime() * 1000L;

                // 同一天且相隔不足2分钟时不显示时间
                if (AppUtils.daysBetweenMillis(ctime, ptime) == 0) {
                    // Both times become HHmm integers and are subtracted: 09:30 and 09:31 give 930
                    // and 931, a difference of 1, so the time is hidden; a string that fails to
                    // parse counts as 0.
                    Integer ctimeLabel = AppUtils.parseIntOrDefault(dateFormat.format(new Date(ctime)), 0);
                    Integer ptimeLabel = AppUtils.parseIntOrDefault(dateFormat.format(ptime), 0);
                    if (ctimeLabel - ptimeLabel < 2) {
                        showDate = false;
                    }
                }
            }

            // Outgoing rows need no sender; incoming rows are drawn with the user looked up by the
            // message's chat id.
            if (msg.isOutgoing()) {
                BaseOutMsgRenderer renderer = MsgViewFactory.createOutgoing(ChatActivity.this, msg, msgActionListener);
                renderer.setShowTime(showDate);
                return renderer.getView(position, convertView, parent);
            } else {
                User user = getUser(msg.getChatId());
                BaseInMsgRenderer renderer = MsgViewFactory.createIncoming(ChatActivity.this, msg, user, msgActionListener);
                renderer.setShowTime(showDate);
                return renderer.getView(position, convertView, parent);
            }
        }

        @Override
        public int getViewTypeCount() {
            // One type per entry in messageTypes for each direction, matching the values
            // getItemViewType returns.
            return messageTypes.length * 2;
        }
    }

    /**
     * Looks in userCache, then in UserCache, and otherwise caches a placeholder User carrying only
     * the id while a worker thread fetches the real one.
     */
    private User getUser(String mid) {
        User user = userCache.get(mid);
        if (user == null) {
            user = userManager.getUser(mid);
            if (user == null) {
                user = new User();
                user.setProvider(mid);
                final User dummyUser = user;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The UI is refreshed only if the fetch succeeds and the id is still in
                        // userCache; if onResume has cleared it and no lookup added it back, the
                        // result triggers no refresh.
                        if (userManager.fetchUser(ChatActivity.this, dummyUser) && userCache.containsKey(dummyUser.getProvider())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTitle();
                                    refreshList();
                                }
                            });
                        }
                    }
                }).start();
            }
            // The placeholder is cached too, so the fetch starts only once per id until the cache
            // is cleared.
            userCache.put(mid, user);
        }
        return user;
    }

    /**
     * Reads through msgCache; a miss queries the database by sequence number and stores the
     * result.
     */
    private Msg getMessage(int msgId) {
        if (msgCache.get(msgId) == null) {
            msgCache.put(msgId, msgRepository.getMsgBySeq(msgId));
        }
        return msgCache.get(msgId);
    }

    /**
     * Re-reads every loaded message in one query, drops ids whose rows no longer come back and
     * moves lastMsg to the new tail; if none remain it clears lastMsg and asks for a history page.
     */
    private void reloadMessages() {
        synchronized (newerLock) {
            if (msgIds.size() > 0) {
                List<Msg> msgs = msgRepository.getMsgsBySeqs(msgIds);
                List<Integer> tmpIds = new ArrayList<>();
                if (msgs != null) {
                    for (Msg msg : msgs) {
                        tmpIds.add(msg.getSeq());
                        msgCache.put(msg.getSeq(), msg);
                    }
                }
                // retainAll keeps the existing order of msgIds and removes only ids the query did
                // not return.
                msgIds.retainAll(tmpIds);
                if (msgIds.size() > 0) {
                    lastMsg = getMessage(msgIds.get(msgIds.size() - 1));
                } else {
                    loadMoreHistory();
                    lastMsg = null;
                }
            }
        }
    }

    /**
     * @return 返回加载的消息数
     */
    private int loadOlderMessages() {
        // The current oldest message and lastMsg go to getMsgHistory as bounds; the returned page
        // is prepended in the order the query gives it.
        synchronized (newerLock) {
            Msg msg = null;
            if (msgIds.size() > 0) {
                msg = getMessage(msgIds.get(0));
            }
            List<Msg> msgs = msgRepository.getMsgHistory(chatId, msg, lastMsg, pageSize);
            List<Integer> tmpIds = new ArrayList<>();
            if (msgs != null) {
                for (Msg m : msgs) {
                    tmpIds.add(m.getSeq());
                    msgCache.put(m.getSeq(), m);
                }
            }
            msgIds.addAll(0, tmpIds);
            // The count drives the caller's scroll offset and its end-of-history check against
            // pageSize.
            return tmpIds.size();
        }
    }

    /**
     * @return 返回加载的消息数
     */
    private int loadNewerMessages() {
        synchronized (newerLock) {
            // Messages returned for the range after lastMsg are appended, and lastMsg then moves
            // to the new last id, so the next call starts from there.
            List<Msg> msgs = msgRepository.getMsgsAfter(chatId, lastMsg);
            List<Integer> tmpIds = new ArrayList<>();
            if (msgs != null) {
                for (Msg msg : msgs) {
                    tmpIds.add(msg.getSeq());
                    msgCache.put(msg.getSeq(), msg);
                }
            }
            int count = tmpIds.size();
            msgIds.addAll(tmpIds);
            if (msgIds.size() > 0) {
                lastMsg = getMessage(msgIds.get(msgIds.size() - 1));
            }
            return count;
        }
    }

    private void resetBoundary() {
        // Takes the newest message stored for this chat from the database, whatever is loaded in
        // memory.
        lastMsg = msgRepository.getLatestMsg(chatId);
    }

    @Override
    protected void onResume() {
        ApnInitializer.setEnabled(true);
        // Clearing userCache here makes each resume look users up afresh.
        userCache.clear();
        super.onResume();
        if (refreshed) {
            // Later resumes re-check loaded rows, clear the object cache so rows are read again,
            // then append newer messages, scrolling only if the list was at the bottom.
            reloadMessages();
            msgCache.clear();
            refreshAndScroll(chatFragment.isAtBottom());
        } else {
            refreshed = true;
            // The first resume follows onInitViews, which already loaded the list, so it only
            // marks the chat viewed.
            msgRepository.markViewed(chatId, false);
        }
    }

    @Override
    protected void onPause() {
        ApnInitializer.setEnabled(false);
        super.onPause();
    }

    private void updateTitle() {
        String title = getUser(chatId).getDisplayName();
        // A null or empty display name becomes an empty title.
        setTitleText(TextUtils.isEmpty(title) ? "" : title);
    }

    private void refreshList() {
        adapter.setMsgIds(msgIds);
    }

    private void refreshAndScroll(final boolean scroll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Database reads run on this worker thread; the adapter is updated only on the UI
                // thread.
                final int count = loadNewerMessages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                        if (scroll) {
                            chatFragment.scrollToBottom();
                        }
                    }
                });
                // The chat is marked viewed only when new messages were appended.
                if (count > 0) {
                    msgRepository.markViewed(chatId, false);
                }
            }
        }).start();
    }

    /**
     * 菜单项
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Chats whose user is a special provider get no menu, and isInputAvailable blocks input
        // for them by the same check.
        if (!getUser(chatId).isSpecialProvider()) {
            // Group 0, item 0 is the pair onOptionsItemSelected checks to open the user settings.
            MenuItem item = menu.add(0, 0, 0, android.R.string.ok);
            // 设置图标样式
            item.setIcon(R.drawable.basic_menu_more);
            // 显示为Action Button
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == 0 && item.getItemId() == 0) {
            PageState pageState = new PageState();
            pageState.setSavedState(MsgUserSettingsActivity.createArguments(chatId));
            launchClassWithParams(pageState, MsgUserSettingsActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent restarts the activity with it and closes this instance, so onInitViews
        // reads the chat id again.
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to the fragment when one is attached.
        if (chatFragment != null) {
            chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean isInputAvailable() {
        return !getUser(chatId).isSpecialProvider();
    }

    /**
     * Builds the extras onInitViews expects under the ChatId key.
     */
    public static Bundle createArguments(String chatId) {
        Bundle bundle = new Bundle();
        bundle.putString("ChatId", chatId);
        return bundle;
    }

    /**
     * Builds a dialog of the actions that apply to the given message; labels and actions are
     * parallel lists, so the dialog index picks the action code.
     */
    private MessageFilter msgActionListener = new MessageFilter() {
        @Override
        public boolean matches(View view, final Msg msg) {
            final String msgType = msg.getType();
            List<String> labels = new ArrayList<>();
            final List<String> actions = new ArrayList<>();
            // 发送失败的消息可重发
            if (9 == msg.getStatus()) {
                labels.add(getResources().getString(R.string.wf_msg_resend));
                actions.add("resend");
            }
            // Only text messages can be copied; every message can be deleted, so delete is always
            // the last item.
            if ("text".equals(msgType)) {
                labels.add(getResources().getString(R.string.wf_basic_copy));
                actions.add("copy");
            }
            labels.add(getResources().getString(R.string.wf_basic_delete));
            actions.add("delete");

            String[] its = new String[labels.size()];
            for (int i = 0, len = labels.size(); i < len; i++) {
                its[i] = labels.get(i);
            }

            AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this)
                    .setItems(its, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For a failed text message the list is resend, copy, delete, so index
                            // 1 is copy.
                            String action = actions.get(which);
                            if ("resend".equals(action)) {
                                // Resending hands the same message back to MsgManager to be saved
                                // again.
                                MsgManager.getInstance().saveMsg(msg);
                            } else if ("copy".equals(action)) {
                                AppUtils.copyToClipboard(ChatActivity.this, msg.getContent());
                                Toast.makeText(ChatActivity.this, R.string.wf_basic_copy, Toast.LENGTH_SHORT).show();
                            } else if ("delete".equals(action)) {
                                WFApp.getInstance().showProgress(ChatActivity.this, null, null, false);

                                // Messages with a server id are deleted on the server first, on a
                                // worker thread; the local list and database change only after the
                                // call reports success.
                                if (msg.getServerId() > 0) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MsgApi.deleteMsg(msg.getMsgSeq())) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // 从内存中删除
                                                        msgIds.remove(Integer.valueOf(msg.getSeq()));
                                                        // The message is removed from msgIds and the
                                                        // database first; resetBoundary then re-reads
                                                        // lastMsg from the database in case the deleted
                                                        // message was the newest.
                                                        msgRepository.deleteMsg(msg.getSeq());
                                                        resetBoundary();
                                                        // 更新会话
                                                        MsgManager.getInstance().updateSessionFor(msg);
                                                        // 刷新列表
                                                        refreshList();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(ChatActivity.this, R.string.wf_msg_delete_failed, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            // The progress dialog is dismissed after either
                                            // outcome of the server call.
                                            WFApp.getInstance().dismissProgress();
                                        }
                                    }).start();
                                } else {
                                    // 从内存中删除
                                    msgIds.remove(Integer.valueOf(msg.getSeq()));
                                    // Local-only messages skip the server and are removed directly
                                    // on the UI thread, in the same order as the server branch.
                                    msgRepository.deleteMsg(msg.getSeq());
                                    resetBoundary();
                                    // 更新会话
                                    MsgManager.getInstance().updateSessionFor(msg);
                                    // 刷新列表
                                    refreshList();
                                }
                            }
                        }
                    }).create();
            dialog.show();
            return true;
        }
    };
}
