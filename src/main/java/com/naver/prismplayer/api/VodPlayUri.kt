/*
 * Resolves the Play API endpoint for a stage, API version and region. Three lazily built maps hold
 * one MediaUri per stage, each made from a NativeSupport key with no HMAC key attached. Version 3
 * ignores the region; any other version uses a v2 map, the Japan one when RegionHelper says so.
 */
package com.naver.prismplayer.api

import com.naver.prismplayer.PlayApiConfig.ApiStage
import com.naver.prismplayer.nativesupport.NativeSupport
import com.naver.prismplayer.utils.MediaUri
import com.naver.prismplayer.utils.RegionHelper
import com.naver.prismplayer.utils.TextUtils

object VodPlayUri {

    /**
     * Play API v2 URIs by stage.
     */
    private val playApi2Map by lazy {
        mapOf(
                ApiStage.DEVELOPMENT to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 50)), null),
                ApiStage.CANDIDATE to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 51)), null),
                ApiStage.RELEASE to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 52)), null))
    }

    /**
     * Play API v2 URIs by stage for the Japan region.
     */
    private val japanPlayApi2Map by lazy {
        mapOf(
                ApiStage.DEVELOPMENT to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 53)), null),
                ApiStage.CANDIDATE to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 54)), null),
                ApiStage.RELEASE to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 55)), null))
    }

    /**
     * Play API v3 URIs by stage.
     */
    private val playApi3Map by lazy {
        mapOf(
                ApiStage.DEVELOPMENT to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 56)), null),
                ApiStage.CANDIDATE to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 57)), null),
                ApiStage.RELEASE to MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 58)), null))
    }

    /**
     * Returns the v2 URI string for the stage under the default region, or null when no entry
     * exists.
     */
    fun hmacOf(apiStage: ApiStage): String? {
        return uriOf(apiStage, 2)?.url
    }

    fun uriOf(
            apiStage: ApiStage,
            version: Int,
            region: String? = RegionHelper.defaultRegion()
    ): MediaUri? {
        // A version of 1 or 4, for example, falls through to the v2 maps.
        if (version == 3) {
            return playApi3Map[apiStage]
        }
        // A stage missing from the map yields null rather than throwing.
        return if (RegionHelper.isJapanRegion(region)) japanPlayApi2Map[apiStage] else playApi2Map[apiStage]
    }
}
