/*
 * Base class for the SDK's screens. attachBaseContext wraps the context in the configured SDK
 * language before any resource is read, so subclass layouts and strings follow AppConfig.language.
 * The class owns one lazily built, cancellable loading dialog whose cancel flag subclasses read
 * through isPaymentCancelled. It also wires the shared title bar, copies setTitle into that bar,
 * and dismisses the dialog on destroy.
 */
package com.calrenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrenor.base.entity.AppConfig;
import com.calrenor.base.utils.LocaleUtils;

/**
 * SDK界面的基类：SDK语言、加载框、标题栏
 */
public class BaseActivity extends Activity {

    /**
     * Built on the first show and reused after that; onDestroy dismisses it if it is still
     * showing.
     */
    private ProgressDialog progressDialog;
    // 玩家是否取消了加载框（支付中表示取消支付）
    private boolean progressCancelled = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = AppConfig.getConfig().language;
        // Runs before onCreate, so the language has to be applied here. An empty language keeps
        // the device locale.
        super.attachBaseContext(TextUtils.isEmpty(language) ? newBase : LocaleUtils.createLocalizedContext(newBase, language));
    }

    /**
     * 显示或关闭加载框，返回键可取消
     */
    public void showProgress(boolean show) {
        if (show) {
            // Only showing is skipped on a closing screen; hiding still works.
            if (isClosing()) {
                return;
            }
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.sdk_common_loading));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // Back cancels the dialog, but touches outside it do not. Nothing resets the flag
                // afterwards, so it stays true for the life of this screen.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressCancelled = true;
                    }
                });
            }
            // Repeated show(true) calls reuse and show the same dialog once.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 玩家取消了加载框时返回 true，支付流程据此停止
     */
    public boolean isPaymentCancelled() {
        return progressCancelled;
    }

    /**
     * 标题栏：左侧按钮关闭界面，右侧按钮仅在 rightIcon 不为 0 时显示
     */
    public void initTitleBar(int leftIcon, int rightIcon, View.OnClickListener rightListener) {
        View left = findViewById(R.id.sdk_common_head_left);
        if (left != null) {
            setIcon(left, leftIcon);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        View right = findViewById(R.id.sdk_common_head_right);
        if (right != null) {
            // A rightIcon of 0 means no right button. INVISIBLE rather than GONE keeps its space
            // in the layout.
            if (rightIcon != 0) {
                setIcon(right, rightIcon);
                right.setVisibility(View.VISIBLE);
                right.setOnClickListener(rightListener);
            } else {
                right.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setIcon(View view, int icon) {
        // An ImageView gets the icon as its image; any other view uses it as its background.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(icon);
        } else {
            view.setBackgroundResource(icon);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // setTitle lands here, so a subclass only calls setTitle to fill the bar. Layouts without
        // the title view are skipped.
        TextView titleView = findViewById(R.id.sdk_common_head_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 界面正在关闭或已销毁
     */
    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window goes before the activity's.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
