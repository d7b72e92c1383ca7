/*
 * Vector literal wrapping a ProtoValue for nearest-neighbour stages.
 */
package stages

import protos.ProtoValue

data class VectorLiteral(val value: ProtoValue)
