package com.alrarel.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

// Wraps a location request flow; ensure() starts it and reports whether it succeeded.
class LocationGate(private val start: ((Boolean) -> Unit) -> Unit) {
    /**
     * The callback goes straight to start; ensure adds no check of its own.
     */
    fun ensure(onResult: (Boolean) -> Unit) = start(onResult)
}

/** True اگر اجازهٔ موقعیت، حداقل درشت (COARSE) داده شده باشد. */
fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** آیا سرویس مکان‌یابی روی دستگاه فعال است؟ */
fun isLocationServiceOn(context: Context): Boolean {
    val manager = context.getSystemService(LocationManager::class.java) ?: return false
    return LocationManagerCompat.isLocationEnabled(manager)
}

/**
 * یک «گیت مکان» که:
 *  ۱) اجازهٔ دسترسی به مکان را از کاربر می‌گیرد؛
 *  ۲) اگر GPS خاموش است، با گفت‌و‌گوی استاندارد Google روشن‌کردنش را درخواست می‌کند.
 *
 * callback فراخوان فقط زمانی `true` می‌گیرد که هر دو مرحله موفق شده باشند.
 */
@Composable
fun rememberLocationGate(): LocationGate {
    val context = LocalContext.current
    // A one-slot array remembered across recompositions holds the pending callback, so the gate
    // lambda and both launchers share it. Calling the gate again before a result arrives replaces
    // the earlier callback, and that earlier callback never fires.
    val callbackRef = remember { arrayOfNulls<(Boolean) -> Unit>(1) }

    fun finish(value: Boolean) {
        // Clearing the slot before invoking makes each request report at most once. Any later
        // `finish` call with an empty slot is ignored.
        val cb = callbackRef[0] ?: return
        callbackRef[0] = null
        cb(value)
    }

    // مرحلهٔ ۲: نتیجهٔ گفت‌و‌گوی روشن‌کردن خدمات مکان.
    val resolutionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val on = result.resultCode == Activity.RESULT_OK || isLocationServiceOn(context)
        if (!on) {
            Toast.makeText(context, "موقعیت مکانی گوشی خاموش است", Toast.LENGTH_SHORT).show()
        }
        finish(on)
    }

    // مرحلهٔ ۱: درخواست اجازه. پس از اطمینان از اجازه، خدمات مکان را هم بررسی/روشن می‌کند.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val anyGranted = grants.values.any { it }
        if (anyGranted) {
            checkLocationService(context, ::finish, resolutionLauncher)
        } else {
            Toast.makeText(context, "برای استفاده از موقعیت، اجازه دسترسی به مکان لازم است", Toast.LENGTH_LONG).show()
            finish(false)
        }
    }

    // This is remembered without keys, so the gate keeps the context and launchers from the first
    // composition.
    return remember {
        LocationGate { onResult ->
            callbackRef[0] = onResult
            if (hasLocationPermission(context)) {
                checkLocationService(context, ::finish, resolutionLauncher)
            } else {
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
    }
}

/** اگر روشن بود ادامه می‌دهد؛ وگرنه از کاربر می‌خواهد GPS را روشن کند (با گفت‌و‌گوی Google). */
@SuppressLint("MissingPermission")
private fun checkLocationService(
    context: Context,
    finish: (Boolean) -> Unit,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    if (isLocationServiceOn(context)) {
        finish(true)
        return
    }
    // This request only describes what the settings check must support. No updates are ever
    // requested with it.
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build()
    val settingsRequest = LocationSettingsRequest.Builder()
        .addLocationRequest(request)
        .setAlwaysShow(true)
        .build()
    // `runCatching` only covers exceptions thrown while building or submitting the check.
    // Asynchronous failures go through the failure listener.
    runCatching {
        LocationServices.getSettingsClient(context)
            .checkLocationSettings(settingsRequest)
            .addOnSuccessListener { finish(true) }
            .addOnFailureListener { error ->
                if (error is ResolvableApiException) {
                    runCatching {
                        launcher.launch(IntentSenderRequest.Builder(error.resolution).build())
                    }.onFailure { openSettingsFallback(context, finish) }
                } else {
                    openSettingsFallback(context, finish)
                }
            }
    }.onFailure { openSettingsFallback(context, finish) }
}

/** اگر گفت‌و‌گوی درون‌برنامه‌ای در دسترس نبود، تنظیمات مکان سیستم را باز می‌کند و `false` برمی‌گرداند. */
private fun openSettingsFallback(context: Context, finish: (Boolean) -> Unit) {
    Toast.makeText(context, "لطفاً موقعیت مکانی (GPS) گوشی را روشن کنید", Toast.LENGTH_LONG).show()
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    // The fallback always reports false, even if the user turns location on in Settings. The
    // caller has to invoke the gate again.
    finish(false)
}

/**
 * موقعیت فعلی را از fused می‌گیرد؛ اگر خالی بود یا خطا داد، آخرین موقعیت شناخته‌شده
 * (یا `null`) را به callback می‌فرستد. بدون اجازه، `null` تحویل داده می‌شود.
 */
@SuppressLint("MissingPermission")
fun fetchCurrentLocation(context: Context, onResult: (Location?) -> Unit) {
    if (!hasLocationPermission(context)) {
        onResult(null)
        return
    }
    runCatching {
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
            .addOnSuccessListener { location -> onResult(location ?: lastKnownLocation(context)) }
            .addOnFailureListener { onResult(lastKnownLocation(context)) }
    }.onFailure { onResult(lastKnownLocation(context)) }
}

@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return runCatching {
        // The first non-null fix in the order GPS, network, passive wins, whatever its age or
        // accuracy.
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
    }.getOrNull()
}

