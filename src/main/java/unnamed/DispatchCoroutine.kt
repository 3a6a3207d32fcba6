/*
 * Jumps the screen's list to index inside a Default-priority mutation of its list state.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class DispatchCoroutine(
  val screen: ListScreen,
  val index: Int,
) {
  suspend fun run(scope: CoroutineScope) {
    val listState = screen.content.listState
    listState.mutate(Priority.Default) { listState.jumpTo(index) }
  }
}
