/*
 * Shows the voice-pack feature inside a fragment. Its view is a ComposeView, padded down by the
 * status-bar height, whose content is a themed full-size surface holding a NavHost. The host
 * starts on the list destination. Picking a pack navigates to the detail route with the pack name
 * as a path argument, and the detail page's back action pops that entry off the same controller.
 */
package com.example.zuizhongban.voice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gyf.barlibrary.ImmersionBar

/**
 * 语音包管理主Fragment。
 * 托管Compose导航入口，管理语音包列表与详情页的页面切换。
 */
class VoicePackFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // 预留状态栏高度，确保顶部UI不被遮挡
            val statusBarHeight = ImmersionBar.getStatusBarHeight(requireActivity())
            setPadding(0, statusBarHeight, 0, 0)

            setContent {
                VoicePackTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        VoicePackFragmentContent()
                    }
                }
            }
        }
    }

    @Composable
    fun VoicePackFragmentContent() {
        // Remembered so that the controller and its back stack survive recomposition; both
        // destinations get it to navigate.
        val navController = rememberNavController()

        NavHost(
            navController = navController,
            startDestination = "voice_pack_list"
        ) {
            composable("voice_pack_list") {
                VoicePackListRoute(this, it, navController)
            }
            // The {packName} segment becomes the argument that the detail route reads from the
            // entry, and the list fills it in when a pack is picked.
            composable("voice_pack_detail/{packName}") { backStackEntry ->
                VoiceDetailRoute(this, backStackEntry, navController)
            }
        }
    }
}
