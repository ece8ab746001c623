/*
 * Shows a preview image while a seek bar is dragged, using one of two sources. When the UI context
 * supplies a sprite list, progress selects a timeline segment, then a sprite image and a tile in
 * it; Picasso loads that image and an image matrix crops it to the tile. Without sprites, progress
 * goes to a LiveThumbnailLoader, whose bitmaps are shown stretched with FIT_XY. a() must run
 * first: it stores the context and subscribes to the sprite, thumbnail and state streams that fill
 * this state. The view's tag holds the string of the last requested sprite URI.
 */
package com.navercorp.android.selective.livecommerceviewer.ui.common.prismuicustom

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView

import com.naver.prismplayer.e2_2
import com.naver.prismplayer.player.f2_2
import com.naver.prismplayer.player.s0_2
import com.naver.prismplayer.ui.component.DrawingSeekProgressBar
import com.naver.prismplayer.ui.h_2
import com.naver.prismplayer.ui.l_2
import com.naver.prismplayer.ui.listener.f_2
import com.naver.prismplayer.ui.m_2
import com.naver.prismplayer.ui.utils.a_2
import com.naver.prismplayer.utils.j
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlin.jvm.JvmOverloads

import logger.ViewerLogger

/**
 * seek 중에 스프라이트 썸네일 타일 또는 라이브 썸네일을 보여주는 커스텀 seek thumbnail view.
 */