/**
 * موقعیت دقیق: از GPS/شبکه و fused به‌روزرسانی می‌گیرد و دقیق‌ترین موقعیت را نگه می‌دارد تا
 * به دقت هدف برسد یا زمان انتظار تمام شود. تابع برگشتی درخواست‌ها را لغو می‌کند.
 */
@SuppressLint("MissingPermission")
fun fetchPreciseLocation(
    context: Context,
    maxWaitMs: Long = 12_000L,
    targetAccuracyM: Float = 15f,
    onUpdate: ((Location) -> Unit)? = null,
    onResult: (Location?) -> Unit,
): () -> Unit {
    if (!hasLocationPermission(context)) {
        onResult(null)
        return {}
    }

    val handler = Handler(Looper.getMainLooper())
    val manager = context.getSystemService(LocationManager::class.java)
    val fusedClient = runCatching {
        LocationServices.getFusedLocationProviderClient(context)
    }.getOrNull()

    // Updates arrive on the main looper, either posted to `handler` or through the fused callback
    // registered there, so `offer` and `finish` run on that looper.
    var finished = false
    var best: Location? = null

    val providerListeners = mutableListOf<LocationListener>()
    var fusedCallback: LocationCallback? = null

    fun stop() {
        providerListeners.forEach { l -> runCatching { manager?.removeUpdates(l) } }
        providerListeners.clear()
        fusedCallback?.let { cb -> runCatching { fusedClient?.removeLocationUpdates(cb) } }
        fusedCallback = null
        // Passing null drops every pending message, including the timeout and any `offer` posts
        // not yet run.
        handler.removeCallbacksAndMessages(null)
    }

    fun finish() {
        if (finished) return
        finished = true
        stop()
        // With no accepted candidate, this falls back to the last known GPS fix, then network,
        // with no age limit. Passive is not consulted, and the result may be null.
        val chosen = best
            ?: runCatching {
                manager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: manager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }.getOrNull()
        onResult(chosen)
    }

    // This uses the monotonic elapsed-realtime clock, so wall-clock changes don't affect age. For
    // example, a fix taken 45 s ago gives 45_000 and is rejected in offer() below.
    fun Location.ageMs(): Long =
        (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1_000_000L

    fun offer(location: Location?) {
        if (location == null || finished) return
        if (location.ageMs() > 30_000L) return
        val prev = best
        // موقعیت بدون دقت، با مقدار ثابت 9999 متر مقایسه می‌شود.
        val acc = if (location.hasAccuracy()) location.accuracy else 9999f
        val prevAcc = prev?.takeIf { it.hasAccuracy() }?.accuracy ?: 9999f
        // Equal accuracy keeps the earlier fix. For example, with `best` at 25 m, a new 25 m fix
        // is dropped, while a 12 m fix replaces it.
        if (prev != null && acc >= prevAcc) return
        best = location
        onUpdate?.invoke(location)
        // With the default 15 m target, that 12 m fix ends the search at once and removes all
        // listeners.
        if (acc <= targetAccuracyM) finish()
    }

    // آخرین موقعیت GPS اگر تازه باشد (حداکثر ۳۰ ثانیه) به‌عنوان اولین نامزد پیشنهاد می‌شود.
    runCatching {
        manager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { loc ->
            if (loc.ageMs() <= 30_000L) offer(loc)
        }
    }
    // If the cached fix already met the target, `finish` has run, so no listeners are registered
    // and the returned cancel does nothing.
    if (finished) return {}

    if (manager != null) {
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            val enabled = runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
            if (!enabled) return@forEach
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    handler.post { offer(location) }
                }
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit
            }
            val added = runCatching {
                manager.requestLocationUpdates(
                    provider, 500L, 0f, listener, Looper.getMainLooper(),
                )
            }.isSuccess
            if (added) providerListeners += listener
        }
    }

    if (fusedClient != null) {
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.locations.forEach { loc -> offer(loc) }
            }
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(500L)
            .setWaitForAccurateLocation(true)
            .build()
        val requested = runCatching {
            fusedClient.requestLocationUpdates(request, cb, Looper.getMainLooper())
        }.isSuccess
        if (requested) fusedCallback = cb
    }

    // The timeout calls `finish`, which delivers `best` or the last-known fallback.
    handler.postDelayed(::finish, maxWaitMs)

    // Cancelling stops everything without ever calling `onResult`. This differs from
    // `fetchQuickLocation`, whose cancel still delivers a cached fix.
    return {
        if (!finished) {
            finished = true
            stop()
        }
    }
}

