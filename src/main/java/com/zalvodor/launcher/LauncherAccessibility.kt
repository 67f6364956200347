/*
 * Exposes the bound accessibility service through a volatile static reference that is set on
 * connect and rebind and cleared on unbind, destroy or a failed lock, so callers reaching lock
 * must null-check it first.
 */
package com.zalvodor.launcher

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Build
import android.view.accessibility.AccessibilityEvent

class LauncherAccessibility : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit
    override fun onInterrupt() = Unit
    override fun onServiceConnected() { super.onServiceConnected(); instance = this }
    override fun onUnbind(intent: Intent?): Boolean { if (instance === this) instance = null; return true }
    override fun onRebind(intent: Intent?) { super.onRebind(intent); instance = this }
    override fun onDestroy() { instance = null; super.onDestroy() }

    /**
     * Below API 28 this returns false without trying the lock action.
     */
    fun lock() = try { Build.VERSION.SDK_INT >= 28 && performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN) }
    catch (_: RuntimeException) { if (instance === this) instance = null; false }

    companion object {
        @Volatile
        var instance: LauncherAccessibility? = null
            private set
    }
}
