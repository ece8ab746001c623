/*
 * Maps an API stage to the live playback endpoint, lazily building and caching one MediaUri per
 * stage from a NativeSupport key.
 */
package com.naver.prismplayer.api

import com.naver.prismplayer.PlayApiConfig.ApiStage
import com.naver.prismplayer.nativesupport.NativeSupport
import com.naver.prismplayer.utils.MediaUri
import com.naver.prismplayer.utils.TextUtils

object LivePlaybackUri {

    /**
     * Evaluated on first DEVELOPMENT lookup only; the URI carries no HMAC key.
     */
    private val DEV by lazy {
        MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 29)), null)
    }

    private val STAGE by lazy {
        MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 28)), null)
    }

    private val RELEASE by lazy {
        MediaUri(TextUtils.toUri(NativeSupport.getKey(context, 27)), null)
    }

    /**
     * RELEASE and any stage other than DEVELOPMENT or CANDIDATE resolve to the release URI.
     */
    internal fun uriOf(apiStage: ApiStage): MediaUri {
        return when (apiStage) {
            ApiStage.DEVELOPMENT -> DEV
            ApiStage.CANDIDATE -> STAGE
            else -> RELEASE
        }
    }
}
