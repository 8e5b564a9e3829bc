/*
 * Keeps one counter per name, each starting at 1. The first getSqn("a") returns 1 and the next
 * returns 2, independent of other names and atomic under concurrent calls.
 */
package mirevel.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SqnService {
	private final Map<String, AtomicLong> sqns = new ConcurrentHashMap<>();

	public long getSqn(String name) {
		return sqns.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
	}
}
