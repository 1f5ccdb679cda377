package com.alrarel.app.ui.screens

import com.alrarel.app.data.ChatMessage

/** ورودی لیست مجازی چت: پیام، جداکنندهٔ روز، یا ردیف «بارگذاری بیشتر». */
internal sealed class ChatRow(val key: Any) {
    /**
     * The key is built from the day number, not the label, and prefixed to keep it apart from
     * message keys.
     */
    class Day(val label: String, day: Long) : ChatRow("day-$day")
    class Msg(val msg: ChatMessage) : ChatRow(msg.id)
    object LoadMore : ChatRow("load-more")
}
