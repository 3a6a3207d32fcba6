/*
 * Runs one gesture handler on the input scope, chosen by kind: 0 handles input directly, 1 follows
 * events per event, and any other value tracks motion through the item's start, end, cancel and
 * move.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ScopedTaskRunner(
  private val input: InputScope,
  private val item: UiPayload,
  private val kind: Byte,
) {
  suspend fun run(scope: CoroutineScope) {
    when (kind.toInt()) {
      0 -> { handleInput(input, item) }
      1 -> { forEachEvent(input) { followEvents(item) } }
      else -> {
        val onStart = { item.start() }
        val onEnd = { item.end() }
        val onCancel = { item.cancel() }
        val onMove = { item.move() }
        forEachEvent(input) { followMotion(onStart, onEnd, onCancel, onMove) }
      }
    }
  }
}
