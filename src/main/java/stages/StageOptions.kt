/*
 * Stage options held in a FrozenMap; EMPTY is one shared zero-size instance.
 */
package stages

import collect.FrozenMap

data class StageOptions(val values: FrozenMap) {
    companion object {
        @JvmField
        val EMPTY = StageOptions(FrozenMap.newBuilder(0).build(false))
    }
}
