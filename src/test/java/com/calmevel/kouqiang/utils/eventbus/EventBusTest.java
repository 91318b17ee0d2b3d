/*
 * Checks the app's event bus: delivery by event type, a single delivery per subscription even
 * after a double register, hand-off to the main thread, and unregister and destroy. Both
 * subscriptions append to the shared list got, so each test asserts on the order of deliveries. A
 * post from the main thread is delivered before post returns, while one from another thread needs
 * the main looper run through Host.waitFor.
 */
package com.calmevel.kouqiang.utils.eventbus;

import android.os.Looper;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.ui.fragment.board.BoardReadEvent;
import com.calmevel.kouqiang.ui.fragment.home.NewTopicEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class EventBusTest extends AppTest {
    /**
     * Deliveries in the order they happened, shared by both subscriptions.
     */
    private final List<String> got = new ArrayList<>();

    private final Subscription<BoardReadEvent> boardRead = new Subscription<BoardReadEvent>() {
        @Override
        public void handleMessage(BoardReadEvent event) {
            // Records which thread delivered, so the cross-thread test can check for the main
            // looper.
            got.add(Looper.myLooper() == Looper.getMainLooper() ? "read on main" : "read elsewhere");
        }
    };

    private final Subscription<NewTopicEvent> newTopic = new Subscription<NewTopicEvent>() {
        @Override
        public void handleMessage(NewTopicEvent event) {
            got.add("new topic");
        }
    };

    @Test
    public void eachEventReachesTheSubscriptionsOfItsTypeOnce() {
        EventBus.getDefault().register(boardRead);
        // Registering the same subscription twice must still give one delivery per post.
        EventBus.getDefault().register(boardRead);
        EventBus.getDefault().register(newTopic);
        EventBus.getDefault().post(new NewTopicEvent());
        EventBus.getDefault().post(new BoardReadEvent());
        // Both entries are already present without running the looper, so a post from the main
        // thread is delivered at once.
        assertEquals(Arrays.asList("new topic", "read on main"), got);
    }

    @Test
    public void aPostFromAnotherThreadIsHandledOnTheMainThread() throws InterruptedException {
        EventBus.getDefault().register(boardRead);
        Thread thread = new Thread(() -> EventBus.getDefault().post(new BoardReadEvent()));
        thread.start();
        // After join the post has returned, but delivery waits on the main looper until waitFor
        // runs it.
        thread.join();
        Host.waitFor("the event", () -> !got.isEmpty(), 5000);
        assertEquals(Collections.singletonList("read on main"), got);
    }

    @Test
    public void unregisterAndDestroyStopDelivery() {
        EventBus.getDefault().register(boardRead);
        EventBus.getDefault().register(newTopic);
        EventBus.getDefault().unregister(boardRead);
        EventBus.getDefault().post(new BoardReadEvent());
        // destroy drops the subscriptions still registered, here newTopic.
        EventBus.getDefault().destroy();
        EventBus.getDefault().post(new NewTopicEvent());
        assertEquals(Collections.emptyList(), got);

        // After destroy the bus still accepts new registrations and delivers to them.
        EventBus.getDefault().register(newTopic);
        EventBus.getDefault().post(new NewTopicEvent());
        assertEquals(Collections.singletonList("new topic"), got);
    }
}
