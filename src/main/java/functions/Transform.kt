package functions

typealias Transform = (Any?) -> Any?
