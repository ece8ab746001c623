/*
 * Converts an AudioInfo response and a MediaSource into an AdRequest that the player can load.
 * loadMedia passes the source's fields to mediaOf. mediaOf picks a primary stream, signs it with
 * the hmac from hmacUri, and derives the bitrate and quality label from it. It then fills an
 * AdRequest.Builder with tracks, duration, metadata, cover, options and play-API endpoints. Every
 * endpoint URI extends hmacUri.uri and carries the same hmac, and a second track set is added only
 * when both HLS and progressive URLs exist.
 */
package com.naver.prismplayer.api.audioplatform

import android.net.Uri
import com.naver.prismplayer.AdRequest
import com.naver.prismplayer.AudioAnalyticsParam
import com.naver.prismplayer.CoverInfo
import com.naver.prismplayer.MediaMetadata
import com.naver.prismplayer.MediaSource
import com.naver.prismplayer.MediaTrack
import com.naver.prismplayer.PlayApiConfig
import com.naver.prismplayer.PlaybackOptions
import com.naver.prismplayer.api.headerOf
import com.naver.prismplayer.player.PlayerError
import com.naver.prismplayer.player.PlayerErrorFactory
import com.naver.prismplayer.player.quality.MediaQuality
import com.naver.prismplayer.utils.ListUtils
import com.naver.prismplayer.utils.MediaUri
import com.naver.prismplayer.utils.UriUtils
import com.naver.prismplayer.utils.appendParameter
import com.naver.prismplayer.utils.toBitrate
import com.naver.prismplayer.utils.toUri

/**
 * Kbps used when the primary URI has no "kbps" query parameter.
 */
private const val DEFAULT_AUDIO_BITRATE = 96

/**
 * Starts from position 0 unless the caller gives initialPositionMs, and passes source.apiStage
 * explicitly, so mediaOf's RELEASE default is not used on this path.
 */
fun AudioInfo.loadMedia(
    source: MediaSource,
    hmacUri: MediaUri,
    initialPositionMs: Long = 0L
): AdRequest = mediaOf(
    this,
    source.id,
    source.title,
    source.description,
    source.coverUrl,
    source.playHistoryParams,
    source.audioAnalyticsParam,
    hmacUri,
    source.serviceId,
    source.partnerKey,
    initialPositionMs,
    source.apiStage
)

/**
 * Fails with an INVALID_SOURCE player error before any builder work when neither an HLS nor a
 * progressive URL is present.
 */
