package res

interface FontFamilyEntry
