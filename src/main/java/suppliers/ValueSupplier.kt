package suppliers

import components.InstanceSource

// The same provider under another name.
typealias ValueSupplier = InstanceSource
