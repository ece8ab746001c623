/*
 * Turns an audio manifest, plus the AudioSource that asked for it, into an AdRequest for the
 * player. loadMedia copies the source's fields and the manifest's audioInfo, ail and drmInfo into
 * mediaOf. mediaOf signs the stream URI with the HMAC key, derives the bitrate, quality label and
 * DRM configs, and fills an AdRequest.Builder. It then calls audioCloudMediaApiOf, which maps
 * fixed names to the log and play-history endpoints under the same hmacUri base. Errors that stop
 * playback surface as a PlayerException of type MEDIA.
 */
package com.naver.prismplayer.api.audioplatform

import com.naver.prismplayer.AdRequest
import com.naver.prismplayer.AudioAnalyticsParam
import com.naver.prismplayer.AudioSource
import com.naver.prismplayer.CoverImage
import com.naver.prismplayer.DrmConfig
import com.naver.prismplayer.DrmType
import com.naver.prismplayer.MediaMetadata
import com.naver.prismplayer.MediaStreamSource
import com.naver.prismplayer.PlayApiConfig
import com.naver.prismplayer.api.headerOf
import com.naver.prismplayer.logger.Logger
import com.naver.prismplayer.player.PlayerError
import com.naver.prismplayer.player.PlayerException
import com.naver.prismplayer.player.quality.AudioQuality
import com.naver.prismplayer.player.toPlayerException
import com.naver.prismplayer.utils.ListUtils
import com.naver.prismplayer.utils.MediaUri
import com.naver.prismplayer.utils.appendParam
import com.naver.prismplayer.utils.bitrateOf
import com.naver.prismplayer.utils.codecName
import com.naver.prismplayer.utils.parseUri
import com.naver.prismplayer.utils.sign

/**
 * Fallback bitrate in kbps, used only when neither the manifest nor the signed URI carries one.
 */
private const val DEFAULT_AUDIO_BITRATE = 96

/**
 * Builds the endpoint table for the audio logging APIs. Each key is a fixed name string mapped to
 * a UriSource whose path is appended to hmacUri's URI, so every endpoint shares its scheme, host
 * and base path, and every entry carries hmacUri's key. The result always holds the three log
 * entries, and holds five when playHistoryParams is non-null.
 */
internal fun audioCloudMediaApiOf(
    hmacUri: MediaUri,
    partnerKey: String,
    playHistoryParams: AudioPlayHistoryParams? = null,
    audioAnalyticsParam: AudioAnalyticsParam? = null,
    apiStage: PlayApiConfig.ApiStage = PlayApiConfig.ApiStage.RELEASE
): PlayApiConfig {
    // Computed once and shared as baseHeaders by the three log endpoints; the play-history entries
    // below are built without it.
    val defaultHeader = partnerKey.headerOf()
    // Every log endpoint shares the HMAC key and partner-key base headers; analytics headers are
    // added only when present.
    fun mediaApiDetailOf(path: String): PlayApiConfig.UriSource = PlayApiConfig.UriSource(
        hmacUri.uri.buildUpon()
            .appendEncodedPath(path)
            .build(),
        headers = audioAnalyticsParam?.headers(),
        hmacKey = hmacUri.hmacKey,
        baseHeaders = defaultHeader
    )
    val mediaApis = mutableMapOf<String, PlayApiConfig.UriSource>(
        "AudioMediaApi@PlayCount" to mediaApiDetailOf("audioplogapiapp/pc"),
        "AudioMediaApi@PlayTime" to mediaApiDetailOf("audioplogapiapp/quality.html"),
        "AudioMediaApi@Event" to mediaApiDetailOf("audioplogapiapp/playlog")
    )
    // Play-history endpoints are registered only when history params exist. Without them, only the
    // three log APIs are configured.
    playHistoryParams?.run {
        // Inside run, this is the history params, so playHistoryId and toRecordBodyMap come from
        // them; these entries pass no baseHeaders, and their headers come from the history params
        // rather than the analytics params.
        mediaApis["AudioMediaApi@PlayHistoryRecord"] = PlayApiConfig.UriSource(
            hmacUri.uri.buildUpon()
                .appendEncodedPath("audiopPlayHistory/users/me/logs/play-history")
                .appendParam("record", "")
                .apply {
                    // The id is appended only when non-empty. The record and position endpoints
                    // differ only in their flag parameter.
                    playHistoryId?.takeIf { it.isNotEmpty() }
                        ?.let { appendQueryParameter("playHistoryId", playHistoryId) }
                }
                .build(),
            hmacKey = hmacUri.hmacKey,
            headers = this.toRecordBodyMap()
        )
        mediaApis["AudioMediaApi@PlayHistoryPosition"] = PlayApiConfig.UriSource(
            hmacUri.uri.buildUpon()
                .appendEncodedPath("audiopPlayHistory/users/me/logs/play-history")
                .appendParam("position", "")
                .apply {
                    playHistoryId?.takeIf { it.isNotEmpty() }
                        ?.let { appendQueryParameter("playHistoryId", playHistoryId) }
                }
                .build(),
            hmacKey = hmacUri.hmacKey,
            headers = this.toRecordBodyMap()
        )
    }
    return PlayApiConfig(
        audioMediaApis = mediaApis,
        apiStage = apiStage
    )
}

