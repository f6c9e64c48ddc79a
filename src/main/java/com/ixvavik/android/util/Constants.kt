/*
 * Holds the app's shared string keys, event names, request codes and notification ids as
 * compile-time constants. They live in the companion object, so callers read them as
 * Constants.NAME without creating an instance.
 */
package com.ixvavik.android.util

open class Constants {
    companion object {
        const val playerTimeFormat = "mm:ss"

        const val APP_BROADCAST_NAME = "com.ixvavik.android.BROADCAST"
        const val BROADCAST = "broadcast"

        /**
         * 204 is distinct from the Google codes 201 and 202 below, so all three sign-in request
         * codes differ.
         */
        const val SIGNREQUESTCODE = 204

        //GoogleSign in request codes
        const val GOOGLE_SIGNUP = 201
        const val GOOGLE_SIGNIN = 202

        /*            LEGAL PAGES            */
        const val LEGALTYPE = "LEGALTYPE"

        /* LEGAL TYPES */
        const val PRIVACY = "Privacy"
        /**
         * These values are case-sensitive, so a comparison must match "Privacy" and "Terms"
         * exactly.
         */
        const val TERMS = "Terms"

        /**
         * Each of these key strings equals its constant's name.
         */
        const val LASTSTATION = "LASTSTATION"
        const val LASTEPISODE = "LASTEPISODE"

/*
===============================================================================
 Appsflyer events
===============================================================================
 */
        const val STATIONS_PAGE = "station_view"
        const val PODCASTS_PAGE = "podcast_view"
        /**
         * The value here is "podcast_id", not a name ending in "_view" like the two page events
         * above.
         */
        const val PODCAST_DETAILS_PAGE = "podcast_id"
        const val RADIO_STATION = "radio_station"
        const val PODCAST = "podcast"
        const val MEDIA_PLAY = "media_play"
        const val MEDIA_MINUTES = "minutes_consumed"
        const val MEDIA_DURATION = "media_duration"
        const val ADD_STATION_TO_FAVOURITES = "add_station_to_favourites"

/*
===============================================================================
 Deeplinks
===============================================================================
 */
        const val DEEPLINK_EXTRA_VALUE_KEY = "deep_link_sub1"
        /**
         * These two values are camelCase, unlike the snake_case value of DEEPLINK_EXTRA_VALUE_KEY.
         */
        const val DEEPLINK_VALUE = "deepLinkValue"
        const val DEEPLINK_EXTRA_VALUE = "deepExtraValue"

        //notification constants
        const val radioStationId = "radioStationId"
        /**
         * The value ends in "ID" in capitals, which differs from the constant's name, so code
         * should use the constant instead of a typed literal.
         */
        const val podcastId = "podcastID"

        /**
         * On Android, posting again with the same notification id updates the existing
         * notification instead of adding another.
         */
        const val PLAYBACK_NOTIFICATION_ID = 707
        const val PLAYBACK_CHANNEL_ID = "player_notification"

        const val playerType = "playerType"

    }
}
