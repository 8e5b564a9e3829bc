package mirevel.context;

import com.google.common.base.Throwables;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import mirevel.annotations.Init;

/**
 * Instances by type and settings by name; a lookup falls back from a message's context to its
 * application's and then to the platform's. Each thread has a current context.
 */
public class Context {
	/**
	 * The platform's context: where every thread starts and every fallback chain ends.
	 */
	private static final Context ROOT = new Context(null);
	/**
	 * use() switches the thread's context; whoever switches must restore the old one.
	 */
	private static final ThreadLocal<Context> CURRENT = ThreadLocal.withInitial(() -> ROOT);
	private final Context parent;
	private final Map<Object, Object> map = new ConcurrentHashMap<>();

	private Context(Context parent) {
		this.parent = parent;
	}

	/** A child of the current context. */
	public Context() {
		// The parent is fixed here, so the intended parent must be current.
		this(CURRENT.get());
	}

	/** The current context: while an application is configured, that application's. */
	public static Context getPrototype() {
		return CURRENT.get();
	}

	/** Makes this the thread's current context and returns the one it replaces. */
	public Context use() {
		Context old = CURRENT.get();
		CURRENT.set(this);
		return old;
	}

	public Object lookup(Object key) {
		Object v = map.get(key);
		// A null value counts as absent and falls through to the parent.
		return v != null || parent == null ? v : parent.lookup(key);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> c) {
		Object v = CURRENT.get().lookup(c);
		// An enum with no instance falls back to the setting named like it, e.g. Stage from
		// Stage=PRODUCTION.
		return v != null || !c.isEnum() ? (T) v : getInstance(c, c.getSimpleName());
	}

	/** A setting converted to the type asked for, or null when unset. */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> c, String name) {
		Object v = CURRENT.get().lookup(name);
		if (v == null || c.isInstance(v)) {
			return (T) v;
		}
		try {
			// Otherwise the type's static valueOf(String) converts the trimmed text: " 18099 "
			// asked as Integer gives 18099; a type without it throws.
			return (T) c.getMethod("valueOf", String.class).invoke(null, v.toString().trim());
		} catch (ReflectiveOperationException e) {
			throw Throwables.propagate(e);
		}
	}

	public void setInstance(Class<?> c, Object o) {
		// ConcurrentHashMap rejects null keys and values, so a null o throws.
		map.put(c, o);
	}

	public static void pushInstance(Class<?> c, Object o) {
		CURRENT.get().setInstance(c, o);
	}

	public void load(File file) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newReader(file, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		// Keys and values are strings; a key loaded again is overwritten.
		map.putAll(p);
	}

	public static <T> T create(Class<T> c) throws ReflectiveOperationException {
		// Needs a no-argument constructor; only @Inject fields declared on c itself are filled,
		// inherited ones are not.
		T o = c.getDeclaredConstructor().newInstance();
		for (Field f : c.getDeclaredFields()) {
			if (f.isAnnotationPresent(Inject.class)) {
				f.setAccessible(true);
				// Taken from the current context by type; an absent instance leaves null.
				f.set(o, getInstance(f.getType()));
			}
		}
		// After injection, so @Init methods can use the injected fields.
		invoke(o, Init.class);
		return o;
	}

	public static void invoke(Object o, Class<? extends Annotation> a, Object... args) {
		// Public methods only, inherited included, in no set order; args must fit each one's
		// parameters.
		for (Method m : o.getClass().getMethods()) {
			if (m.isAnnotationPresent(a)) {
				try {
					m.invoke(o, args);
				} catch (InvocationTargetException e) {
					// Rethrows the method's own exception rather than the reflection wrapper.
					throw Throwables.propagate(e.getCause());
				} catch (IllegalAccessException e) {
					throw Throwables.propagate(e);
				}
			}
		}
	}
}
