package ui

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/** An EditText whose emoji editing is helped by a widget.EditorHelper. */
class EditField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs)
