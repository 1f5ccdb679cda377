package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.text.take

private class CodeDigitsInput(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Keeps digits only, capped at 8: "12-34 56" gives "123456", and "1234567890" gives
        // "12345678".
        setCode(
            code,
            p1.filter { it.isDigit() }.take(8)
        )
    }
}