/**
 * Reads audioInfo, ail and drmInfo from this manifest and everything else from source; hmacUri
 * supplies both the signing key for the stream URI and the base of the log endpoints. Throws
 * PlayerException when audioInfo is missing or its url cannot be parsed or signed.
 */
@Throws(PlayerException::class)
internal fun AudioManifest2.loadMedia(
    source: AudioSource,
    hmacUri: MediaUri,
    initialPositionMs: Long = 0
): AdRequest {
    return mediaOf(
        audioInfo = audioInfo,
        ail = ail,
        drmInfo = drmInfo,

        trackId = source.id,
        title = source.title,
        subtitle = source.description,

        coverUrl = source.coverUrl,
        playHistoryParams = source.playHistoryParams,
        audioAnalyticsParam = source.audioAnalyticsParam,
        hmacUri = hmacUri,
        partnerKey = source.partnerKey,
        serviceId = source.serviceId,
        initialPositionMs = initialPositionMs,
        apiStage = source.apiStage
    )
}

/**
 * The stream URI is the one value with no fallback: it must exist, parse and sign, or a MEDIA
 * PlayerException is thrown before the builder is created. The request carries exactly one
 * MediaStreamSource.
 */
@Throws(PlayerException::class)
private fun mediaOf(
    audioInfo: AudioInfo2?,
    ail: AudioInfraLog2?,
    drmInfo: DrmInfo?,

    trackId: String,
    title: String?,
    subtitle: String?,

    coverUrl: String?,
    playHistoryParams: AudioPlayHistoryParams?,
    audioAnalyticsParam: AudioAnalyticsParam?,
    hmacUri: MediaUri,
    partnerKey: String,
    serviceId: Int?,
    initialPositionMs: Long,
    apiStage: PlayApiConfig.ApiStage = PlayApiConfig.ApiStage.RELEASE
): AdRequest {
    // Playback cannot proceed without audio info, so this is reported as a MEDIA error.
    if (audioInfo == null) {
        throw PlayerError.Type.MEDIA.code.toPlayerException(
            "'AudioInfo' must not be null."
        )
    }

    // A missing or unparseable URL and a failed signature both raise the same MEDIA error.
    val rawUri = audioInfo.url?.parseUri() ?: throw PlayerError.Type.MEDIA.code.toPlayerException(
        "Failed to parse 'uri'."
    )
    // The signature uses hmacUri's key, the same key every log endpoint carries, and the signed
    // URI rather than rawUri is what both the stream and the kbps lookup below use.
    val hmacMediaUri = rawUri.sign(hmacUri.hmacKey) ?: throw PlayerError.Type.MEDIA.code.toPlayerException(
        "Failed to parse 'uri'."
    )

    // Bitrate in kbps: the manifest's kbps comes first, then the "kbps" query parameter of the
    // signed URI, then 96.
    val bitrate: Int = audioInfo.kbps
        ?: hmacMediaUri.getQueryParameter("kbps")?.toInt()
        ?: DEFAULT_AUDIO_BITRATE
    // Quality label: the infra log's q wins. Otherwise codec plus bitrate, e.g. codec name "aac"
    // at 128 gives "aac_128k". Without a codec it is just "128".
    val qualityLabel = (ail?.q ?: audioInfo.codec?.codecName()?.let { "${it}_${bitrate}k" }
    ?: bitrate.toString())
    // Without an infra log, duration stays 0.
    val duration = ail?.du ?: 0L

    val mediaBuilder = AdRequest.Builder()

    // DRM
    val drmConfigs = ArrayList<DrmConfig>()
    // Null when there is no DRM info; the check below needs both drmInfo and a non-empty type
    // before comparing against the DrmType keys.
    val drmType = drmInfo?.drmType
    // DRM types match case-insensitively. Any other type leaves drmConfigs empty, so the stream
    // carries no DRM config. NCG also needs the license token, while Widevine uses only the URL.
    if (drmInfo != null && !drmType.isNullOrEmpty()) {
        if (drmType.equals(DrmType.WIDEVINE.key(), true))
            drmConfigs.add(
                DrmConfig(
                    DrmType.WIDEVINE,
                    drmInfo.licenseUrl
                )
            )
        else if (drmType.equals(DrmType.NCG.key(), true))
            drmConfigs.add(
                DrmConfig(
                    DrmType.NCG,
                    drmInfo.licenseUrl,
                    drmInfo.licenseToken
                )
            )
    }

    // initialPositionMs passes through unchanged from loadMedia, where it defaults to 0. The codec
    // mime type is "audio/" plus the codec name, e.g. audio/aac, or null without a codec. The
    // session id takes serviceId first, then the infra log's sid, then 0. A null or empty cover
    // URL gives a CoverImage holding null.
    mediaBuilder.initialPositionMs(initialPositionMs)
        .mediaStreams(
            ListUtils.of(
                MediaStreamSource(
                    uri = hmacMediaUri,
                    quality = AudioQuality(
                        id = trackId,
                        bitrateBps = bitrate.bitrateOf(),
                        label = qualityLabel,
                        codec = audioInfo.codec?.codecName()?.let { "audio/$it" },
                        audioObjectType = audioInfo.objectType
                    ),
                    drmConfigs = drmConfigs
                )
            )
        )
        .duration(duration)
        .metadata(
            MediaMetadata(
                id = trackId,
                title = title,
                subtitle = subtitle,
                sessionId = serviceId ?: ail?.sid ?: 0,
                providerCode = AudioCloud2.NAME
            )
        )
        .coverImage(CoverImage(coverUrl.takeIf { !it.isNullOrEmpty() }?.parseUri()))
        .playApiConfig(
            audioCloudMediaApiOf(
                hmacUri = hmacUri,
                partnerKey = partnerKey,
                playHistoryParams = playHistoryParams,
                audioAnalyticsParam = audioAnalyticsParam,
                apiStage = apiStage
            )
        )

    // The builder is built twice. The first result is only inspected for the warning, and a
    // separate build is returned.
    val adRequest = mediaBuilder.build()
    // An empty stream set is only logged together with the metadata; the request is still
    // returned.
    if (adRequest.mediaStreamSet.isEmpty()) {
        Logger.warn(AudioCloud2.NAME, "mediaStreamSet is empty. meta = ${adRequest.meta}")
    }
    return mediaBuilder.build()
}
