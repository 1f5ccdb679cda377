package com.alrarel.app.ui

/**
 * Runs the like callback if present; a null callback makes this a no-op.
 */
internal fun PremiumCardLike(onLike: (() -> Unit)?) { onLike?.invoke() }