/**
 * موقعیت سریع: اولین موقعیتی که از کش، fused یا providerها برسد تحویل داده می‌شود.
 */
@SuppressLint("MissingPermission")
fun fetchQuickLocation(
    context: Context,
    maxWaitMs: Long = 8_000L,
    maxCachedAgeMs: Long = 30 * 60_000L,
    onResult: (Location?) -> Unit,
): () -> Unit {
    if (!hasLocationPermission(context)) {
        onResult(null)
        return {}
    }

    val handler = Handler(Looper.getMainLooper())
    val manager = context.getSystemService(LocationManager::class.java)
    val fusedClient = runCatching {
        LocationServices.getFusedLocationProviderClient(context)
    }.getOrNull()

    var finished = false
    val listeners = mutableListOf<LocationListener>()
    var fusedCallback: LocationCallback? = null

    fun stop() {
        listeners.forEach { l -> runCatching { manager?.removeUpdates(l) } }
        listeners.clear()
        fusedCallback?.let { cb -> runCatching { fusedClient?.removeLocationUpdates(cb) } }
        fusedCallback = null
        handler.removeCallbacksAndMessages(null)
    }

    fun deliver(location: Location?) {
        // The `finished` flag makes delivery one-shot. Late task listeners and posts are ignored,
        // since `stop` cannot remove listeners attached to Tasks.
        if (finished) return
        finished = true
        stop()
        onResult(location)
    }

    fun Location.ageMs(): Long =
        (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1_000_000L

    fun listener(): LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handler.post { deliver(location) }
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    // تازه‌ترین موقعیت ذخیره‌شدهٔ providerها که از maxAgeMs قدیمی‌تر نباشد.
    fun freshestCached(maxAgeMs: Long): Location? = runCatching {
        listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { provider ->
            runCatching { manager?.getLastKnownLocation(provider) }.getOrNull()
        }
            .filter { loc -> loc.ageMs() <= maxAgeMs }
            .maxByOrNull { loc -> loc.elapsedRealtimeNanos }
    }.getOrNull()

    // A cached fix within `maxCachedAgeMs` (30 minutes by default) is delivered synchronously,
    // before any request is made.
    freshestCached(maxCachedAgeMs)?.let { cached ->
        deliver(cached)
        return {}
    }

    // آخرین موقعیت fused فقط اگر به‌اندازهٔ کافی تازه باشد تحویل داده می‌شود.
    runCatching {
        fusedClient?.lastLocation?.addOnSuccessListener { location ->
            if (location != null && location.ageMs() <= maxCachedAgeMs) {
                handler.post { deliver(location) }
            }
        }
    }

    // موقعیت فعلی با دقت متعادل و سپس با دقت بالا درخواست می‌شود؛ اولین پاسخ تحویل داده می‌شود.
    fun tryFusedNow(priority: Int) {
        runCatching {
            fusedClient?.getCurrentLocation(priority, CancellationTokenSource().token)
                ?.addOnSuccessListener { loc -> if (loc != null) handler.post { deliver(loc) } }
        }
    }

    // Both priorities run concurrently and neither is cancelled. Whichever answers first is
    // delivered.
    tryFusedNow(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
    tryFusedNow(Priority.PRIORITY_HIGH_ACCURACY)

    // به هر provider فعال و یک provider انتخاب‌شده با Criteria (دقت درشت، مصرف کم) گوش می‌دهیم.
    if (manager != null) {
        listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).forEach { provider ->
            val enabled = runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
            if (!enabled) return@forEach
            val l = listener()
            val added = runCatching {
                manager.requestLocationUpdates(provider, 0L, 0f, l, Looper.getMainLooper())
            }.isSuccess
            if (added) listeners += l
        }
        // The provider chosen by the criteria may duplicate one already registered above. The
        // listener is added to the list only if registration did not throw.
        runCatching {
            val criteria = Criteria().apply {
                accuracy = Criteria.ACCURACY_COARSE
                powerRequirement = Criteria.POWER_LOW
            }
            val l = listener()
            manager.requestLocationUpdates(0L, 0f, criteria, l, Looper.getMainLooper())
            listeners += l
        }
    }

    if (fusedClient != null) {
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { loc -> handler.post { deliver(loc) } }
            }
        }
        // Only the first priority that registers successfully is used. High accuracy is tried only
        // if the balanced request throws.
        for (priority in listOf(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            Priority.PRIORITY_HIGH_ACCURACY,
        )) {
            val request = LocationRequest.Builder(priority, 500L)
                .setMinUpdateIntervalMillis(0L)
                .setWaitForAccurateLocation(false)
                .build()
            val requested = runCatching {
                fusedClient.requestLocationUpdates(request, cb, Looper.getMainLooper())
            }.isSuccess
            if (requested) {
                fusedCallback = cb
                break
            }
        }
    }

    // پایان زمان انتظار: تازه‌ترین موقعیت ذخیره‌شده بدون محدودیت سن، یا null.
    handler.postDelayed({
        // On timeout, the freshest cached fix of any age is delivered, or null if there is none.
        deliver(freshestCached(Long.MAX_VALUE))
    }, maxWaitMs)

    return {
        if (!finished) {
            // The cache is read before `stop`. Unlike the precise variant, cancelling here still
            // calls `onResult`.
            val cached = freshestCached(Long.MAX_VALUE)
            finished = true
            stop()
            onResult(cached)
        }
    }
}
