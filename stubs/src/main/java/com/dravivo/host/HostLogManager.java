/*
 * Stand-in of the host (app container): its log manager. The host, not this program, owns logging;
 * this one prints messages at or above the console level to standard error and hands every message
 * to the subscribers registered for its node.
 */
package com.dravivo.host;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostLogManager implements ILogManager {
	private final Map<String, Node> nodes = new ConcurrentHashMap<>();
	private final List<LogSubscriber> subscribers = new CopyOnWriteArrayList<>();
	private final LogLevel consoleLevel;

	public HostLogManager(LogLevel consoleLevel) {
		this.consoleLevel = consoleLevel;
	}

	@Override
	public ILogNode getLogNode(String name) {
		return nodes.computeIfAbsent(name, n -> {
			Node node = new Node(n);
			for (LogSubscriber s : subscribers)
				node.subscribe(s, s.getAutoSubscribeLevel());
			return node;
		});
	}

	@Override
	public void registerLogSubscriber(LogSubscriber subscriber) {
		subscribers.add(subscriber);
		for (Node node : nodes.values())
			node.subscribe(subscriber, subscriber.getAutoSubscribeLevel());
	}

	private class Node implements ILogNode {
		private final String name;
		private final Map<LogSubscriber, LogLevel> subs = new ConcurrentHashMap<>();

		Node(String name) { this.name = name; }

		public String name() { return name; }
		public boolean isDebugEnabled() { return enabled(LogLevel.DEBUG); }
		public boolean isTraceEnabled() { return enabled(LogLevel.TRACE); }

		private boolean enabled(LogLevel level) {
			if (level.compareTo(consoleLevel) >= 0) return true;
			for (LogLevel l : subs.values()) if (level.compareTo(l) >= 0) return true;
			return false;
		}

		public void log(LogLevel level, Object message, Throwable cause) {
			LogMessage m = new LogMessage(this, level, message, cause);
			if (level.compareTo(consoleLevel) >= 0 && level != LogLevel.NONE) {
				System.err.println(level + " - " + name + ": " + message);
				if (cause != null) cause.printStackTrace();
			}
			for (Map.Entry<LogSubscriber, LogLevel> e : subs.entrySet())
				if (level.compareTo(e.getValue()) >= 0) e.getKey().processMessage(m);
		}
		public void log(LogLevel level, Object message) { log(level, message, null); }
		public void log(LogLevel level, Throwable cause) { log(level, cause == null ? null : cause.getMessage(), cause); }
		public void critical(Object m, Throwable c) { log(LogLevel.CRITICAL, m, c); }
		public void critical(Object m) { log(LogLevel.CRITICAL, m); }
		public void critical(Throwable c) { log(LogLevel.CRITICAL, c); }
		public void error(Object m, Throwable c) { log(LogLevel.ERROR, m, c); }
		public void error(Object m) { log(LogLevel.ERROR, m); }
		public void error(Throwable c) { log(LogLevel.ERROR, c); }
		public void warn(Object m, Throwable c) { log(LogLevel.WARNING, m, c); }
		public void warn(Object m) { log(LogLevel.WARNING, m); }
		public void warn(Throwable c) { log(LogLevel.WARNING, c); }
		public void info(Object m, Throwable c) { log(LogLevel.INFO, m, c); }
		public void info(Object m) { log(LogLevel.INFO, m); }
		public void info(Throwable c) { log(LogLevel.INFO, c); }
		public void debug(Object m, Throwable c) { log(LogLevel.DEBUG, m, c); }
		public void debug(Object m) { log(LogLevel.DEBUG, m); }
		public void debug(Throwable c) { log(LogLevel.DEBUG, c); }
		public void trace(Object m, Throwable c) { log(LogLevel.TRACE, m, c); }
		public void trace(Object m) { log(LogLevel.TRACE, m); }
		public void trace(Throwable c) { log(LogLevel.TRACE, c); }

		public void subscribe(LogSubscriber subscriber, LogLevel level) {
			if (level == null || level == LogLevel.NONE) subs.remove(subscriber);
			else subs.put(subscriber, level);
			subscriber.subscribe(this, level == null ? LogLevel.NONE : level);
		}
		public void unsubscribe(LogSubscriber subscriber) { subscribe(subscriber, LogLevel.NONE); }
		public void unsubscribe() { for (LogSubscriber s : subs.keySet()) unsubscribe(s); }
		public Map<LogSubscriber, LogLevel> getSubscribers() { return subs; }
	}
}
