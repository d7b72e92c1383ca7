// Stand-in for a Firestore pipeline: each call returns a new pipeline with one more stage. The
// database server is not here: d(options) completes with a snapshot of the stages and options.
// Add-fields, distinct, remove-fields, select and sort stages are kept as (name, items) pairs.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import stages.StageOptions

class f0_2(@JvmField val firestore: FirebaseFirestore, @JvmField val reader: Any?, @JvmField val stages: List<Any>) {
    fun b(stage: Any): f0_2 = f0_2(firestore, reader, stages + stage)

    fun a(first: Any, vararg rest: Any): f0_2 = b("add_fields" to listOf(first, *rest))

    fun c(first: Any, vararg rest: Any): f0_2 = b("distinct" to listOf(first, *rest))

    fun e(first: Any, vararg rest: Any): f0_2 = b("remove_fields" to listOf(first, *rest))

    fun f(first: Any, vararg rest: Any): f0_2 = b("select" to listOf(first, *rest))

    fun g(first: Any, vararg rest: Any): f0_2 = b("sort" to listOf(first, *rest))

    fun d(options: StageOptions?): Task<d0_2> = Tasks.forResult(d0_2(stages, options))
}
