/*
 * Tells whether a queue's pointers all count as mouse or touchpad input. Pointers with tool type 2
 * pass, and the first other pointer makes the source of the queue's input event decide.
 */
package unnamed;

import android.view.InputEvent;

import java.util.List;

public abstract class InputSourceUtils {
    public static final Key KEY = Constants.SOURCE;

    public static final boolean isMouseOrTouchpadOnly(EventQueue queue) {
        List events = queue.events;
        int size = events.size();
        int index = 0;
        // An empty list, or one where every pointer has tool type 2, returns true; tool types [2,
        // 1] with a null input event return false.
        while (index < size) {
            if (((Pointer) events.get(index)).toolType == 2) {
                index++;
                continue;
            }

            InputEvent event = queue.getInputEvent();
            // 8194: mouse source
            if (event == null || !event.isFromSource(8194)) {
                InputEvent event1 = queue.getInputEvent();
                // 1048584: touchpad source
                if (event1 == null || !event1.isFromSource(1048584)) {
                    return false;
                }
            }
            break;
        }
        return true;
    }
}
