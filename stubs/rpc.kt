// Stand-in for the RPC layer's flows: in one process a flow crosses to the other side as it is.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow

fun <T> Flow<T>.toRpc(): Flow<T> = this
