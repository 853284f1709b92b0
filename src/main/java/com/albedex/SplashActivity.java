/*
 * Shows an empty full-screen container under a transparent status bar, immediately starts
 * PandoraEntry, and finishes itself. onCreate applies the window flags through setFullScreen
 * before setContentView, then calls enterMainActivity in the same call. The splash therefore lasts
 * only until the next activity appears. hasJumped limits the launch to once per instance, and an
 * empty onBackPressed keeps back from leaving during that moment.
 */
package com.albedex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.dcloud.PandoraEntry;

/**
 * 沉浸式启动页 Activity
 *
 * 功能说明：
 * 1. 实现沉浸式效果（状态栏透明，内容延伸到状态栏区域）
 * 2. 显示应用启动画面
 * 3. 极速启动：Activity 创建时立即跳转到应用主界面
 */
public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";

    // 标记是否已经跳转（防止重复跳转）
    private boolean hasJumped = false;

    // 启动页主容器
    private FrameLayout splashContainer;


    /**
     * Activity 创建时的初始化方法
     * 实现沉浸式效果并立即启动主界面
     *
     * 启动流程：启动页 → 主界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置沉浸式全屏效果（在setContentView之前）
        setFullScreen();

        Log.d(TAG, "========================================");
        Log.d(TAG, "SplashActivity onCreate - 开始");
        Log.d(TAG, "========================================");

        // 创建启动页容器
        splashContainer = new FrameLayout(this);
        splashContainer.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The container has no children or background here, so the screen shows only what the
        // window itself draws.
        setContentView(splashContainer);

        Log.d(TAG, "✅ Activity 立即创建完成，启动图已显示");

        // 直接进入主界面
        enterMainActivity();
    }


    /**
     * 进入应用主界面
     * 启动 PandoraEntry 并关闭当前 Activity
     */
    private void enterMainActivity() {
        // 防止重复跳转
        if (hasJumped) {
            Log.d(TAG, "已经跳转过了，忽略本次跳转请求");
            return;
        }
        // Set before startActivity so any second call returns early instead of launching
        // PandoraEntry twice.
        hasJumped = true;

        Log.d(TAG, "========================================");
        Log.d(TAG, "enterMainActivity - 进入应用主界面");
        Log.d(TAG, "========================================");

        // 启动 PandoraEntry（应用的主Activity）
        Intent intent = new Intent(SplashActivity.this, PandoraEntry.class);
        // Following startActivity with finish takes this activity off the back stack, so back from
        // the main screen does not return here.
        startActivity(intent);

        // 关闭启动页 Activity
        finish();
    }

    /**
     * Activity 销毁时的清理方法
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "SplashActivity onDestroy - 清理资源");
    }

    /**
     * 设置沉浸式全屏效果
     *
     * 实现说明：
     * 1. 由窗口绘制系统栏背景，状态栏颜色设为透明
     * 2. 内容布局扩展到状态栏区域，并保持布局稳定
     */
    private void setFullScreen() {
        Window window = getWindow();

        // FLAG_TRANSLUCENT_STATUS must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, or
        // the setStatusBarColor call below has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 设置状态栏颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);

        View decorView = window.getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;               // 保持布局稳定
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;           // 内容扩展到状态栏区域
        // LAYOUT_FULLSCREEN lets content draw behind the still-visible status bar, and
        // LAYOUT_STABLE keeps the insets fixed so the layout does not shift.
        decorView.setSystemUiVisibility(uiOptions);

        Log.d(TAG, "✅ 沉浸式全屏设置完成");
    }

    /**
     * 禁用返回键
     * 防止用户在启动过程中按返回键跳过启动页
     */
    @Override
    public void onBackPressed() {
        // 启动页期间禁用返回键，不执行任何操作
    }
}
