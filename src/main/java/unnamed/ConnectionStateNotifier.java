/*
 * Keeps one byte-sized state for a process-wide instance and pushes changes to listeners.
 * getInstance lazily builds that instance under the class lock, and the constructor submits an n6
 * task with the context to the executor. setState first drops listeners whose a.get() is null.
 * Under lock it then ignores a repeat of the stored value, records the new one and snapshots the
 * listener iterator. Outside the lock it hands each listener a u task on that listener's own
 * executor. getState reads the value under the same lock.
 */
package unnamed;

import android.content.Context;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class ConnectionStateNotifier {

    public final Executor executor = hj.B();
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final Object lock = new Object();

    public static ConnectionStateNotifier instance;

    public byte state;
    public boolean hasValue;

    public ConnectionStateNotifier(Context context) {
        this.state = 0;
        this.executor.execute(new n6(this, context, (byte) 17));

    }

    public static synchronized ConnectionStateNotifier getInstance(Context context) {
        ConnectionStateNotifier current = ConnectionStateNotifier.instance;
        if (current == null) {
            ConnectionStateNotifier newInstance = new ConnectionStateNotifier(context);
            ConnectionStateNotifier.instance = newInstance;
            return newInstance;
        }
        return current;
    }

    public final void setState(int newState) {
        CopyOnWriteArrayList<wm1> listeners = this.listeners;
        // CopyOnWriteArrayList iterators work on a snapshot, so removing entries inside this loop
        // cannot disturb it.
        for (wm1 listener : listeners) {
            if (listener.a.get() == null) {
                listeners.remove(listener);
            }
        }

        Iterator iterator;
        synchronized (lock) {
            // hasValue separates the initial 0 from an explicitly set 0, so the first setState(0)
            // still notifies listeners.
            if (this.hasValue && this.state == newState) {
                return;
            }

            this.hasValue = true;
            // The new state is narrowed to a byte, so for example 300 is stored and reported by
            // getState as 44.
            this.state = (byte) newState;

            // The snapshot is taken inside the lock, so the notification loop below runs without
            // holding it and sees exactly the listeners present at this change.
            iterator = this.listeners.iterator();
        }

        while (iterator.hasNext()) {
            wm1 listener = (wm1) iterator.next();

            listener.b.execute(new u(listener, (byte) 24));
        }
    }

    public final int getState() {
        byte current;
        synchronized (lock) {
            current = this.state;
        }
        return current;
    }

}
