package com.naver.prismplayer.api

import android.net.Uri
import com.naver.prismplayer.AdInformation
import com.naver.prismplayer.AdRequest
import com.naver.prismplayer.PlayApiConfig
import com.naver.prismplayer.api.playinfo.adSystemOf
import com.naver.prismplayer.utils.MediaUri

/**
 * Ad Tag, Ad System 에 대한 정보가 빈값일 경우 덮어쓴다.
 */
internal fun AdRequest.overrideAdRequestIfEmpty(adInformation: String?, adTagUrl: String?): AdRequest {
  // A null or empty adTagUrl, or valid ad information already on the request, leaves it
  // unchanged; a null or invalid adInformation is overridden.
  return if (adTagUrl.isNullOrEmpty() || this.adInformation?.isValid() == true) {
    this
  } else {
    toBuilder()
      .adInformation(
        AdInformation(
          adSystem = adInformation.adSystemOf(),
          adTagUrl = adTagUrl
        )
      )
      .build()
  }
}

/**
 * [PlayApiConfig.UriSource] 를 [MediaUri] 로 변환한다.
 */
internal fun PlayApiConfig.UriSource.toHmacUri(): MediaUri? =
  when {
    // Uri.EMPTY is treated like null, so a blank source yields no MediaUri.
    uri == null || uri == Uri.EMPTY -> null
    else -> MediaUri(uri, key)
  }
