package util

// The same checks under another name.
typealias Checks = Support
