/*
 * A text-view button that sets a fixed 14sp size and a bundled extra-bold font in each
 * constructor, then replaces its background with a ripple over a rounded diagonal gradient once it
 * is attached to a window. The companion builder makes that drawable: a gradient rectangle as the
 * content layer and a white rounded-rectangle shape with the same radius as the ripple mask, so
 * touch feedback stays inside the rounded corners. Because the background is assigned in
 * onAttachedToWindow, any background set earlier, for example from layout XML, is replaced on
 * every attach.
 */
package com.valdaro.ext.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import happy.newyear.lib.R

class AButton : AppCompatTextView {

    constructor(context: Context) : super(context) {
        // All three constructors repeat the same two steps so the size and font apply however the
        // view is inflated or built.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = ResourcesCompat.getFont(this.context, R.font.lib_avertastd_extrabold)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = ResourcesCompat.getFont(this.context, R.font.lib_avertastd_extrabold)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = ResourcesCompat.getFont(this.context, R.font.lib_avertastd_extrabold)
    }

    /**
     * The radius is 8dp turned into pixels with the screen density, so at density 2.75 it becomes
     * 22px.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val rippleDrawable = createRoundedGradientRipple(
            startColor = Color.parseColor("#9FE871"), // Start gradient color
            endColor = Color.parseColor("#24EE89"),   // End gradient color
            rippleColor = 0x67FFFFFF,                 // Ripple color
            cornerRadius = 8f * context.resources.displayMetrics.density // Convert dp to pixels
        )

        background = rippleDrawable
    }

    companion object {
        /**
         * Builds a ripple whose visible content is the two-colour gradient and whose touch
         * feedback is clipped by the mask below; the orientation defaults to top-left toward
         * bottom-right.
         */
        fun createRoundedGradientRipple(
            startColor: Int,
            endColor: Int,
            orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR,
            rippleColor: Int,
            cornerRadius: Float
        ): RippleDrawable {
            val gradientDrawable = GradientDrawable(orientation, intArrayOf(startColor, endColor))
            gradientDrawable.shape = GradientDrawable.RECTANGLE
            gradientDrawable.cornerRadius = cornerRadius
            gradientDrawable.orientation = orientation

            // 创建圆角矩形波纹遮罩
            val outerRadius =
                floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius)
            // RoundRectShape takes eight radii, an x and a y radius for each corner starting at
            // top-left, and null inset and inner radii give a solid shape.
            val shape = RoundRectShape(outerRadius, null, null)
            val maskDrawable = ShapeDrawable(shape)
            // The ripple uses only the mask's alpha, so an opaque colour lets the ripple show
            // wherever the rounded shape is drawn.
            maskDrawable.paint.color = Color.WHITE

            return RippleDrawable(
                ColorStateList.valueOf(rippleColor),
                gradientDrawable,
                maskDrawable // 提供圆角形状的遮罩
            )
        }
    }
}
