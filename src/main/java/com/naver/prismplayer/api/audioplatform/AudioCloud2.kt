/*
 * Fetches a playback or download token for an audio track and decodes such tokens into
 * AudioManifest2. requestToken picks an endpoint path from the params type, adds it to the stage's
 * base URI with the params' query, and sends a GET with a forwarded-IP header and the stage's hmac
 * key. It emits the raw response body, which parseToken can turn into a manifest. No state is kept
 * between calls.
 */
package com.naver.prismplayer.api.audioplatform

import android.util.Base64
import com.naver.prismplayer.PlayApiConfig
import com.naver.prismplayer.api.AudioInfoUri
import com.naver.prismplayer.api.httpGet
import com.naver.prismplayer.api.parseJson
import com.naver.prismplayer.offline.DownloadAudioParams
import com.naver.prismplayer.offline.DownloadDrmParams
import com.naver.prismplayer.offline.DownloadParams
import com.naver.prismplayer.utils.NetworkUtils
import io.reactivex.Single

object AudioCloud2 {

    internal const val NAME = "com.naver.audio2"

    /**
     * Sends "localhost" when NetworkUtils.localIp() returns null.
     */
    private fun getHeaders(): Map<String, String> = mapOf(
        "X-Forwarded-For" to (NetworkUtils.localIp() ?: "localhost")
    )


    /**
     * For example, PdAudioPlayParams with trackId "42" and download false gives
     * "audiocplayogwapp/play/audio/42/audio/token"; any other params type yields null.
     */
    private fun getUriPath(params: AudioCloudParams, trackId: String, download: Boolean): String? {
        val baseUri = if (download) "audiocdownogwapp" else "audiocplayogwapp"
        return when (params) {
            is PdAudioPlayParams -> "${baseUri}/play/audio/${trackId}/audio/token"
            is HlsAudioPlayParams -> "${baseUri}/play/audio/${trackId}/hls/token"
            is DrmAudioPlayParams -> "${baseUri}/play/audio/${trackId}/drm/token"
            is DownloadAudioParams -> "$baseUri/download/audios/${trackId}/audio/token"
            is DownloadDrmParams -> "$baseUri/download/audios/${trackId}/drm/token"
            else -> null
        }
    }

    /**
     * Expects URL-safe Base64 text wrapping the manifest JSON.
     */
    fun parseToken(encodedJson: String): AudioManifest2? {
        return parseJson(
            String(
                Base64.decode(
                    encodedJson.toByteArray(),
                    Base64.URL_SAFE
                )
            ),
            AudioManifest2::class.java
        )
    }

    fun requestToken(
        audioId: String,
        params: AudioCloudParams,
        apiStage: PlayApiConfig.ApiStage = PlayApiConfig.ApiStage.RELEASE
    ): Single<String> {
        val download = params is DownloadParams
        // A null path ends the request early as an error Single, and no network call is made.
        val uriPath = getUriPath(params, audioId, download)
            ?: return Single.error(
                IllegalArgumentException(
                    "Failed to get uri path for '${params::class.java.simpleName}'."
                )
            )

        val mediaUri = AudioInfoUri.uriOf(apiStage)
        // appendEncodedPath keeps the path as it is; encodedQuery sets the URI's query to the
        // params' string.
        val uri = mediaUri.uri.buildUpon()
            .appendEncodedPath(uriPath)
            .encodedQuery(params.toQueryString())
            .build()
        // Emits only the response body text; redirects are followed.
        return uri.httpGet(
            headers = getHeaders(),
            hmacKey = mediaUri.hmacKey,
            followRedirects = true,
            encryptedPayload = false
        )
            .executeAsSingle()
            .map { response -> response.body }
    }

}
