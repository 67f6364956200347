package com.zalvodor.launcher

import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    /**
     * A counter, not a flag: each Home intent gives a new value, so repeated presses still
     * register as changes.
     */
    private var homeRequest by mutableIntStateOf(0)
    /**
     * Registered at construction, as required before the activity starts; the result is ignored.
     */
    private val homeRole =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // ホームのインテントを受けたら homeRequest を進める
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasCategory(Intent.CATEGORY_HOME)) homeRequest++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // システムUIの表示フラグをすべて解除する
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        setContent {
            LauncherRoot(
                // デフォルトホーム設定（Android 10+ はシステムの切替ダイアログ）
                onSetHome = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val rm = getSystemService(RoleManager::class.java)
                        // If the role is unavailable or already held, nothing is launched.
                        if (rm.isRoleAvailable(RoleManager.ROLE_HOME) &&
                            !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                            homeRole.launch(rm.createRequestRoleIntent(RoleManager.ROLE_HOME))
                        }
                    } else {
                        // Before Android 10 there is no home role, so open the home settings
                        // screen.
                        startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
                    }
                },
                // アクセシビリティ設定を開く
                onOpenAccessibility = {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                },
                homeRequest = homeRequest,
            )
        }
    }
}
