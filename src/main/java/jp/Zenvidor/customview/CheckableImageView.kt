/*
 * An ImageView that implements Checkable by keeping its own checked flag and showing it to
 * drawables as the state_checked state. A click toggles the flag in performClick before the normal
 * click handling runs. setChecked is the one place that changes the flag, refreshes the drawable
 * state and then notifies two optional listeners in a fixed order.
 */
package jp.Zenvidor.customview

import android.content.Context
import android.util.AttributeSet
import android.view.SoundEffectConstants
import android.view.View
import android.widget.Checkable
import android.widget.ImageView

class CheckableImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs), Checkable {
    private var checked: Boolean = false

    @JvmField
    var viewCache = mutableMapOf<Int, View>()
    private var onCheckedChangeListener: OnCheckedChangeListener? = null
    private var onCheckedChangeWidgetListener: OnCheckedChangeListener? = null
    private var onClickListener: ClickListener? = null

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: CheckableImageView, isChecked: Boolean)
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so that CHECKED_STATE_SET can be merged in, because
        // mergeDrawableStates needs free space in the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun performClick(): Boolean {
        toggle()
        // A click listener run by super.performClick already sees the toggled state, and when no
        // listener handles the click the sound is played here instead.
        val handled = super.performClick()
        if (!handled) {
            playSoundEffect(SoundEffectConstants.CLICK)
        }
        return handled
    }

    override fun setChecked(checked: Boolean) {
        // Only real changes notify, so setting the current value again fires nothing.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
            this.onCheckedChangeListener?.onCheckedChanged(this, checked)
            this.onCheckedChangeWidgetListener?.onCheckedChanged(this, checked)
        }
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        this.onCheckedChangeListener = listener
    }

    fun setOnCheckedChangeWidgetListener(listener: OnCheckedChangeListener) {
        this.onCheckedChangeWidgetListener = listener
    }

    override fun toggle() {
        isChecked = !checked
    }

    fun setOnClickListener(listener: ClickListener) {
        this.onClickListener = listener
    }

    interface ClickListener {

    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
