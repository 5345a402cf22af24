package com.ralvaro.smartersvip.utils

object AppConst {
    const val LOGIN_SHARED_PREFERENCE = "loginPrefs"
    const val LOGIN_PREF_APP_TYPE = "app_type"
    const val TYPE_M3U = "m3u"
    var shouldAnimateFragmentOnResume = true

    // Stream IDs of the live channels marked as favourites.
    val liveFavouritesList = ArrayList<String>()

    // Stream IDs whose favourite mark changed and whose category rows still need a refresh.
    val moviesStreamIDsToNotify = LinkedHashSet<String>()
    val seriesStreamIDsToNotify = LinkedHashSet<String>()
}
