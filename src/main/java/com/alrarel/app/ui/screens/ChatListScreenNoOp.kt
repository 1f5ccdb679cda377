package com.alrarel.app.ui.screens

/** لمبدای بی‌اثر و بدون آرگومان */
internal object ChatListScreenNoOp : () -> Unit {
    /**
     * One shared instance serves every caller needing an empty callback.
     */
    override fun invoke() {}
}
