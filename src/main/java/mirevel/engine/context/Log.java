package mirevel.engine.context;

import mirevel.context.Context;
import mirevel.log.ILog;

public class Log {
	/** Makes the logger the current one for the rest of the message. */
	public static void seed(ILog log) {
		// Set in the current context; outside a message's context it replaces the application's
		// logger.
		Context.pushInstance(ILog.class, log);
	}

	public static void info(String format, Object... args) {
		Context.getInstance(ILog.class).info(format, args);
	}
}
