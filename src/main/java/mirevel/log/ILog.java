/*
 * Logging contract; TdLogger formats each pattern with String.format.
 */
package mirevel.log;

public interface ILog {
	void info(String format, Object... args);

	void warn(String format, Object... args);

	void error(String format, Object... args);

	void error(Throwable t, String format, Object... args);

	void ignore(Throwable t);
}
