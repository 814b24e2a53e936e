package event;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. Every posted event reaches the onEvent of each registered subscriber on
 * the main thread, whichever thread posted it; events are delivered in posting order.
 */
public class EventBus {

    /**
     * Receiver of bus events; the base activity and fragment implement it.
     */
    public interface Subscriber {
        void onEvent(BusEvent event);
    }

    private static final EventBus instance = new EventBus();

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Registering the same subscriber twice has no further effect.
     */
    public void register(Subscriber subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Queues the event on the main thread. It goes to the subscribers registered when it is
     * delivered; one that unregisters while the event is being handed out (for example by
     * finishing) does not get it.
     */
    public void post(final BusEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Subscriber subscriber : subscribers) {
                    if (subscribers.contains(subscriber)) {
                        subscriber.onEvent(event);
                    }
                }
            }
        });
    }
}