internal class ShoppingLiveCustomSeekThumbnailImageView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), h_2,
  f_2, s0_2 {

  private var uiContext: l_2? = null
  private var thumbnailLoader: LiveThumbnailLoader? = null
  private var sprites: List<e2_2>? = null
  private var position = 0L

  private var defaultSize: Int
  private var largeSize: Int
  private val tileMatrix = Matrix()
  // Picasso holds its targets weakly, so the pending load's callback is kept here.
  private var loadCallback: Target? = null

  /**
   * Default sizes come from 56f and 72f through a_2.d, and the styled attributes override them
   * when set; recycle() hands the TypedArray back after the reads.
   */
  init {
    val dm = resources.displayMetrics
    defaultSize = a_2.d(dm, 56f)
    largeSize = a_2.d(dm, 72f)

    context.obtainStyledAttributes(
      attrs,
      m_2.p_2.Gq
    ).apply {
      defaultSize = getDimensionPixelSize(
        m_2.p_2.Hq,
        defaultSize
      )
      largeSize = getDimensionPixelSize(
        m_2.p_2.Iq,
        largeSize
      )
      recycle()
    }
  }

  /**
   * Only when the ad request and its h() are present and position is above 0, the timeline starts
   * are scanned from last to first, and the last start below position wins. For example, starts
   * [0, 30000, 60000] and position 45000 give 1. Every other case gives 0.
   */
  private fun findTimelineIndex(position: Long): Int {
    val adRequest = uiContext?.x()?.i()
    if (adRequest != null && adRequest.h() != null) {
      if (position > 0) {
        getTimelineList().apply {
          for (index in indices.reversed()) {
            if (position > get(index)) {
              return index
            }
          }
        }
      }
    }
    return 0
  }

  /**
   * Each sprite image holds o() * n() tiles and each tile covers j() of position. For example,
   * with j() = 1000 and o() = n() = 5, position 57000 gives tile 57, image 2 and local tile 7. An
   * image index past p() leaves the view unchanged.
   */
  private fun loadTile(position: Long, sprite: e2_2) {
    (position / sprite.j()).toInt().let { tileIndex ->
      val spriteIndex = tileIndex / (sprite.o() * sprite.n())
      if (spriteIndex < sprite.p().size) {
        sprite.p()[spriteIndex].also { uri ->
          if (getTag() != uri) {
            setTag(uri.toString())

            // Picasso loads asynchronously, so the callback carries the tile and image indices and
            // applies the crop once the bitmap arrives.
            Picasso.get().load(uri)
              .into(ThumbnailLoadCallback(uri, this, tileIndex, spriteIndex, sprite).also { loadCallback = it })
          } else {
            applyTileMatrix(
              tileIndex - spriteIndex * sprite.o() * sprite.n(),
              sprite
            )
          }
        }
      }
    }
  }

  private fun updateLayoutSize(thumbnailRatio: Float) {
    layoutParams.apply {
      if (thumbnailRatio <= 1) {
        val size = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          largeSize
        } else {
          defaultSize
        }
        height = size
        width = (size / thumbnailRatio).toInt()
      } else {
        width = defaultSize
        height = (defaultSize * thumbnailRatio).toInt()
      }
    }.also {
      setLayoutParams(it)
    }
  }

  private fun applyTileMatrix(tileIndex: Int, sprite: e2_2) {
    // o() tiles make a row: the row comes from dividing by o() and the column from the remainder.
    // For example, with o() = 5, local tile 7 is at top l() and left 2 * m().
    val top = sprite.l() * (tileIndex / sprite.o()).toFloat()
    val left = sprite.m() * (tileIndex % sprite.o()).toFloat()
    val tile = RectF(
      left,
      top,
      left + sprite.m(),
      top + sprite.l()
    )

    // FILL stretches the tile rectangle onto the view bounds without keeping its aspect ratio. The
    // matrix only takes effect under ScaleType.MATRIX, which setSprites sets.
    tileMatrix.reset()
    tileMatrix.setRectToRect(
      tile,
      RectF(0f, 0f, width.toFloat(), height.toFloat()),
      Matrix.ScaleToFit.FILL
    )
    imageMatrix = tileMatrix
  }

  /**
   * 썸네일 position을 변경하고 UI를 한다.
   *
   * @param position
   */
  private fun setPosition(position: Long) {
    // The position is stored even when there are no sprites or the view is hidden, but a tile is
    // only loaded while visible.
    this.position = position

    sprites?.also { sprites ->
      if (visibility == View.VISIBLE) {
        val timelineIndex = findTimelineIndex(position)
        val timeline = getTimelineList()
        // Subtracting the segment start makes the tile index relative to that segment's sprite.
        val offset = if (timelineIndex in timeline.indices) timeline[timelineIndex] else 0L
        loadTile(position - offset, sprites[timelineIndex])
      }
    }
  }


  /**
   * 썸네일을 설정한다.
   *
   * @param sprites
   */
  private fun setSprites(sprites: List<e2_2>?) {
    // Any sprite change resets the position to 0 and clears the old image before the new list is
    // checked.
    this.sprites = sprites
    setPosition(0)
    setImageDrawable(null)

    sprites ?: return

    scaleType = ScaleType.MATRIX

    val sprite = sprites[findTimelineIndex(position)]
  }

  /**
   * With sprites, progress is used directly as the position. Otherwise the loader gets the bar
   * width and progress.
   */
  override fun K1(seekBar: DrawingSeekProgressBar, progress: Int, fromUser: Boolean) {
    if (sprites != null) {
      setPosition(progress.toLong())
    } else {
      thumbnailLoader?.updatePreview(seekBar.width, progress, fromUser)
    }
  }

  override fun a(uiContext: l_2) {
    this.uiContext = uiContext

    uiContext.K().j {
      // An empty list, or a first sprite with no image URIs, is treated as having no sprites.
      val thumbnails =
        it.takeUnless { sprites -> sprites.isEmpty() || sprites[0].p().isEmpty() }
      setSprites(thumbnails)
    }

    uiContext.s().j {
      // Of the offered thumbnails, the one with the smallest i() is used. An empty list drops the
      // loader, so progress updates then do nothing in that mode.
      it
        .minByOrNull { thumbnail -> thumbnail.i() }
        ?.also { thumbnail ->
          scaleType = ScaleType.FIT_XY

          thumbnailLoader = LiveThumbnailLoader(
            uiContext,
            thumbnail,
            { bitmap -> setImageBitmap(bitmap) }
          )
        }
        ?: run {
          thumbnailLoader = null
        }
    }

    uiContext.y().j { state ->
      when (state) {
        // Only the LOADING state starts the loader, and every other state is ignored.
        f2_2.d_2.LOADING -> thumbnailLoader?.startLoading()
        else -> {
        }
      }
    }
  }

  override fun d(uiContext: l_2) {
    // With the context cleared, the timeline list is empty and findTimelineIndex returns 0.
    this.uiContext = null
  }

  /**
   * Same routing as K1, except that the loader receives fromTouch instead of fromUser.
   */
  override fun l2(seekBar: SeekBar, progress: Int, fromUser: Boolean, fromTouch: Boolean) {
    if (sprites != null) {
      setPosition(progress.toLong())
    } else {
      thumbnailLoader?.updatePreview(seekBar.width, progress, fromTouch)
    }
  }

  // 비디오 크기 변경은 썸네일에 반영하지 않는다.
  override fun onVideoSizeChanged(
    width: Int,
    height: Int,
    unappliedRotationDegrees: Int,
    pixelWidthHeightRatio: Float
  ) {
  }

  private fun getTimelineList(): List<Long> {
    // Any missing link in the chain gives an empty list.
    return uiContext?.x()?.i()?.i() ?: emptyList()
  }

  /**
   * Resets the live loader to the start, while sprite mode is left unchanged.
   */
  override fun K() {
    thumbnailLoader?.seekTo(0)
  }

  /**
   * Holds the view strongly, so the view is kept alive while the load is pending.
   */
  internal class ThumbnailLoadCallback(
    private val uri: Uri,
    private val view: ShoppingLiveCustomSeekThumbnailImageView,
    private val tileIndex: Int,
    private val spriteIndex: Int,
    private val sprite: e2_2,
  ) : Target {
    /**
     * A failed load is only logged, so the previous image stays on screen.
     */
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
      ViewerLogger.error(
        TAG,
        "onBitmapFailed target uri = ${uri}, e = ${e?.message}",
        e
      )
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

    /**
     * The bitmap is set first and the crop applied after it, using the same local tile index as
     * loadTile. A null bitmap is ignored.
     */
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
      if (bitmap != null) {
        view.setImageBitmap(bitmap)
        view.applyTileMatrix(
          tileIndex - spriteIndex * sprite.o() * sprite.n(),
          sprite
        )
      }
    }
  }

  companion object {
    const val TAG = "ShoppingLiveCustomSeekThumbnailImageView"
  }
}
