/*
 * Looks only at enabled providers and compares their cached fixes by elapsedRealtimeNanos, a time
 * since boot, so a wall-clock change cannot reorder them.
 */
package com.alrarel.app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.alrarel.app.ui.hasLocationPermission

/**
 * The freshest of the providers' last known fixes, or null without a location permission (or
 * with no fix at all). No new fix is requested here.
 */
@SuppressLint("MissingPermission")
internal fun lastLocation(context: Context): Location? {
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return manager.getProviders(true)
        .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.elapsedRealtimeNanos }
}
