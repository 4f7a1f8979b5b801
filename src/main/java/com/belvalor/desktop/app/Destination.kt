/*
 * Every page the main shell can show, as one sealed type so that a when over it is exhaustive;
 * pages that need an argument are data classes and compare by that argument, the rest are single
 * objects.
 */
package com.belvalor.desktop.app

import com.belvalor.desktop.ui.settings.AccountSection

/** The pages of the main shell. */
sealed class Destination {
    data object Start : Destination()
    data object Home : Destination()
    data object Hashtags : Destination()
    /**
     * Two Hashtag pages with the same tag are equal.
     */
    data class Hashtag(val tag: String) : Destination()
    data object Explore : Destination()
    data object Store : Destination()
    data object Leaderboard : Destination()
    /** [tab] is "daily" or "level". */
    data class Rewards(val tab: String) : Destination()
    data object Moderation : Destination()
    data object Messenger : Destination()
    data object Streams : Destination()
    data object Servers : Destination()
    data object Studio : Destination()
    data object Catalog : Destination()
    data object LiveViewer : Destination()
    /**
     * The page of the user with this id.
     */
    data class Profile(val userId: String) : Destination()
    /**
     * With no section given, Settings opens on AccountSection.Account.
     */
    data class Settings(val section: AccountSection = AccountSection.Account) : Destination()
}
