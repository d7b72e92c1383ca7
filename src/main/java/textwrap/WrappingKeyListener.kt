package textwrap

import android.text.method.KeyListener

/** A KeyListener that passes every call to the wrapped listener. */
class WrappingKeyListener(val listener: KeyListener) : KeyListener by listener
