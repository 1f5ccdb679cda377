/*
 * Destinations an inbox entry can open: None for no target, the id-carrying cases for one record,
 * and the other objects for fixed screens.
 */
package com.alrarel.app.ui.screens

sealed class InboxGo {
    data object None : InboxGo()
    data class Ticket(val id: Long) : InboxGo()
    data object Notice : InboxGo()
    data class Chat(val id: Long) : InboxGo()
    data class Card(val id: Long) : InboxGo()
    data class Profile(val id: Long) : InboxGo()
    data object Wallet : InboxGo()
    data object Verification : InboxGo()
    data object Support : InboxGo()
    data object Terms : InboxGo()
}
