/*
 * Adds a long-press image menu to a WebView. A touch listener remembers where the finger last was,
 * and the long-click listener checks the hit-test result and shows a popup there for an http(s)
 * image. Each of the popup's three buttons dismisses it and passes the image URL to the Host.
 * Other long presses return false, so the WebView's default handling continues.
 */
package com.renviro.app.web

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.PopupWindow

import com.renviro.app.R

import kotlin.math.roundToInt

/**
 * 在 WebView 上挂长按监听，命中 http(s) 图片时在触点附近弹出 PopupWindow（查看/保存/分享）。
 */
object WebImageLongPressMenu {
    interface Host {
        fun onViewImage(imageUrl: String)

        fun onSaveImage(imageUrl: String)

        fun onShareImage(imageUrl: String)
    }

    fun attach(
        webView: WebView,
        host: Host,
    ) {
        // Shared by both listeners of this WebView, it holds the raw screen coordinates of the
        // most recent touch event.
        val lastDown = floatArrayOf(0f, 0f)

        webView.setOnTouchListener { _, event ->
            lastDown[0] = event.rawX
            lastDown[1] = event.rawY
            // Returning false leaves the touch to the WebView, so its own touch handling and
            // long-click detection still run.
            false
        }

        webView.setOnLongClickListener {
            val result = webView.hitTestResult
            val url = result.extra?.takeIf { it.isNotBlank() } ?: return@setOnLongClickListener false
            val isImage = result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
            if (!isImage) return@setOnLongClickListener false
            if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
                return@setOnLongClickListener false
            }
            showPopupNearTouch(webView, url, host, lastDown[0], lastDown[1])
            true
        }
    }

    private fun showPopupNearTouch(
        anchor: View,
        imageUrl: String,
        host: Host,
        touchRawX: Float,
        touchRawY: Float,
    ) {
        val ctx = anchor.context
        val inflater = LayoutInflater.from(ctx)
        val content =
            inflater.inflate(R.layout.popup_image_long_press_menu, null, false)

        val popupWindow =
            PopupWindow(
                content,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true,
            ).apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                isOutsideTouchable = true
                elevation = 8f * ctx.resources.displayMetrics.density
            }

        content.findViewById<View>(R.id.image_menu_view).setOnClickListener {
            popupWindow.dismiss()
            host.onViewImage(imageUrl)
        }
        content.findViewById<View>(R.id.image_menu_save).setOnClickListener {
            popupWindow.dismiss()
            host.onSaveImage(imageUrl)
        }
        content.findViewById<View>(R.id.image_menu_share).setOnClickListener {
            popupWindow.dismiss()
            host.onShareImage(imageUrl)
        }

        val margin = (12f * ctx.resources.displayMetrics.density).roundToInt()

        // Measured with unspecified specs to get the content's natural size before it is shown,
        // because placement needs its width and height.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val pw = content.measuredWidth
        val ph = content.measuredHeight

        val root = anchor.rootView
        val loc = IntArray(2)
        root.getLocationOnScreen(loc)
        val lpX = touchRawX - loc[0]
        val lpY = touchRawY - loc[1]

        val xOnRoot = (lpX - pw / 2f).roundToInt()
        val yOnRootTop = (lpY - ph - margin).roundToInt()
        val yOnRootBelow = (lpY + margin).roundToInt()
        // The popup goes above the touch by a margin, or below it if the top would land closer
        // than the margin to the root's top edge. For example, at density 2 the margin is 24, so a
        // touch at y 100 relative to the root with a popup height of 200 gives -124 above, and 124
        // below is used.
        val yOnRoot = if (yOnRootTop < margin) yOnRootBelow else yOnRootTop

        // Positions are clamped inside the root with a margin on every side. When the popup is
        // larger than the root, the bounds fall back to the margin, so it sits at the top-left.
        val maxRight = (root.width - pw - margin).coerceAtLeast(margin)
        val maxBottom = (root.height - ph - margin).coerceAtLeast(margin)

        popupWindow.showAtLocation(
            root,
            Gravity.TOP or Gravity.START,
            xOnRoot.coerceIn(margin, maxRight),
            yOnRoot.coerceIn(margin, maxBottom),
        )
    }
}
