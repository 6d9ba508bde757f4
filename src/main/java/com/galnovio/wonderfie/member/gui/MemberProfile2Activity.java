/*
 * Shows the signed-in member's profile as a vertical list of rows built from MemberManager data,
 * and lets the user change the photo, nickname, real name, gender and birth year-month, or bind a
 * mobile number. buildItems fills the shared items list from current member data, and renderItems
 * turns each item into a view inside listLayout. refreshItems runs both steps and is called on
 * resume, after each successful update, and when the bind-mobile broadcast arrives. Each edit
 * sends a LoadRequest through the lazily created memberUpdater with its own request code. On
 * success it refreshes the rows and broadcasts a matching member_update action; on failure it
 * shows a toast. A photo change goes through album pick or camera capture, then a crop into a temp
 * file, then an upload of the decoded bitmap, all driven by onActivityResult.
 */
package com.galnovio.wonderfie.member.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiemember.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MemberProfile2Activity extends MemberLoginBaseActivity {
    /**
     * photoUri holds the camera output between prepareCameraUri and the 501 result. tempPhotoFile
     * is the crop target made by createTempFileUri and read back on the 503 result, so both must
     * persist across separate activity results.
     */
    private Uri photoUri; private File tempPhotoFile;

    /**
     * Container that renderItems empties and refills with one view per item, so it must be
     * assigned before any render.
     */
    private LinearLayout listLayout;
    /**
     * Set by showBindMobile while the bind dialog is open, and dropped again when the bind-mobile
     * broadcast is received.
     */
    private BindMobileDialog mobileBinder;
    /**
     * Rebuilt wholesale by buildItems and read by renderItems, both while holding this
     * list's monitor.
     */
    protected final ArrayList<ProfileItem> items = new ArrayList<ProfileItem>();

    @Override
    protected String getPageName() {
        return getString(R.string.ga_member_info);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.member_profile2;
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info(getClass(), "action:" + intent.getAction());
        // Only the bind-mobile action is acted on; rebuilding the rows lets the mobile row pick up
        // the new bound number and lose its click handler when forceBindMobile is on.
        if ("com.galnovio.wonderfie.action.bindmobile".equals(action)) {
            if (mobileBinder != null) {
                mobileBinder = null;
            }
            refreshItems();
        }
    }

    @Override
    protected void addActions(IntentFilter filter) {
        // Registers the same action string that onActionReceived compares against; the two must
        // stay identical or the refresh never fires.
        addActionIfPresent("com.galnovio.wonderfie.action.bindmobile", filter);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // renderItems dereferences listLayout, so this lookup has to happen before the first
        // refreshItems.
        listLayout = (LinearLayout)findViewById(R.id.ll_list);
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAndFinish();
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_member_info);
    }

    protected void showUpdateFailed(String errorMsg) {
        // The toast text is the localized failure label, a colon, then the server message, for
        // example "<failed>:timeout".
        Toast.makeText(this, getString(R.string.wf_member_update_failed) + ":" + errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The list is rebuilt under its lock; renderItems then takes the same lock again on its own,
     * so a render never reads a half-built list.
     */
    private void refreshItems() {
        synchronized (items) {
            buildItems();
        }
        renderItems();
    }

    /**
     * Rows are, in order: photo, nickname, real name, optional mobile, a spacer, then gender and
     * birth, with dividers between neighbours. When the config value Member/forceBindMobile is
     * exactly "true", a mobile row always appears with the bound number, and it is clickable only
     * while no number is bound. Under any other config value the row appears only if getMobile is
     * non-empty, and it is never clickable. Each row given a null listener hides its arrow.
     */
    protected void buildItems() {
        items.clear();
        items.add(new ImageItem2(getString(R.string.wf_member_photo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        }));
        items.add(new DividerItem());
        items.add(new TextItem(getString(R.string.wf_member_nickname), MemberManager.getInstance().getName(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNicknameDialog();
            }
        }));
        items.add(new DividerItem());
        items.add(new TextItem(getString(R.string.wf_member_name), MemberManager.getInstance().getRealName(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRealNameDialog();
            }
        }));
        items.add(new DividerItem());
        if ("true".equals(ConfigManager.getInstance().getConfig("Member", "forceBindMobile"))) {
            if (!MemberManager.getInstance().isMobileBound()) {
                items.add(new TextItem(getString(R.string.wf_member_mobile), MemberManager.getInstance().getBindMobile(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBindMobile();
                    }
                }));
            } else {
                items.add(new TextItem(getString(R.string.wf_member_mobile), MemberManager.getInstance().getBindMobile(), null));
            }
        } else if (!TextUtils.isEmpty(MemberManager.getInstance().getMobile())) {
            items.add(new TextItem(getString(R.string.wf_member_mobile), MemberManager.getInstance().getMobile(), null));
        }
        items.add(new SpacerItem());
        // Only the codes "M" and "F" map to labels; any other stored value, including null, leaves
        // the gender content blank.
        String genderText = "";
        if ("M".equals(MemberManager.getInstance().getGender())) {
            genderText = getString(R.string.wf_member_gender_male);
        } else if ("F".equals(MemberManager.getInstance().getGender())) {
            genderText = getString(R.string.wf_member_gender_female);
        }
        items.add(new TextItem(getString(R.string.wf_member_gender), genderText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog();
            }
        }));
        items.add(new DividerItem());
        // Birth is stored as a yyyyMM number; "199005" gives 1990 and 5, shown as "1990-5", with
        // the month not zero-padded. A parse failure (null or non-numeric) or a value of zero or
        // less leaves the row blank.
        String birthText = "";
        try {
            int birthInt = Integer.parseInt(MemberManager.getInstance().getBirthYm());
            if (birthInt > 0) {
                birthText = (birthInt / 100) + "-" + (birthInt % 100);
            }
        } catch (Exception e) {
        }
        items.add(new TextItem(getString(R.string.wf_member_birth), birthText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthDialog();
            }
        }));
    }

    /**
     * Each item receives the item before it as preItem, null for the first. A null view is skipped
     * but still becomes the predecessor. The row types here ignore preItem.
     */
    private void renderItems() {
        synchronized (items) {
            listLayout.removeAllViews();
            ProfileItem preItem = null;
            for (ProfileItem item : items) {
                View child = item.createView(this, listLayout, preItem);
                if (child != null) {
                    listLayout.addView(child);
                }
                preItem = item;
            }
        }
    }

    /**
     * Steps run in this order: an async server sign-out, then the local logout, then a third-party
     * logout whose callback stops the Facebook login. The activity finishes without waiting for
     * that callback.
     */
    public void logoutAndFinish() {
        MemberApi.signOutAsync();
        MemberManager.getInstance().logout();
        new ThirdPartLogin(MemberProfile2Activity.this).logout(new MessageCallback() {
            @Override
            public void handleCallBack(Message msg, Message originMsg) {
                stopFacebookLogin();
            }
        });
        finish();
    }

    /**
     * One list row; createView builds a fresh view on every render, because renderItems removes
     * all old views first.
     */
    protected static abstract class ProfileItem {
        public abstract View createView(Context context, LinearLayout container, ProfileItem preItem);
    }

    protected static class DividerItem extends ProfileItem {
        public DividerItem() {}

        @Override
        public View createView(Context context, LinearLayout container, ProfileItem preItem) {
            ImageView v = new ImageView(context);
            v.setBackgroundColor(Color.WHITE);
            Drawable d = new ColorDrawable(context.getResources().getColor(R.color.list_divider));
            v.setImageDrawable(d);
            int px = AppUtils.dpToPixels(context, 24.0F);
            v.setPadding(px, 0, px, 0);
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(context, 1.0F)));
            return v;
        }
    }

    /**
     * A blank 24dp gap that separates the mobile row from the gender and birth group.
     */
    public static class SpacerItem extends ProfileItem {
        @Override
        public View createView(Context context, LinearLayout container, ProfileItem preItem) {
            View v = new View(context);
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(context, 24.0F)
            ));
            return v;
        }
    }

    /**
     * The avatar row. The icon is handed to MemberHelper for a default avatar, and the arrow is
     * hidden when there is no listener.
     */
    protected static class ImageItem2 extends ProfileItem {
        String title; View.OnClickListener clickListener;
        public ImageItem2(String title, View.OnClickListener clickListener) {
            this.title = title; this.clickListener = clickListener;
        }

        @Override
        public View createView(Context context, LinearLayout container, ProfileItem preItem) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The view is inflated with attachToRoot false so that renderItems does the adding,
            // keeping row order under its control.
            View v = inflater.inflate(R.layout.member_profile2_item_image, container, false);
            TextView titleV = (TextView)v.findViewById(android.R.id.title);
            titleV.setText(title);
            ImageView logoV = (ImageView)v.findViewById(android.R.id.icon);
            MemberHelper.setDefaultAvatarIfEmpty(logoV);
            v.setOnClickListener(clickListener);
            if (clickListener == null) {
                v.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * A title and value row; a null clickListener leaves the row inert and hides its arrow.
     */
    public static class TextItem extends ProfileItem {
        String title, content; View.OnClickListener clickListener;
        public TextItem(String title, String content, View.OnClickListener clickListener) {
            this.title = title; this.content = content; this.clickListener = clickListener;
        }

        @Override
        public View createView(Context context, LinearLayout container, ProfileItem preItem) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.member_profile2_item_text, container, false);
            TextView titleV = (TextView)v.findViewById(android.R.id.title);
            titleV.setText(title);
            TextView contentV = (TextView)v.findViewById(android.R.id.content);
            contentV.setText(content);
            v.setOnClickListener(clickListener);
            if (clickListener == null) {
                v.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * The field is prefilled with the current nickname and the cursor is placed at the end. The
     * dialog is not cancelable, so only its buttons close it. Empty input is ignored without a
     * request.
     */
    private void showNicknameDialog() {
        ButtonDialog nicknameDialog = new ButtonDialog(this);
        final EditText nicknameInput = new EditText(this);
        String name = MemberManager.getInstance().getName();
        nicknameInput.setText(name);
        nicknameInput.setSelection(name.length());
        nicknameDialog.setCustomView(nicknameInput);
        nicknameDialog.setCancelable(false);
        nicknameDialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View positiveButton) {
                String newNickname = nicknameInput.getText().toString();
                if (TextUtils.isEmpty(newNickname)) {
                    return;
                }
                trackEventById(R.string.ga_member_profile_changename);
                LoadRequest request = new LoadRequest(newNickname);
                request.setBlocking(true);
                request.setDialog(true);
                // The numeric code selects the update that MemberRequestHandler performs; the new
                // value travels as the request payload.
                memberUpdater().requestLoad(2014111803, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        if (result.isFailed()) {
                            showUpdateFailed(result.getMessage());
                        } else {
                            refreshItems();
                            WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.member_updatename");
                        }
                    }
                });
            }
        });
        nicknameDialog.setNegativeButton(android.R.string.cancel, null);
        nicknameDialog.show();
    }

    /**
     * Same flow as the nickname dialog, but with its own tracking event, request code and
     * broadcast action.
     */
    private void showRealNameDialog() {
        ButtonDialog realNameDialog = new ButtonDialog(this);
        final EditText realNameInput = new EditText(this);
        String name = MemberManager.getInstance().getRealName();
        realNameInput.setText(name);
        realNameInput.setSelection(name.length());
        realNameDialog.setCustomView(realNameInput);
        realNameDialog.setCancelable(false);
        realNameDialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View positiveButton) {
                String newRealName = realNameInput.getText().toString();
                if (TextUtils.isEmpty(newRealName)) {
                    return;
                }
                trackEventById(R.string.ga_member_profile_changerealname);
                LoadRequest request = new LoadRequest(newRealName);
                request.setBlocking(true);
                request.setDialog(true);
                memberUpdater().requestLoad(2019092401, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        if (result.isFailed()) {
                            showUpdateFailed(result.getMessage());
                        } else {
                            refreshItems();
                            WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.member_updaterealname");
                        }
                    }
                });
            }
        });
        realNameDialog.setNegativeButton(android.R.string.cancel, null);
        realNameDialog.show();
    }

    /**
     * The picker is capped at the current time and shows only spinners. It opens on the stored
     * year-month, or on January 1990 when nothing valid is stored.
     */
    private void showBirthDialog() {
        ButtonDialog birthdayDialog = new ButtonDialog(this);
        final DatePicker picker = new DatePicker(this);
        picker.setCalendarViewShown(false);
        picker.setSpinnersShown(true);
        picker.setMaxDate(System.currentTimeMillis());
        int birthInt = 0;
        try {
            birthInt = Integer.parseInt(MemberManager.getInstance().getBirthYm());
        } catch (Exception e) {
        }
        if (birthInt > 0) {
            // stored month is 1-based ("yyyyMM"), the picker expects 0-based
            picker.updateDate(birthInt / 100, birthInt % 100 - 1, 1);
        } else {
            picker.updateDate(1990, 0, 1);
        }
        hideDaySpinner(picker);
        birthdayDialog.setCustomView(picker);
        birthdayDialog.setCancelable(false);
        birthdayDialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View positiveButton) {
                // The chosen year and 0-based month are formatted as yyyyMM, so picking 1990 and
                // month index 4 gives "199005". Locale.US keeps the digits ASCII. A value equal to
                // the stored one sends no request.
                Calendar calendar = Calendar.getInstance();
                calendar.set(picker.getYear(), picker.getMonth(), 1);
                Date date = calendar.getTime();
                String birthYm = new SimpleDateFormat("yyyyMM", Locale.US).format(date);
                if (TextUtils.isEmpty(birthYm) || birthYm.equals(MemberManager.getInstance().getBirthYm())) {
                    return;
                }
                trackEventById(R.string.ga_member_update_birth);
                LoadRequest request = new LoadRequest(birthYm);
                request.setBlocking(true);
                request.setDialog(true);
                memberUpdater().requestLoad(2019092402, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        if (result.isFailed()) {
                            showUpdateFailed(result.getMessage());
                        } else {
                            refreshItems();
                            WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.member_updatebirth");
                        }
                    }
                });
            }
        });
        birthdayDialog.setNegativeButton(android.R.string.cancel, null);
        birthdayDialog.show();
    }

    /**
     * Index 0 maps to "M" and index 1 to "F"; choosing the current gender returns without a
     * request. The list closes on back or on an outside touch.
     */
    private void showGenderDialog() {
        final String[] choices = new String[]{getString(R.string.wf_member_gender_male),
                getString(R.string.wf_member_gender_female)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String genderString = which == 0 ? "M" : "F";
                if (genderString.equals(MemberManager.getInstance().getGender())) {
                    return;
                }
                trackEventById(R.string.ga_member_update_gender);
                LoadRequest request = new LoadRequest(genderString);
                request.setBlocking(true);
                request.setDialog(true);
                memberUpdater().requestLoad(2019051001, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        if (result.isFailed()) {
                            showUpdateFailed(result.getMessage());
                        } else {
                            refreshItems();
                            WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.member_updategender");
                        }
                    }
                });
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showBindMobile() {
        // The reference is kept so that the bind-mobile broadcast can release it.
        mobileBinder = new BindMobileDialog(this);
        mobileBinder.show();
    }

    /**
     * Index 0 opens the album picker, which returns as result 500. Index 1 asks for the CAMERA
     * permission under request code 1000. Both the permission callback and
     * onRequestPermissionsResult end in prepareCameraUri, which starts the capture.
     */
    private void showPhotoDialog() {
        final String[] choices = new String[]{getString(R.string.wf_member_selectphoto_fromalbum),
                getString(R.string.wf_member_selectphoto_takephoto)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.wf_member_head_chg));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackEvent(R.string.ga_member_profile_changephoto, choices[which]);
                if (which == 0) {
                    IntentUtils.pickImage(MemberProfile2Activity.this);
                } else {
                    PermissionUtil.requestPermission(MemberProfile2Activity.this, Manifest.permission.CAMERA, 1000,
                            new PermissionUtil.PermissionCallback() {
                                @Override
                                public void onHasPermission() {
                                    prepareCameraUri();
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

    private void prepareCameraUri() {
        // The returned URI is kept because the 501 result reads photoUri, not the result Intent.
        photoUri = IntentUtils.takePhoto(MemberProfile2Activity.this);
    }

    /**
     * Creates an empty file with the given prefix and no suffix in the app's external cache
     * directory, and returns its file URI. On IOException it returns null. Each call replaces
     * tempPhotoFile, so the 503 step always reads the file from the most recent crop.
     */
    private Uri createTempFileUri() {
        Uri outputUri;
        try {
            tempPhotoFile = null;
            tempPhotoFile = File.createTempFile("345","", WFApp.getInstance().getExternalCacheDir());
            outputUri = Uri.fromFile(tempPhotoFile);
        } catch (IOException e) {
            e.printStackTrace();
            outputUri = null;
        }
        return outputUri;
    }

    // 500: picked from album, 501: taken with camera, 503: cropped result ready for upload
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Both sources are cropped to
        // a 1:1 aspect at 200x200 into a new temp file.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) {
                // The album result carries the chosen image in data.getData().
                IntentUtils.cropImage(this, data.getData(), createTempFileUri(), 1, 1, 200, 200);
            } else if (requestCode == 501) {
                // The camera result uses the URI saved by prepareCameraUri.
                IntentUtils.cropImage(this, photoUri, createTempFileUri(), 1, 1, 200, 200);
            } else if (requestCode == 503) {
                try {
                    // The crop output is decoded from tempPhotoFile and sent as the request
                    // payload. Any exception is printed and no upload happens.
                    photoUri = null;
                    Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath());
                    LoadRequest request = new LoadRequest(bitmap);
                    request.setBlocking(true);
                    request.setDialog(true);
                    memberUpdater().requestLoad(2014111805, request, new ResultCallback() {
                        @Override
                        public void callBack(LoadResult result) {
                            if (result.isFailed()) {
                                showUpdateFailed(result.getMessage());
                            } else {
                                refreshItems();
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The code 1000 matches the one used in showPhotoDialog. The actual permission state is
        // checked again instead of reading grantResults.
        if (requestCode == 1000 && PermissionUtil.hasPermission(MemberProfile2Activity.this, Manifest.permission.CAMERA)) {
            prepareCameraUri();
        }
    }

    /**
     * Created on first use and then reused for every later update request made from this screen.
     */
    protected MemberRequestHandler memberUpdater;
    private MemberRequestHandler memberUpdater() {
        if (memberUpdater == null) {
            memberUpdater = new MemberRequestHandler(this);
        }
        return memberUpdater;
    }

    // Hides the day column so that only year and month can be picked
    private void hideDaySpinner(DatePicker mDatePicker) {
        try {
            // From Lollipop on, the framework's "day" view id is looked up and that view is
            // hidden. On older versions the private mDaySpinner or mDayPicker field is read by
            // reflection. Any exception is caught, which leaves the day column visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                if (daySpinnerId != 0) {
                    View daySpinner = mDatePicker.findViewById(daySpinnerId);
                    if (daySpinner != null) {
                        daySpinner.setVisibility(View.GONE);
                    }
                }
            } else {
                Field[] datePickerFields = mDatePicker.getClass().getDeclaredFields();
                for (Field datePickerField : datePickerFields) {
                    if ("mDaySpinner".equals(datePickerField.getName()) || "mDayPicker".equals(datePickerField.getName())) {
                        datePickerField.setAccessible(true);
                        Object dayPicker = new Object();
                        try {
                            dayPicker = datePickerField.get(mDatePicker);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        ((View) dayPicker).setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume, so changes made on other screens show up when the user
        // returns.
        refreshItems();
    }
}
