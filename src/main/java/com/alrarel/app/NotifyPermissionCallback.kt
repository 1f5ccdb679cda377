/*
 * Receives the notification permission result and ignores it, whether granted or not.
 */
package com.alrarel.app

internal object NotifyPermissionCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {}
}
