/*
 * Runs at app start to hand off content SDK setup once the ad SDK reports success. onCreate saves
 * the Application and registers a callback with CSJAdAppHook. onSuccess posts
 * ensureContentSDKPreload to the main thread, and onFail only logs. ensureContentSDKPreload needs
 * onCreate to have run first. It also checks a volatile flag before and after taking a class-level
 * lock, so the setup completes at most once. preloadContentSDKs calls DJXHolder.init and start,
 * then NovHolder.init, then DPHolder.init, and sets the flag only after all of them return.
 */
package io.dcloud.uniplugin.drama

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.dcloud.feature.uniapp.UniAppHookProxy
import io.dcloud.uniplugin.csj.ad.CSJAdAppHook

import kotlin.jvm.JvmStatic

/**
 * 应用启动时预加载SDK
 *
 * 初始化流程：
 * 1. 广告SDK初始化（CSJAdAppHook）
 * 2. 广告SDK启动成功后，立即初始化内容SDK（短剧、短故事、小视频）
 * 3. 利用广告展示时间初始化内容SDK，用户无感知
 * 4. 这样用户打开内容SDK时无需等待加载
 */
class DramaAppHook : UniAppHookProxy {

    override fun onCreate(application: Application) {
        Log.d(TAG, "========================================")
        Log.d(TAG, "DramaAppHook onCreate")
        Log.d(TAG, "========================================")

        // Stored before the callback is registered, so ensureContentSDKPreload finds it even when
        // onSuccess comes straight away.
        sApplication = application

        // 注册SDK初始化回调，广告SDK初始化成功后再初始化内容SDK
        CSJAdAppHook.setSDKInitCallback(object : CSJAdAppHook.SDKInitCallback {
            override fun onSuccess() {
                Log.d(TAG, "========================================")
                Log.d(TAG, "广告SDK初始化成功，立即初始化所有内容SDK")
                Log.d(TAG, "初始化顺序：短剧SDK(init+start) -> 短故事SDK(init) -> 小视频SDK(init+start)")
                Log.d(TAG, "参考官方demo：利用广告展示时间初始化，用户无感知")
                Log.d(TAG, "========================================")
                // 广告SDK初始化成功后，在主线程初始化所有内容SDK
                Handler(Looper.getMainLooper()).post {
                    ensureContentSDKPreload()
                }
            }

            // The flag stays false here, so content setup can still happen later through a direct
            // ensureContentSDKPreload call.
            override fun onFail(code: Int, msg: String) {
                Log.e(TAG, "========================================")
                Log.e(TAG, "❌ 广告SDK初始化失败: code=$code, msg=$msg")
                Log.e(TAG, "内容SDK依赖广告SDK，不再初始化内容SDK")
                Log.e(TAG, "========================================")
            }
        })

        Log.d(TAG, "DramaAppHook init complete")
        Log.d(TAG, "========================================")
    }

    override fun onSubProcessCreate(application: Application) {
        // 子进程不需要处理
        Log.d(TAG, "DramaAppHook onSubProcessCreate - no-op")
    }

    companion object {
        private const val TAG = "DramaAppHook"

        /**
         * lateinit means reading it before onCreate throws UninitializedPropertyAccessException;
         * Volatile makes the write in onCreate visible to other threads.
         */
        @Volatile
        private lateinit var sApplication: Application

        /**
         * Becomes true only after a full preload finishes without an exception.
         */
        @Volatile
        private var sContentPreloaded = false

        @JvmStatic
        fun getApplication(): Application {
            // Must not be called before onCreate, for the lateinit reason above.
            return sApplication
        }

        @JvmStatic
        fun ensureContentSDKPreload() {
            // This guard turns an early call into a logged no-op instead of an exception.
            if (!::sApplication.isInitialized) {
                Log.w(TAG, "ensureContentSDKPreload - application not ready")
                return
            }
            // Lock-free fast path once setup has succeeded.
            if (sContentPreloaded) return
            // The check repeats under the lock so two threads that both passed the fast path do
            // not run setup twice.
            synchronized(DramaAppHook::class.java) {
                if (!sContentPreloaded) {
                    preloadContentSDKs(sApplication)
                }
            }
        }

        /**
         * 初始化所有内容SDK（短剧、短故事、小视频）
         * 利用广告SDK初始化完成后的时机，初始化内容SDK，无感知加载
         */
        private fun preloadContentSDKs(application: Application) {
            try {
                // Both callers hold the lock, so a later caller sees the flag the first one set.
                if (sContentPreloaded) {
                    Log.d(TAG, "Content SDK already preloaded, skip")
                    return
                }

                Log.d(TAG, "========================================")
                Log.d(TAG, "广告SDK初始化成功，开始初始化内容SDK（短剧+短故事+小视频）")
                Log.d(TAG, "注意：短剧init+start，短故事只init，小视频init+start连续调用")
                Log.d(TAG, "利用用户看广告的时间进行初始化，无感知加载")
                Log.d(TAG, "初始化顺序: 广告SDK(已启动) -> 内容SDK")
                Log.d(TAG, "========================================")

                // 1. 初始化短剧SDK（这个需要手动init+start）
                Log.d(TAG, ">>> 1. 短剧SDK init（初始化）")
                DJXHolder.init(application)
                Log.d(TAG, "✅ 短剧SDK已初始化，准备启动...")

                // The start result is only logged; execution continues to NovHolder whether or not
                // start succeeds.
                DJXHolder.start { success, msg ->
                    if (success) {
                        Log.d(TAG, "✅ 短剧SDK启动成功")
                    } else {
                        Log.e(TAG, "❌ 短剧SDK启动失败: $msg")
                    }
                }

                // 2. 初始化短故事SDK（只init）
                Log.d(TAG, ">>> 2. 短故事SDK init（只初始化）")
                NovHolder.init(application)
                Log.d(TAG, "✅ 短故事SDK已初始化（等待用户打开时启动）")

                // 3. 初始化小视频SDK（init+start连续调用）
                Log.d(TAG, ">>> 3. 小视频SDK init + start（初始化并启动）")
                DPHolder.init(application)  // 这里会连续调用init + start
                Log.d(TAG, "✅ 小视频SDK已初始化并启动（参考官方demo连续调用模式）")

                Log.d(TAG, "========================================")
                Log.d(TAG, "✅ 所有内容SDK初始化完成")
                Log.d(TAG, "   - 广告SDK: 已初始化并启动 ✅")
                Log.d(TAG, "   - 短剧SDK: 已初始化并启动 ✅")
                Log.d(TAG, "   - 短故事SDK: 已初始化，未启动 ⏰")
                Log.d(TAG, "   - 小视频SDK: 已初始化并启动 ✅")
                Log.d(TAG, "========================================")

                // If any call above throws, the catch leaves this flag false, so the next
                // ensureContentSDKPreload call reruns the whole sequence from DJXHolder.init.
                sContentPreloaded = true
            } catch (e: Exception) {
                // Only Exception subclasses are caught here; Errors pass through to the caller.
                Log.e(TAG, "❌ 预加载SDK失败", e)
            }
        }
    }
}
