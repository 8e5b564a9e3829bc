package mirevel.log;

public interface IDailyLog extends ILog {
	/** A logger for one message, at its own level, into this log. */
	ILog createMsgLogger(String name, String level);
}
