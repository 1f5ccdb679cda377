package com.alrarel.app.ui.screens

/** The pages of the account tab; Dashboard is its home. */
enum class AccountRoute {
    Dashboard, Account, EditProfile, MyCards, Wallet, Verification, Support, Referral, Feedback,
    Followers, Following, FollowingFeed, LikedFeed, Appearance, About, SiteTerms,
}
