/*
 * Personal center screen: shows the current user's UID, nickname and platform logo from SdkCache,
 * and a menu of actions chosen from the login platform and login switches. onResume refreshes both
 * each time, so changes made in child screens show on return. Menu taps go through
 * onMenuItemClick, which ignores quick repeats and opens the screen for each item id. The account
 * switch screens report back with request 65535 and close this screen on RESULT_OK; the personal
 * info screen reports back with 65533 and can start an account switch, which clears the session
 * and asks the game to reload.
 */
package com.calrenor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrenor.base.entity.LoginPlatform;
import com.calrenor.base.utils.DensityUtils;
import com.calrenor.base.utils.LogUtil;
import com.calrenor.base.utils.ModuleInitializer;
import com.calrenor.base.utils.SdkCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 个人中心
 */
public class PersonCenterActivity extends BaseActivity {

    /**
     * Used by onMenuItemClick to ignore a repeat tap on the same item within one second.
     */
    private long lastClickTime = 0L;
    private int lastClickedId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    private void setupView() {
        setContentView(R.layout.sdk_pcenter);

        initTitleBar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_pcenter_notice_2));
        // Content is filled in by onResume, not here.
        showProgress(false);
    }

    private void refreshUserInfo() {
        TextView uid = findViewById(R.id.sdk_pcenter_uid);
        TextView nick = findViewById(R.id.sdk_pcenter_nick);
        TextView logo = findViewById(R.id.sdk_pcenter_pic);
        // With no cached user, the UID, nickname and logo views are left as they are.
        if (SdkCache.userInfo != null) {
            uid.setText("UID:" + SdkCache.userInfo.uid);
            // A known platform gets a logo looked up by name. Example: platform "email" resolves
            // the drawable "sdk_common_logo_email". Other platforms get the default logo and a
            // fixed nickname text.
            if (LoginPlatform.isKnownPlatform(SdkCache.userInfo.platform)) {
                String logoName = "sdk_common_logo_" + SdkCache.userInfo.platform;
                logo.setBackgroundResource(LogUtil.getResourceId("com.calrenor.activity", "drawable", logoName));
                nick.setText(SdkCache.userInfo.username);
            } else {
                logo.setBackgroundResource(R.drawable.sdk_common_logo);
                nick.setText(getString(R.string.sdk_pcenter_notice_10));
            }
        }

        // The personal info row gets a tap handler only when LogUtil.isConnected() is false; it
        // opens PersonalInfoActivity with request 65533, which onActivityResult checks.
        if (!LogUtil.isConnected()) {
            /*
             * linearlayout set ClickListener *
             */
            LinearLayout layouts = findViewById(R.id.sdk_pcenter_personalinfos);
            layouts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(PersonCenterActivity.this, PersonalInfoActivity.class), 65533);
                }
            });
        }
    }

    /**
     * id selects the action in onMenuItemClick; iconName is a drawable looked up by name; title
     * and summaryRes are string resource ids, and a summaryRes of 0 shows an empty summary.
     * showTag is not set in buildMenuItems, so it stays false.
     */
    class MenuItem {
        int id;
        String iconName;
        int title;
        int summaryRes;
        boolean showTag;
    }

    /**
     * Builds entries in a fixed order: 1 for anonymous users, 3 and 5 for email users, 2 when
     * account switching is on, and always 4, the order history. Example: an email user with
     * switching on gets 3, 5, 2, 4.
     */
    private void buildMenuItems() {
        List<MenuItem> list = new ArrayList<>();
        MenuItem item;
        if ((SdkCache.userInfo != null) && ("anonymous".equalsIgnoreCase(SdkCache.userInfo.platform))) {
            item = new MenuItem();
            item.id = 1;
            item.iconName = "sdk_pcenter_item_1";
            item.title = R.string.sdk_pcenter_notice_11;
            item.summaryRes = 0;
            list.add(item);
        }
        if ((SdkCache.userInfo != null) && ("email".equalsIgnoreCase(SdkCache.userInfo.platform))) {
            item = new MenuItem();
            item.id = 3;
            item.iconName = "sdk_pcenter_item_1";
            item.title = R.string.sdk_pcenter_notice_12;
            item.summaryRes = 0;
            list.add(item);
        }
        if ((SdkCache.userInfo != null) && ("email".equalsIgnoreCase(SdkCache.userInfo.platform))) {
            item = new MenuItem();
            item.id = 5;
            item.iconName = "sdk_pcenter_item_5";
            item.title = R.string.sdk_pcenter_notice_13;
            item.summaryRes = 0;
            list.add(item);
        }
        if ((SdkCache.userInfo != null) && (SdkCache.loginSwitches.getSwitching_onoff_control())) {
            item = new MenuItem();
            item.id = 2;
            item.iconName = "sdk_pcenter_item_2";
            item.title = R.string.sdk_head_title_changeuser;
            item.summaryRes = 0;
            list.add(item);
        }
        item = new MenuItem();
        item.id = 4;
        item.iconName = "sdk_pcenter_item_4";
        item.title = R.string.sdk_pcenter_notice_4;
        item.summaryRes = 0;
        list.add(item);
        renderMenu(list);
    }

    /**
     * Removes old rows first, because onResume rebuilds the menu each time; a divider goes only
     * above the first row. An empty list hides the container, but buildMenuItems always adds item
     * 4.
     */
    private void renderMenu(List<MenuItem> list) {
        LinearLayout funs = findViewById(R.id.sdk_pcenter_fuc);
        if ((list != null) && (list.size() > 0)) {
            if (funs.getChildCount() > 0) {
                funs.removeAllViews();
            }
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    LinearLayout divider = new LinearLayout(getApplicationContext());
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(1.0F, LogUtil.getAppContext()));
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundResource(R.color.sdk_color_list_divider_e0e0e0);
                    funs.addView(divider);
                }
                final MenuItem item = list.get(i);
                View itemView = getLayoutInflater().inflate(R.layout.sdk_pcenter_fuc_item, null);
                TextView icon = itemView.findViewById(R.id.sdk_pcenter_fuc_item_img);
                TextView title = itemView.findViewById(R.id.sdk_pcenter_fuc_item_title);
                TextView summary = itemView.findViewById(R.id.sdk_pcenter_fuc_item_notice);
                TextView tag = itemView.findViewById(R.id.sdk_pcenter_fuc_item_tag);
                if (!TextUtils.isEmpty(item.iconName)) {
                    icon.setBackgroundResource(LogUtil.getResourceId("com.calrenor.activity", "drawable", item.iconName));
                }
                title.setText(getString(item.title));
                if (item.summaryRes != 0) {
                    summary.setText(getString(item.summaryRes));
                } else {
                    summary.setText("");
                }
                if (item.showTag) {
                    tag.setVisibility(View.VISIBLE);
                } else {
                    tag.setVisibility(View.GONE);
                }
                // The click handler uses the captured item.id.
                itemView.setTag(item.id);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuItemClick(item.id);
                    }

                });
                funs.addView(itemView);
            }
        } else {
            funs.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilt on every resume, so returning from a child screen shows the current user and
     * platform.
     */
    protected void onResume() {
        super.onResume();
        refreshUserInfo();
        buildMenuItems();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 65535 comes from the account switch screens opened by item 2; RESULT_OK from them also
        // closes this screen.
        if ((requestCode == 65535) && (resultCode == RESULT_OK)) {
            finish();
        } else if (requestCode == 65533) {
            // Only a "from" extra equal to "bind-to-switch" (any case) starts the account switch.
            if ((data != null) && ("bind-to-switch".equalsIgnoreCase(data.getStringExtra("from")))) {
                handleAccountSwitch();
            }
        }
    }


    /**
     * Unless reload is disabled, it sets RESULT_OK and clears the session, and when a game
     * interface is present it asks the game to reload and reinitializes the modules. In every case
     * it then finishes.
     */
    private void handleAccountSwitch() {
        if (!LogUtil.isReloadDisabled()) {
            setResult(RESULT_OK);
            LogUtil.clearSession();
            if (SdkCache.sdkInterface != null) {
                SdkCache.sdkInterface.reloadGame(LogUtil.getReloadData());
                ModuleInitializer.reinitialize();
            }
        }
        finish();
    }

    /**
     * Opens the page for the clicked menu item; repeated clicks on the same item within one second are ignored.
     *
     * @param id
     */
    void onMenuItemClick(int id) {
        // Example: item 4 at 10000 ms, then item 4 at 10600 ms is ignored (600 < 1000); item 4 at
        // 11200 ms runs, because an ignored tap does not update the stored time. A different item
        // always runs.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime < 1000L && lastClickedId == id) {
            return;
        } else {
            lastClickTime = currentTime;
            lastClickedId = id;
        }
        // Without a cached user no menu page can open, so it shows a network error toast and
        // closes.
        if (SdkCache.userInfo == null) {
            LogUtil.showToast(this, getString(R.string.sdk_common_net_exception));
            finish();
            return;
        }
        switch (id) {
            case 1:
                startActivity(new Intent(getApplicationContext(), PersonalInfoActivity.class));
                break;
            case 3:
                startActivity(new Intent(getApplicationContext(), PersonalSafeActivity.class));
                break;
            case 2:
                // Opens the login history list when that switch is on, or else the login screen
                // with uitype "4"; both report back as 65535.
                if ((SdkCache.loginSwitches != null) && (SdkCache.loginSwitches.getHistory_user_onoff_control())) {
                    startActivityForResult(new Intent(getApplicationContext(), LoginHistoryActivity.class), 65535);
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class).putExtra("uitype", "4"), 65535);
                }
                break;
            case 4:
                startActivity(new Intent(getApplicationContext(), PayHistoryActivity.class));
                break;
            case 5:
                startActivity(new Intent(getApplicationContext(), UserModifyActivity.class));
                break;
        }
    }
}