private fun mediaOf(
    audioInfo: AudioInfo,
    id: String,
    title: String?,
    description: String?,
    coverUrl: String?,
    playHistoryParams: AudioPlayHistoryParams?,
    audioAnalyticsParam: AudioAnalyticsParam?,
    hmacUri: MediaUri,
    serviceId: Int?,
    partnerKey: String,
    initialPositionMs: Long,
    apiStage: PlayApiConfig.ApiStage = PlayApiConfig.ApiStage.RELEASE
): AdRequest {
    // Each non-throwing branch of the when below must assign both vals exactly once for Kotlin's
    // definite-assignment check to pass.
    val primaryUri: Uri
    val mp4Uri: Uri?

    // Without an HLS manifest the progressive URL becomes the primary stream.
    when {
        // HLS wins when present, and the progressive URL, if any, is kept as mp4Uri for the
        // secondary track set added at the end.
        audioInfo.hlsManifest?.url != null -> {
            mp4Uri = when {
                audioInfo.progressive?.url != null ->
                    UriUtils.withHmac(audioInfo.progressive.url.toUri(), hmacUri.hmac)
                else -> null
            }
            primaryUri = UriUtils.withHmac(audioInfo.hlsManifest.url.toUri(), hmacUri.hmac)
        }
        audioInfo.progressive?.url != null -> {
            primaryUri = UriUtils.withHmac(audioInfo.progressive.url.toUri(), hmacUri.hmac)
            mp4Uri = null
        }
        else ->
            throw PlayerErrorFactory.create(
                PlayerError.Code.INVALID_SOURCE.toReason(),
                "Invalid Audio Source info"
            )
    }

    // Read from the already signed primary URI, so "...?kbps=128" gives 128 and a missing
    // parameter gives 96; a non-numeric value makes toInt throw NumberFormatException.
    val bitrate = primaryUri.getQueryParameter("kbps")?.toInt() ?: DEFAULT_AUDIO_BITRATE
    // ail.q takes precedence; otherwise the label is the bitrate as text, for example "96".
    val qualityLabel = audioInfo.ail.q ?: "$bitrate"

    return AdRequest.Builder().apply {
        val defaultHeader = headerOf(partnerKey)
        // Each audio API endpoint appends an encoded path to hmacUri.uri and reuses the same hmac,
        // the analytics map as POST body and the partner-key header.
        val mediaApiDetailOf: (String) -> PlayApiConfig.UriSource =
            { path ->
                PlayApiConfig.UriSource(
                    hmacUri.uri.buildUpon().appendEncodedPath(path).build(),
                    hmac = hmacUri.hmac,
                    postBody = audioAnalyticsParam?.toMap(),
                    defaultHeaders = defaultHeader
                )
            }

        initialPosition(initialPositionMs)
        // Track set 0 holds the primary stream; both track sets share id, bitrate and label, and
        // neither is marked default.
        addTrackSet(
            ListUtils.trackSetOf(
                0,
                listOf(
                    MediaTrack(
                        primaryUri,
                        quality = MediaQuality(
                            id,
                            bitrate.toBitrate(),
                            qualityOfSource = qualityLabel,
                            isDefault = false
                        )
                    )
                )
            )
        )
        // A missing duration becomes 0.
        duration(audioInfo.ail.du ?: 0)
        metadata(
            metadata = MediaMetadata(
                url = id,
                title = title,
                description = description,
                serviceId = serviceId ?: audioInfo.ail.sid,
                source = "com.naver.audio2"
            )
        )
        cover(
            coverInfo = CoverInfo(coverUrl?.takeIf { !it.isNullOrEmpty() }?.toUri())
        )
        options(PlaybackOptions.create())

        playApiConfig(
            PlayApiConfig(
                stage = apiStage,
                audio = mutableMapOf<String, PlayApiConfig.UriSource>().apply {
                    // These three endpoints are always registered, and the play-history pair only
                    // when playHistoryParams is non-null.
                    this["AudioMediaApi@PlayCount"] = mediaApiDetailOf("audioplogapiapp/pc")
                    this["AudioMediaApi@PlayTime"] = mediaApiDetailOf("audioplogapiapp/quality.html")
                    this["AudioMediaApi@Event"] = mediaApiDetailOf("audioplogapiapp/playlog")
                    // Unlike the entries above, the two history entries set no defaultHeaders and
                    // send toRecordBodyMap as the body.
                    playHistoryParams?.also {
                        this["AudioMediaApi@PlayHistoryRecord"] = PlayApiConfig.UriSource(
                            hmacUri.uri.buildUpon()
                                .appendEncodedPath("audiopPlayHistory/users/me/logs/play-history")
                                .apply {
                                    // Record and position share path, body and hmac, and differ
                                    // only in this empty-valued marker parameter.
                                    appendParameter("record", "")
                                    // playHistoryId is appended only when it is non-empty, so a
                                    // missing id leaves the marker as the sole parameter.
                                    if (!it.playHistoryId.isNullOrEmpty())
                                        appendQueryParameter("playHistoryId", it.playHistoryId)
                                }.build(),
                            hmac = hmacUri.hmac,
                            postBody = it.toRecordBodyMap()
                        )
                        this["AudioMediaApi@PlayHistoryPosition"] = PlayApiConfig.UriSource(
                            hmacUri.uri.buildUpon()
                                .appendEncodedPath("audiopPlayHistory/users/me/logs/play-history")
                                .apply {
                                    appendParameter("position", "")
                                    if (!it.playHistoryId.isNullOrEmpty())
                                        appendQueryParameter("playHistoryId", it.playHistoryId)
                                }.build(),
                            hmac = hmacUri.hmac,
                            postBody = it.toRecordBodyMap()
                        )
                    }
                }
            )
        )

        // Only present in the HLS branch, so progressive-only sources get a single track set.
        mp4Uri?.also {
            addTrackSet(
                ListUtils.trackSetOf(
                    1,
                    listOf(
                        MediaTrack(
                            it,
                            quality = MediaQuality(
                                id,
                                bitrate.toBitrate(),
                                qualityOfSource = qualityLabel,
                                isDefault = false
                            )
                        )
                    )
                )
            )
        }
    }.build()
}
