package types

/** A reference to a class. */
interface ClassRef
