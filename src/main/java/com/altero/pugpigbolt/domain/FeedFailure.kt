/*
 * Describes why a catalog feed result failed, carrying the HTTP code and message when a response
 * arrived, and turns that into localized text for display. getMessage picks a string for each
 * failure type. Some types check connectivity or subscription state at the moment of the call, so
 * the same object can give different text later.
 */
package com.altero.pugpigbolt.domain

import android.text.TextUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

data class FeedFailure(
    val type: Type,
    val responseCode: Int? = null,
    val responseMessage: String? = null
) : FeedResult() {

    enum class Type {
        RESPONSE_FAILED, RESPONSE_UNSUCCESSFUL, NO_FEEDS, NO_AUTHORISED_FEEDS
    }

    fun getMessage(): String? {
        return when (type) {
            Type.RESPONSE_FAILED ->
                if (App.getDevice().isConnected)
                    StringUtils.getLocalisableString(R.string.timeline_loading_error_readytimeout)
                else
                    StringUtils.getLocalisableString(R.string.not_online_message)

            Type.RESPONSE_UNSUCCESSFUL ->
                StringUtils.getLocalisableString(
                    R.string.catalog_feed_loading_error_response,
                    responseCode,
                    responseMessage ?: ""
                )

            Type.NO_FEEDS ->
                StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines)

            Type.NO_AUTHORISED_FEEDS -> {
                val message = App.getAuth().subscriptionMessage()
                // A null or empty subscription message falls back to the default string.
                if (TextUtils.isEmpty(message)) StringUtils.getLocalisableString(R.string.timeline_loading_error_noauthorisedtimelines) else message
            }
        }
    }

    /**
     * Only the type appears, as in CatalogFeed's state log line.
     */
    override fun toString(): String {
        return "Failure($type)"
    }

}
