/*
 * Shows the voice pack screens as a full-screen overlay stacked over the current activity's
 * content view, with at most one overlay tracked at a time in the companion. show() hides any
 * earlier overlay, builds a new one and attaches it, then drops the static reference when that
 * activity is destroyed. The overlay is a ComposeView inside a translucent FrameLayout; its
 * Compose content runs a NavHost with list, detail and favorites routes. Some list actions leave
 * the overlay through navigateToTab, which closes it and switches the host MainTabActivity's
 * ViewPager and tab styling.
 */
package com.example.zuizhongban.voice

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.zuizhongban.activity.MainTabActivity

/**
 * 语音包功能悬浮窗组件
 * 使用ComposeView作为悬浮窗，支持在任意Activity中显示
 */
class VoicePackOverlay private constructor(
    private val activity: FragmentActivity,
    internal val useV2: Boolean = false
) {

    /**
     * Per-instance flag that makes showInternal and the instance hide idempotent, so each instance
     * adds its container once and removes it at most once.
     */
    private var isShowing = false
    /**
     * Holds the attached container so that hide can remove exactly that view from the content
     * root.
     */
    private var overlayView: View? = null

    companion object {
        /**
         * Only this reference is reached by the static show, hide and isShowing calls.
         */
        private var currentOverlay: VoicePackOverlay? = null

        /**
         * 显示语音包功能悬浮窗
         * @param activity 当前Activity
         * @param useV2 是否使用V2版本
         */
        fun show(activity: FragmentActivity, useV2: Boolean = false) {
            // The previous overlay is detached first; replacing the reference alone would leave
            // its container on screen with nothing able to remove it.
            currentOverlay?.hide()
            currentOverlay = VoicePackOverlay(activity, useV2)
            // Attaching happens only after the reference is stored, so a lookup through the
            // companion during or after attachment finds this instance.
            currentOverlay?.showInternal()
            // Let go with its activity, so the static reference does not outlive it.
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && currentOverlay?.activity === activity) currentOverlay = null
            })
        }

        /**
         * 隐藏悬浮窗
         */
        fun hide() {
            // Calling this when nothing is showing does nothing, because both the null check and
            // the instance guard stop it.
            currentOverlay?.hide()
            currentOverlay = null
        }

        /**
         * 是否正在显示
         */
        fun isShowing(): Boolean {
            // Reads false when no overlay was created, or when the current one was hidden from its
            // own back button.
            return currentOverlay?.isShowing == true
        }
    }

    private fun showInternal() {
        // show always builds a fresh instance, so this guard only matters if showInternal is
        // called again on the same object.
        if (isShowing) return

        // 创建ComposeView
        val composeView = ComposeView(activity).apply {
            setContent {
                VoicePackTheme {
                    // The back button closes through CloseOverlayAction, which also clears
                    // currentOverlay.
                    OverlaySurface(this@VoicePackOverlay).Content()
                }
            }
        }

        // 创建FrameLayout容器
        val container = FrameLayout(activity).apply {
            // MATCH_PARENT on both axes makes the dimmed container cover the whole content area
            // and catch touches meant for the views beneath it.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(composeView)
            // 添加半透明背景
            setBackgroundColor(android.graphics.Color.parseColor("#80000000"))
        }

        // 添加到Activity的根视图
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        // Added as the last child of android.R.id.content, so it draws above the activity's own
        // views.
        rootView.addView(container)
        overlayView = container
        isShowing = true
    }

    private fun hide() {
        // Guards against a second removal once the overlay has been hidden.
        if (!isShowing) return

        overlayView?.let {
            // The content root is looked up again rather than cached; it is the same parent that
            // showInternal added the view to.
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            rootView.removeView(it)
        }
        overlayView = null
        isShowing = false
    }

    @Composable
    internal fun VoicePackOverlayContent(onClose: () -> Unit) {
        // The nav back stack belongs to this composition and is lost when the ComposeView is
        // removed, so each show starts on the list route again.
        val navController = rememberNavController()

        NavHost(
            navController = navController,
            startDestination = "voice_pack_list"
        ) {
            composable("voice_pack_list") {
                val context = LocalContext.current
                // remember keeps one repository for as long as the list destination stays in
                // composition, instead of building one on every recomposition.
                val repository = remember { VoicePackRepository(context) }
                // viewModel() is scoped to the list route's back stack entry, so the same
                // VoicePackViewModel survives trips to detail or favorites and back; the factory
                // runs only when no instance exists yet.
                val viewModel: VoicePackViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T {
                            return VoicePackViewModel(repository) as T
                        }
                    }
                )

                if (useV2) {
                    VoicePackListScreen(
                        onNavigateToDetail = { packName ->
                            navController.navigate("voice_detail/$packName")
                        },
                        viewModel = viewModel,
                        showBackButton = true,
                        onBackClick = onClose,
                        onNavigateToFavorites = {
                            navController.navigate("favorites")
                        },
                        onNavigateToBatchDownload = { navigateToTab(2) },
                        onNavigateToLocalVoice = { navigateToTab(3) },
                        onNavigateToSettings = { navigateToTab(4) }
                    )
                } else {
                    VoicePackListScreen(
                        onNavigateToDetail = { packName ->
                            navController.navigate("voice_detail/$packName")
                        },
                        viewModel = viewModel,
                        showBackButton = true,
                        onBackClick = onClose,
                        onNavigateToFavorites = {
                            navController.navigate("favorites")
                        },
                        onNavigateToBatchDownload = { navigateToTab(2) },
                        onNavigateToLocalVoice = { navigateToTab(3) },
                        onNavigateToSettings = { navigateToTab(4) }
                    )
                }
            }

            // The pack name is read back from the route path; if the argument is missing, an empty
            // string is passed on.
            composable("voice_detail/{packName}") { backStackEntry ->
                VoicePackDetailScreen(
                    packName = backStackEntry.arguments?.getString("packName") ?: "",
                    onBackClick = { navController.popBackStack() },
                    onPlaySound = { },
                    showTopBar = true
                )
            }

            // Favorites and detail both return with popBackStack, which lands back on the list
            // entry and its kept ViewModel.
            composable("favorites") {
                FavoritesScreen(
                    onBackClick = { navController.popBackStack() },
                    onPlaySound = { },
                    showTopBar = true
                )
            }
        }
    }

    /**
     * 导航到指定标签页
     */
    private fun navigateToTab(tabIndex: Int) {
        // Any other activity type skips everything here, so the overlay stays open and no tab
        // changes.
        if (activity is com.example.zuizhongban.activity.MainTabActivity) {
            // The companion hide is called, not the instance one, so currentOverlay is also
            // cleared and isShowing reads false afterwards.
            VoicePackOverlay.hide() // the overlay closes so that the page switched to shows
            try {
                // 切换到目标标签页
                val viewPager = activity.findViewById<androidx.viewpager.widget.ViewPager>(com.example.zuizhongban.R.id.vp_main)
                // The pager switch comes first, so the page changes even if the restyling below
                // fails.
                viewPager?.currentItem = tabIndex

                // These callbacks already run on the main thread, so runOnUiThread runs the block
                // at once and any exception from the reflection lands in the catch below.
                activity.runOnUiThread {
                    // 使用反射调用私有方法setAll
                    val setAllMethod = MainTabActivity::class.java.getDeclaredMethod("setAll")
                    setAllMethod.isAccessible = true
                    setAllMethod.invoke(activity)

                    // 将目标标签设为选中样式
                    when (tabIndex) {
                        // Only indices 0, 1 and 2 have a branch; indices 3 and 4 from the list
                        // screen get setAll and the pager switch but no selected style.
                        0 -> {
                            val iv = activity.findViewById<android.widget.ImageView>(com.example.zuizhongban.R.id.iv1)
                            val tv = activity.findViewById<android.widget.TextView>(com.example.zuizhongban.R.id.tv1)
                            val ll = activity.findViewById<android.widget.LinearLayout>(com.example.zuizhongban.R.id.ll_1)
                            iv?.isSelected = true
                            tv?.setTextColor(activity.resources.getColor(com.example.zuizhongban.R.color.tv_select))
                            ll?.setBackgroundResource(com.example.zuizhongban.R.drawable.nav_item_selected_bg)
                        }
                        1 -> {
                            val iv = activity.findViewById<android.widget.ImageView>(com.example.zuizhongban.R.id.iv21)
                            val tv = activity.findViewById<android.widget.TextView>(com.example.zuizhongban.R.id.tv21)
                            val ll = activity.findViewById<android.widget.LinearLayout>(com.example.zuizhongban.R.id.ll_21)
                            iv?.isSelected = true
                            tv?.setTextColor(activity.resources.getColor(com.example.zuizhongban.R.color.tv_select))
                            ll?.setBackgroundResource(com.example.zuizhongban.R.drawable.nav_item_selected_bg)
                        }
                        2 -> {
                            val iv = activity.findViewById<android.widget.ImageView>(com.example.zuizhongban.R.id.iv3)
                            val tv = activity.findViewById<android.widget.TextView>(com.example.zuizhongban.R.id.tv3)
                            val ll = activity.findViewById<android.widget.LinearLayout>(com.example.zuizhongban.R.id.ll_3)
                            iv?.isSelected = true
                            tv?.setTextColor(activity.resources.getColor(com.example.zuizhongban.R.color.tv_select))
                            ll?.setBackgroundResource(com.example.zuizhongban.R.drawable.nav_item_selected_bg)
                        }
                    }
                }
            } catch (e: Exception) {
                // Only the message is logged, not the stack trace; the fallback then sets the
                // pager item again, which has no further effect if the earlier assignment already
                // succeeded.
                android.util.Log.e("VoicePackOverlay", "导航到标签页失败: ${e.message}")
                // 降级方案：直接切换 ViewPager
                val viewPager = activity.findViewById<androidx.viewpager.widget.ViewPager>(com.example.zuizhongban.R.id.vp_main)
                viewPager?.currentItem = tabIndex
            }
        }
    }
}
