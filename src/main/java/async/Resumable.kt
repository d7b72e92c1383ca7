package async

import kotlin.coroutines.Continuation

typealias Resumable = Continuation<Any?>
