// Stand-in for the Firestore holder of a pipeline's execute options.
package com.google.firebase.firestore

import holders.ValueHolder

class b0_2(override val value: Any?) : ValueHolder
