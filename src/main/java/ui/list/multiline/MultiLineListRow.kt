package ui.list.multiline

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import jp.Zenvidor.ExtraVolumeConfig.R

/**
 * One list row: visible text lines with their sizes, hidden tags, a checked flag and an optional
 * icon. Each setter returns the row, so a row is built in one chain.
 */
class MultiLineListRow {
    private val texts = ArrayList<String>()
    private val textSizes = ArrayList<Float>()
    private val tags = ArrayList<String>()
    private var checked = false
    var icon: Drawable? = null
        private set

    fun addText(text: String, size: Float = 14f): MultiLineListRow {
        texts.add(text)
        textSizes.add(size)
        return this
    }

    fun getText(index: Int): String = texts[index]

    fun getTextSize(index: Int): Float = textSizes[index]

    fun getTextCount(): Int = texts.size

    fun setTag(tag: String): MultiLineListRow {
        tags.add(tag)
        return this
    }

    fun getTag(index: Int): String = tags[index]

    fun setChecked(checked: Boolean): MultiLineListRow {
        this.checked = checked
        return this
    }

    fun isChecked(): Boolean = checked

    fun addIcon(icon: Drawable?): MultiLineListRow {
        this.icon = icon
        return this
    }
}

object MultiLineListRowBuilder {
    fun create(): MultiLineListRow = MultiLineListRow()
}

/**
 * Fills com_multiline_row (icon and text lines) or com_multiline_row_cb(_no_image) (text lines
 * and a CheckBox that sets the row's checked flag).
 */
class MultiLineListRowAdapter(context: Context, private val layout: Int, rows: List<MultiLineListRow>) :
    ArrayAdapter<MultiLineListRow>(context, layout, rows) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        val row = getItem(position)!!
        view.findViewById<ImageView>(R.id.row_icon)?.setImageDrawable(row.icon)
        val textLines = view.findViewById<LinearLayout>(R.id.row_texts)
        textLines.removeAllViews()
        for (i in 0 until row.getTextCount()) {
            textLines.addView(TextView(context).apply {
                text = row.getText(i)
                textSize = row.getTextSize(i)
            })
        }
        view.findViewById<CheckBox>(R.id.row_check)?.apply {
            setOnCheckedChangeListener(null)
            isChecked = row.isChecked()
            setOnCheckedChangeListener { _, isChecked -> row.setChecked(isChecked) }
        }
        return view
    }
}
