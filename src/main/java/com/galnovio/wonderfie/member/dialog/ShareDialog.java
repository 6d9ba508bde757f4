/*
 * Shows a list of share targets in a dialog and hands the picked one to a third-party share
 * helper. The factory methods pack text, link and image arguments into a Bundle, and onCreate
 * reads them back into fields. onCreateView builds the rows through refreshItems. A tap reads the
 * row's "type" key, and onShareTypeSelected routes it to a shareToX method and then logs an
 * analytics event. shareType (0 for a web page, 1 for an image) decides whether each helper gets
 * link text or the local image. onActivityResult forwards results to whichever Sina, QQ and
 * Facebook delegates exist.
 */
package com.galnovio.wonderfie.member.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfie.member.thirdpart.api.QqShareLogin;
import com.galnovio.wonderfie.member.thirdpart.api.SinaAuth;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterHelper;
import com.galnovio.wonderfie.member.thirdpart.api.WeChatHelper;
import com.galnovio.wonderfie.member.thirdpart.api.WhatsappShareChecker;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiemember.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends DialogFragment {
    /**
     * Created in onCreate only when Facebook login is available, so it is null otherwise. The "fb"
     * row is gated by the same check, which is what keeps shareToFacebook from reaching it while
     * null. It is released in onDestroy.
     */
    protected FBDelegate facebookDelegate;

    // Arguments
    private String title;
    private String content;
    private String image;
    private String localImage;
    private String shareUrl;
    /**
     * Used as the analytics action label. onCreate overwrites it whenever arguments exist, and it
     * becomes null when the "actionName" key is absent.
     */
    private String actionName = "";
    /**
     * Only newImageInstance stores the "type" argument, so web-share instances keep 0.
     */
    private int shareType = 0; // 0 - web share, 1 - image share

    // View
    private Activity activity;
    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * Backing list of the adapter. refreshItems clears and refills this same instance so the
     * adapter keeps pointing at live data.
     */
    private List<Map<String, Object>> items;

    /**
     * Kept in a field, not a local, so onActivityResult can forward login and share results to it.
     * It stays null until a Sina share starts.
     */
    private SinaAuth sinaDelegate;
    /**
     * Set by both shareToQq and shareToQzone. The last one started receives forwarded activity
     * results.
     */
    private QqShareLogin qqDelegate;

    public static ShareDialog newShareInstance(Context context, String title,
                                              String content, String image, String localImage,
                                              String shareUrl, String basePath) {
        // Convenience overload that fills the action name with the book-share analytics string.
        return newWebShareInstance(context, context.getResources().getString(R.string.ga_member_share_book),
                title, content, image, localImage, shareUrl, basePath);
    }

    public static ShareDialog newWebShareInstance(Context context, String actionName, String title,
                                                  String content, String image, String localImage,
                                                  String shareUrl, String basePath) {
        // The key strings here must match the ARG_ constants read in onCreate. No "type" is
        // stored, so the instance is a web share.
        ShareDialog d = new ShareDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putString("image", image);
        args.putString("shareUrl", shareUrl);
        args.putString("localImage", localImage);
        args.putString("basePath", basePath);
        args.putString("actionName", actionName);

        d.setArguments(args);

        return d;
    }

    public static ShareDialog newImageInstance(Context context, String actionName, String localImage) {
        // Only the image path and action name are stored, so title, content and shareUrl read as
        // null. With type 1, every share method takes its image branch and does not use them.
        ShareDialog d = new ShareDialog();

        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putString("localImage", localImage);
        args.putString("actionName", actionName);

        d.setArguments(args);

        return d;
    }

    /**
     * Builds the fresh list that the other builders append to, so WeChat rows, when present,
     * always come first.
     */
    private List<Map<String, Object>> buildWechatItems() {
        List<Map<String, Object>> items = new ArrayList<>();

        // When WeChat is unavailable an empty list is returned, and the later builders still
        // append to it.
        if(!MemberHelper.isWechatLoginAvailable() || !MemberHelper.isWechatLoginAvailable()) {
            return items;
        }

        Map<String, Object> item = new HashMap<>();
        item.put("img", R.drawable.share_wechat);
        item.put("name", activity.getString(R.string.wf_member_share_wechat));
        item.put("type", "wechat");
        items.add(item);

        item = new HashMap<>();
        item.put("img", R.drawable.share_wechat_group);
        item.put("name", activity.getString(R.string.wf_member_share_wechatgroup));
        item.put("type", "wechat_group");
        items.add(item);

        return items;
    }

    /**
     * Appends to and returns the list it is given. The Line row is always added; Instagram appears
     * only for image shares; Facebook, Twitter and WhatsApp each depend on a MemberHelper flag.
     */
    private List<Map<String, Object>> buildOverseasItems(List<Map<String, Object>> items) {
        Map<String, Object> item;

        if(MemberHelper.isFacebookLoginAvailable()) {
            item = new HashMap<>();
            item.put("img", R.drawable.share_fb);
            item.put("name", activity.getString(R.string.wf_member_share_fb));
            item.put("type", "fb");
            items.add(item);
        }

        item = new HashMap<>();
        item.put("img", R.drawable.share_line);
        item.put("name", activity.getString(R.string.wf_member_share_line));
        item.put("type", "line");
        items.add(item);

        if (shareType == 1) {
            item = new HashMap<>();
            item.put("img", R.drawable.share_instagram);
            item.put("name", activity.getString(R.string.wf_member_share_instagram));
            item.put("type", "instagram");
            items.add(item);
        }

        if(MemberHelper.isTwitterLoginAvailable()) {
            item = new HashMap<>();
            item.put("img", R.drawable.share_twitter);
            item.put("name", activity.getString(R.string.wf_member_share_twitter));
            item.put("type", "twitter");
            items.add(item);
        }

        if(MemberHelper.isWhatsAppLoginEnabled()) {
            item = new HashMap<>();
            item.put("img", R.drawable.share_whatsapp);
            item.put("name", activity.getString(R.string.wf_member_share_whatsapp));
            item.put("type", "whatsapp");
            items.add(item);
        }

        return items;
    }

    /**
     * Appends Weibo and QQ rows when available. The QZone row needs QQ to be available and is
     * offered only for web shares.
     */
    private List<Map<String, Object>> buildChineseItems(List<Map<String, Object>> items) {
        Map<String, Object> item;

        if(MemberHelper.isWeiboLoginAvailable()) {
            item = new HashMap<>();
            item.put("img", R.drawable.share_sina);
            item.put("name", activity.getString(R.string.wf_member_share_sina));
            item.put("type", "sina");
            items.add(item);
        }

        if(MemberHelper.isQqLoginAvailable()) {
            item = new HashMap<>();
            item.put("img", R.drawable.share_qq);
            item.put("name", activity.getString(R.string.wf_member_share_qq));
            item.put("type", "qq");
            items.add(item);

            if (shareType != 1) {
                item = new HashMap<>();
                item.put("img", R.drawable.share_qzone);
                item.put("name", activity.getString(R.string.wf_member_share_qzone));
                item.put("type", "qzone");
                items.add(item);
            }
        }

        return items;
    }

    /**
     * With isChineseFirst true, both groups are shown and the locale picks which comes first. With
     * false, only the locale's own group is added. For example, a web share on a non-Chinese
     * locale with every flag on lists wechat, wechat_group, fb, line, twitter, whatsapp, sina, qq,
     * qzone.
     */
    private void refreshItems(boolean isChineseFirst) {
        List<Map<String, Object>> items = buildWechatItems();

        if(isChineseFirst) {
            if(DeviceUtils.isChineseLocale()) {
                items = buildChineseItems(items);
                items = buildOverseasItems(items);
            }
            else {
                items = buildOverseasItems(items);
                items = buildChineseItems(items);
            }
        }
        else if(!DeviceUtils.isChineseLocale()) {
            items = buildOverseasItems(items);
        }
        else {
            items = buildChineseItems(items);
        }

        // Reuses the existing list so an adapter built on it sees the new rows.
        if(this.items == null) {
            this.items = new ArrayList<>();
        }
        else {
            this.items.clear();
        }
        this.items.addAll(items);

        if(adapter == null) {
            // Built once, bound to this.items, and mapping "img" and "name" onto the row's image
            // and text views. The "type" key is left unbound and is read back on click.
            adapter = new SimpleAdapter(WFApp.getInstance(), this.items, R.layout.share_item,
                    new String[]{"img", "name"}, new int[]{R.id.iv_image, R.id.tv_name});
        }
        else {
            adapter.notifyDataSetChanged();
        }

        // Reattached on every refresh, including the first call, when the adapter is new.
        listView.setAdapter(adapter);
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClicked(position);
            }
        };
    }

    /**
     * Opens a separate OK-only dialog on the host activity. It does not dismiss the share dialog.
     */
    private void showMessage(String msg) {
        ButtonDialog dlg = new ButtonDialog(activity);
        dlg.setMessage(msg);
        dlg.setPositiveButton(android.R.string.ok, null);
        dlg.show();
    }

    /**
     * isTimeline is true for the "wechat_group" row and false for "wechat".
     */
    private void shareToWechat(boolean isTimeline) {
        WeChatHelper wechat = new WeChatHelper();
        if (shareType == 0) {
            wechat.shareWebpage(activity, isTimeline, shareUrl, title, content, localImage);
        } else {
            wechat.shareImage(activity, isTimeline, localImage);
        }
    }

    /**
     * For images, the bitmap is decoded on a worker thread while a progress dialog shows. The UI
     * thread then hides the progress and starts the photo share. Success and error only show a
     * message, while cancel also dismisses the dialog.
     */
    private void shareToFacebook() {
        if(shareType == 1){
            WFApp.getInstance().showProgress(activity, "", "", false);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = new ImageDisplayer().loadBitmap(localImage);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WFApp.getInstance().dismissProgress();
                            FacebookCallback<Sharer.Result> callBack = new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    showMessage(activity.getString(R.string.wf_member_share_succeed));
                                }

                                @Override
                                public void onCancel() {
                                    dismiss();
                                }

                                @Override
                                public void onError(FacebookException error) {
                                    showMessage(activity.getString(R.string.wf_member_share_failed));
                                }
                            };
                            // The dialog is not dismissed before a Facebook share, so this
                            // fragment is still attached to receive the result that
                            // onActivityResult forwards.
                            facebookDelegate.sharePhoto(ShareDialog.this, bitmap, callBack);
                        }
                    });
                }
            });
            thread.start();
        }
        else {
            // Web shares send the remote image URL, not localImage, and use the content-plus-URL
            // text as the description.
            FBDelegate.Link link = new FBDelegate.Link()
                    .setUrl(shareUrl)
                    .setDescription(getShareText())
                    .setTitle(title)
                    .setImageUrl(image);

            FacebookCallback<Sharer.Result> callBack = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    showMessage(activity.getString(R.string.wf_member_share_succeed));
                }

                @Override
                public void onCancel() {
                    dismiss();
                }

                @Override
                public void onError(FacebookException error) {
                    showMessage(activity.getString(R.string.wf_member_share_failed));
                }
            };
            facebookDelegate.shareLink(this, link, callBack);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads such as the Twitter post. It
     * also hides any progress dialog shown earlier.
     */
    private void showToast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WFApp.getInstance().dismissProgress();
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dismisses the dialog, broadcasts SHARE_FAILED through WFApp, then toasts. onShareSucceeded
     * follows the same order with SHARE_SUCCESS.
     */
    private void onShareFailed() {
        dismiss();
        WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_FAILED);
        showToast(activity.getString(R.string.wf_member_share_failed));
    }

    private void onShareSucceeded() {
        dismiss();
        WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_SUCCESS);
        showToast(activity.getString(R.string.wf_member_share_succeed));
    }

    /**
     * Scans every installed application for the Line package and stops at the first match.
     */
    private boolean isLineInstalled() {
        PackageManager pm = activity.getPackageManager();
        List<ApplicationInfo> pkgAppsList = pm.getInstalledApplications(0);
        boolean isLineInstalled = false;
        for(ApplicationInfo app: pkgAppsList) {
            if(app.packageName.equals("jp.naver.line.android")) {
                isLineInstalled = true;
                break;
            }
        }

        return isLineInstalled;
    }

    /**
     * The intent is limited to the Instagram package. Only image shares get a MIME type and
     * stream, and Instagram is listed only for image shares. A failure to start shows an error
     * message.
     */
    private void shareToInstagram() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.instagram.android");

            if (shareType == 1) {
                Uri uri = getLocalImageUri();
                if (uri != null) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(activity.getString(R.string.wf_member_share_instagram_error));
        }
    }

    /**
     * Checks that Line is installed before building the intent, so a missing app gives a message
     * rather than an exception.
     */
    private void shareToLine() {
        if(!isLineInstalled()) {
            showMessage(activity.getString(R.string.wf_member_share_line_error));
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);

            if (shareType == 1) {
                Uri uri = getLocalImageUri();
                if (uri != null) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getShareText());
            }

            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> appsList = pm.queryIntentActivities(intent, 0);
            boolean directChatFound = false;

            // Among the activities that can handle the intent, prefer Line's chat picker: either
            // the exact known class or any class whose name contains "SelectChat".
            for (int i = 0; i < appsList.size(); i++) {
                if ("jp.naver.line.android".equals(appsList.get(i).activityInfo.packageName) &&
                        ("jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity"
                                .equals(appsList.get(i).activityInfo.name) || appsList.get(i).activityInfo.name
                                .contains("SelectChat"))) {
                    intent.setClassName(appsList.get(i).activityInfo.packageName,
                            appsList.get(i).activityInfo.name);
                    directChatFound = true;
                    break;
                }
            }

            // If no resolver matched, the known chat-picker class is set directly. If it cannot
            // start, the exception is only printed, and the dialog is already dismissed by the
            // caller.
            if (!directChatFound) {
                intent.setClassName("jp.naver.line.android",
                        "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
            }

            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps localImage as a file URI. A null localImage makes the File constructor throw a
     * NullPointerException; in shareToInstagram and shareToLine that lands in their catch blocks.
     */
    private Uri getLocalImageUri() {
        Logger.debug(getClass(), "m_localImage:" + localImage);

        return Uri.fromFile(new File(localImage));
    }

    private String getShareText() {
        return content + "  " + shareUrl;
    }

    /**
     * Logs in to Sina first, and the share starts inside the login callback. The dialog stays open
     * until the success or failure callback dismisses it, since results come back through
     * onActivityResult.
     */
    private void shareToSina() {
        sinaDelegate = new SinaAuth();

        sinaDelegate.login(activity, new MessageCallback() {
            @Override
            public void handleCallBack(Message source, Message target) {
                if (shareType == 1) { // Share photo
                    sinaDelegate.shareImage(activity, localImage,
                            new MessageCallback() {
                                @Override
                                public void handleCallBack(Message source, Message target) {
                                    onShareSucceeded();
                                }
                            },
                            new MessageCallback() {
                                @Override
                                public void handleCallBack(Message source, Message target) {
                                    onShareFailed();
                                }
                            }
                    );
                } else { // Share web page
                    Logger.info(getClass(), "shareWebPage");
                    // Web shares pass the local image, whereas the QQ web share in shareToQq
                    // passes the remote image URL.
                    sinaDelegate.shareWebpage(activity, title, getShareText(), shareUrl, localImage,
                            new MessageCallback() {
                                @Override
                                public void handleCallBack(Message source, Message target) {
                                    onShareSucceeded();
                                }
                            },
                            new MessageCallback() {
                                @Override
                                public void handleCallBack(Message source, Message target) {
                                    onShareFailed();
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * No dismiss and no result callbacks here. QQ results arrive only through onActivityResult
     * forwarding to qqDelegate.
     */
    private void shareToQq() {
        qqDelegate = new QqShareLogin();

        if (shareType == 1) { // Share photo
            qqDelegate.shareImage(activity, localImage);
        } else {
            qqDelegate.shareWebpage(activity, title, getShareText(), shareUrl, image);
        }
    }

    /**
     * QZone uses the list-style share calls and, for web pages, the local image instead of the
     * remote URL.
     */
    private void shareToQzone() {
        qqDelegate = new QqShareLogin();

        if (shareType == 1) { // Share photo
            qqDelegate.shareImageList(activity, localImage);
        } else {
            qqDelegate.shareWebpageList(activity, title, getShareText(), shareUrl, localImage);
        }
    }

    /**
     * Twitter authorizes first. The post then runs on a worker thread behind a progress dialog,
     * which onShareSucceeded or onShareFailed later hides through showToast. errMsg is the shared
     * failure callback for the post.
     */
    private void shareToTwitter() {
        final TwitterHelper twitter = new TwitterHelper();
        final MessageCallback errMsg = new MessageCallback() {
            @Override
            public void handleCallBack(Message source, Message target) {
                onShareFailed();
            }
        };

        twitter.authorize(activity, new MessageCallback() {
            @Override
            public void handleCallBack(Message source, Message target) {
                WFApp.getInstance().showProgress(activity, "", "", false);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Image shares post an empty status with the image attached, while web
                        // shares post the share text. Both pass localImage.
                        String shareStatus = "";
                        if (shareType == 0) {
                            shareStatus = getShareText();
                        }

                        twitter.postStatus(shareStatus, localImage, new MessageCallback() {
                            @Override
                            public void handleCallBack(Message source, Message target) {
                                onShareSucceeded();
                            }
                        }, errMsg);
                    }
                });
                thread.start();
            }
        });
    }

    private void shareToWhatsapp() {
        boolean result = false;

        // Each helper returns false when it could not start the share, and only then is the
        // WhatsApp error message shown.
        if (shareType == 0) {
            result = WhatsappShareChecker.shareText(activity, getShareText());
        } else {
            result = WhatsappShareChecker.shareImage(activity, localImage, "");
        }

        if (!result) {
            showMessage(activity.getString(R.string.wf_member_share_whatsapp_error));
        }
    }

    public void onItemClicked(int position) {
        // Reads the "type" key that the builders stored in each row map. It needs the adapter's
        // rows to be those maps.
        String type = ((Map<String, Object>)adapter.getItem(position)).get("type").toString();

        onShareTypeSelected(type);
    }

    /**
     * WeChat, Line, Instagram, Twitter and WhatsApp dismiss the dialog before sharing. Facebook,
     * Sina, QQ and QZone leave it open because their results come back through this fragment. An
     * unknown type shares nothing but is still tracked.
     */
    public void onShareTypeSelected(String type) {
        if(type.equals("fb")) {
            shareToFacebook();
        }
        else if(type.equals("wechat")) {
            dismiss();
            shareToWechat(false);
        }
        else if (type.equals("wechat_group")) {
            dismiss();
            shareToWechat(true);
        }
        else if(type.equals("line")) {
            dismiss();
            shareToLine();
        }
        else if(type.equals("sina")) {
            shareToSina();
        }
        else if (type.equals("instagram")) {
            dismiss();
            shareToInstagram();
        }
        else if (type.equals("qq")) {
            shareToQq();
        }
        else if (type.equals("qzone")) {
            shareToQzone();
        }
        else if (type.equals("twitter")) {
            dismiss();
            shareToTwitter();
        }
        else if (type.equals("whatsapp")) {
            dismiss();
            shareToWhatsapp();
        }

        // Runs for every selection, using the share category string with actionName as the action
        // and the type string as the label.
        Analytics.getInstance().trackEvent(WFApp.getInstance().getString(R.string.ga_member_share), actionName, type);
    }

    /**
     * Passes each result to every delegate that exists. Each delegate decides from the request
     * code whether the result is its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (sinaDelegate != null) {
            sinaDelegate.onActivityResult(requestCode, resultCode, data);
        }

        if (qqDelegate != null) {
            qqDelegate.onActivityResult(requestCode, resultCode, data);
        }

        if (facebookDelegate != null) {
            facebookDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * These values must match the literal keys written by the factory methods.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_LOCAL_IMAGE = "localImage";
    private static final String ARG_SHARE_URL = "shareUrl";
    private static final String BASE_PATH = "basePath";
    private static final String ARG_ACTION_NAME = "actionName";
    private static final String SHARE_TYPE = "type";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an Activity, or this cast throws a ClassCastException. Every share
        // method uses this field.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            title = arg.getString(ARG_TITLE, null);
            content = arg.getString(ARG_CONTENT, null);
            image = arg.getString(ARG_IMAGE, null);
            shareUrl = arg.getString(ARG_SHARE_URL, null);
            localImage = arg.getString(ARG_LOCAL_IMAGE, null);
            String basePath = arg.getString(BASE_PATH, "");

            // A localImage given as a URL is turned into a local file path under basePath, so
            // later steps can read it as a file. Plain paths are kept as they are.
            if(URLUtil.isValidUrl(localImage)) {
                localImage = FileStorage.buildUrlFilePath(basePath, localImage);
            }
            actionName = arg.getString(ARG_ACTION_NAME, null);
            shareType = arg.getInt(SHARE_TYPE, 0);
        }

        // Created under the same condition that adds the Facebook row, so that row always has a
        // delegate.
        if(MemberHelper.isFacebookLoginAvailable()) {
            facebookDelegate = new FBDelegate();
            facebookDelegate.init();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses a custom dialog style instead of the default DialogFragment dialog.
        return new Dialog(getActivity(), R.style.PreviewDialog_Share);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper FrameLayout lets the inflated layout take explicit size params. Its width is
        // 60% of the activity's screen width, so 1080 px gives 648 px.
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        View view = inflater.inflate(R.layout.member_share_dialog, frameLayout, false);
        frameLayout.addView(view, new FrameLayout.LayoutParams((int)(DeviceUtils.getActivityScreenWidth(activity) * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = (ListView) view.findViewById(R.id.lv_share);
        listView.setOnItemClickListener(createItemClickListener());

        // Passing true shows both the Chinese and the overseas groups, ordered by the device
        // locale.
        refreshItems(true);

        Button moreButton = (Button) view.findViewById(R.id.btn_share_more);
        // The "more" button and its divider are always hidden.
        view.findViewById(R.id.view_divider).setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);

        return frameLayout;
    }

    @Override
    public void onDestroy() {
        // Releases the delegate created in onCreate before the fragment's own teardown.
        if(facebookDelegate != null) {
            facebookDelegate.release();
        }

        super.onDestroy();
    }
}
