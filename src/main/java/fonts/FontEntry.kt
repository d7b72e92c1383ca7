package fonts

class FontEntry(val weight: Int, val italic: Boolean)
