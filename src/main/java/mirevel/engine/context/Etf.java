package mirevel.engine.context;

import java.util.ArrayDeque;
import java.util.Deque;

import org.dom4j.Element;

/**
 * The current thread's stack of request and response bodies.
 */
public class Etf {
	/**
	 * One stack per thread; anything left on it stays for that thread's next message.
	 */
	private static final ThreadLocal<Deque<Element>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	public static void push(Element e) {
		STACK.get().push(e);
	}

	public static Element pop() {
		// Throws NoSuchElementException on an empty stack.
		return STACK.get().pop();
	}
}
