@file:JvmName("AlrarelAppKt")

package com.alrarel.app

import android.app.Application
import android.content.Context

/** دسترسی کوتاه به AlrarelApp از Application. */
val Application.alrarel: AlrarelApp get() = this as AlrarelApp

/** دسترسی کوتاه به AlrarelApp از هر Context (از طریق applicationContext). */
val Context.alrarelApp: AlrarelApp get() = applicationContext as AlrarelApp
