/*
 * An ImageView that works like a radio button: a click can check it but never uncheck it, and its
 * flag is shown to drawables as state_checked. The view registers itself as its own click
 * listener, so a tap passes through performClick and onClick, and each of them calls toggle.
 * onClick then reports the tap to the optional RadioClickListener. setChecked stores the change,
 * refreshes the drawable state and notifies the optional RadioCheckedChangeListener.
 */
package jp.Zenvidor.customview

import android.content.Context
import android.util.AttributeSet
import android.view.SoundEffectConstants
import android.view.View
import android.widget.Checkable
import android.widget.ImageView

class CheckableRadioImageView(
    context: Context,
    attrs: AttributeSet
) : ImageView(context, attrs),
    Checkable,
    View.OnClickListener {
    @JvmField
    var viewCache = mutableMapOf<Int, View>()

    private var checked: Boolean = false
    internal var mOnCheckedChangeListener: RadioCheckedChangeListener? = null
    internal var mOnClickListener: RadioClickListener? = null

    interface RadioCheckedChangeListener {
        fun onCheckedChanged(checkableButton: CheckableRadioImageView, isChecked: Boolean)
    }

    interface RadioClickListener {
        fun onRadioClick(checkableButton: CheckableRadioImageView)
    }

    init {
        // Sends View clicks to onClick below; any later call to the platform setOnClickListener
        // with a View.OnClickListener replaces this.
        this.setOnClickListener(this)
    }

    override fun isChecked(): Boolean {
        return checked
    }

    /**
     * Radioボタンと同じ動作をさせるための実装
     */
    override fun onClick(view: View) {
        toggle()
        mOnClickListener?.onRadioClick(this)
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun performClick(): Boolean {
        toggle()
        // super.performClick runs onClick, so toggle is called twice on each tap, and the second
        // call does nothing because the view is already checked by then.
        val handled = super.performClick()
        if (!handled) {
            playSoundEffect(SoundEffectConstants.CLICK)
        }
        return handled
    }

    override fun setChecked(checked: Boolean) {
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()

            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener!!.onCheckedChanged(this, checked)
            }
        }
    }

    fun setOnCheckedChangeListener(listener: RadioCheckedChangeListener?) {
        this.mOnCheckedChangeListener = listener
    }

    fun setOnClickListener(listener: RadioClickListener) {
        this.mOnClickListener = listener
    }

    /**
     * RadioButtonの仕様にあわせるために
     * チェックがついたらこれ以上トグルしない
     */
    override fun toggle() {
        // Once the view is checked, toggle does nothing, so only setChecked(false) can clear it.
        if (!isChecked) {
            isChecked = !checked
        }
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
