/*
 * Maps a PlayApiConfig API stage to its media info MediaUri, building each stage's URI only on
 * first request and reusing it afterwards.
 */
package com.naver.prismplayer.api

import com.naver.prismplayer.PlayApiConfig
import com.naver.prismplayer.utils.MediaUri

/**
 * API 단계별로 사용할 Media Info 주소를 정의한다
 */
object AudioInfoUri {
    /**
     * Each provider runs once, on first access of its property, through Kotlin's synchronized
     * lazy.
     */
    private val DEV by lazy(DevUriProvider)
    private val STAGE by lazy(StageUriProvider)
    private val REAL by lazy(RealUriProvider)

    internal fun uriOf(apiStage: PlayApiConfig.ApiStage): MediaUri {
        // The when has no else branch, so any new ApiStage value needs its own mapping here before
        // this compiles.
        return when (apiStage) {
            PlayApiConfig.ApiStage.RELEASE     -> REAL
            PlayApiConfig.ApiStage.CANDIDATE   -> STAGE
            PlayApiConfig.ApiStage.DEVELOPMENT -> DEV
        }
    }
}
