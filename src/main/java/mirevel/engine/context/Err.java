package mirevel.engine.context;

import mirevel.context.Context;
import mirevel.log.ILog;

public class Err {
	/** A configuration error, reported in the current log. */
	public static void addError(String format, Object... args) {
		// Goes to whichever ILog is current: the application's while it is configured.
		Context.getInstance(ILog.class).error("配置错误:" + format, args);
	}
}
