/*
 * Stand-in of the host (app container): the OSGi EventAdmin it would inject. Handlers are added
 * with the topics they listen to (the "event.topics" property of their component); sendEvent
 * delivers at once, postEvent on one background thread, in order.
 */
package com.dravivo.host;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostEventAdmin implements EventAdmin {
	private final Map<EventHandler, List<String>> handlers = new ConcurrentHashMap<>();
	private final ExecutorService poster = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "host-event-admin");
		t.setDaemon(true);
		return t;
	});

	public void addHandler(EventHandler handler, String... topics) {
		handlers.put(handler, new CopyOnWriteArrayList<>(topics));
	}

	@Override
	public void postEvent(Event event) {
		poster.execute(() -> sendEvent(event));
	}

	@Override
	public void sendEvent(Event event) {
		for (Map.Entry<EventHandler, List<String>> e : handlers.entrySet())
			for (String topic : e.getValue())
				if (matches(topic, event.getTopic())) {
					e.getKey().handleEvent(event);
					break;
				}
	}

	private static boolean matches(String pattern, String topic) {
		if (pattern.equals("*")) return true;
		if (pattern.endsWith("/*")) return topic.startsWith(pattern.substring(0, pattern.length() - 1));
		return pattern.equals(topic);
	}
}
