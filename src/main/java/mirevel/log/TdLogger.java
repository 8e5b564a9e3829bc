/*
 * Implements the daily log. Each call becomes one line with a timestamp, a level, an optional
 * logger name, the message and any stack trace, and calls below the threshold are dropped. Message
 * loggers reuse the same base file and differ only in name and level.
 */
package mirevel.log;

import com.google.common.base.Throwables;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

/**
 * Writes to base.yyyy-MM-dd.log, or to the console when base is null.
 */
public class TdLogger implements IDailyLog {
	/**
	 * The index is the numeric level that write compares: DEBUG 0, INFO 1, WARN 2, ERROR 3.
	 */
	private static final List<String> LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR");
	private final File base;
	private final String name;
	private int level;

	public TdLogger(File base, String level, String name) {
		this.base = base;
		this.name = name;
		setLogLevel(level);
	}

	/** Lines below this level are dropped; an unknown level means INFO. */
	public void setLogLevel(String level) {
		// A null level becomes "null", which is not found, so it gives INFO (1); "warn" gives 2.
		int i = LEVELS.indexOf(String.valueOf(level).toUpperCase());
		this.level = i < 0 ? 1 : i;
	}

	@Override
	public ILog createMsgLogger(String name, String level) {
		return new TdLogger(base, level, name);
	}

	@Override
	public void info(String format, Object... args) {
		write(1, null, format, args);
	}

	@Override
	public void warn(String format, Object... args) {
		write(2, null, format, args);
	}

	@Override
	public void error(String format, Object... args) {
		write(3, null, format, args);
	}

	@Override
	public void error(Throwable t, String format, Object... args) {
		write(3, t, format, args);
	}

	@Override
	public void ignore(Throwable t) {
		// Written at DEBUG, so a discarded exception shows only when the level is DEBUG.
		write(0, t, "忽略异常");
	}

	private synchronized void write(int l, Throwable t, String format, Object... args) {
		if (l < level) {
			return;
		}
		// E.g. info("x %d", 5) on a logger named t gives the time, [INFO] [t] x 5 and a line
		// break, followed by an empty trace.
		String line = String.format("%s [%s]%s %s%n%s", LocalDateTime.now(), LEVELS.get(l),
				name == null ? "" : " [" + name + "]", String.format(format, args),
				t == null ? "" : Throwables.getStackTraceAsString(t));
		if (base == null) {
			System.out.print(line);
			return;
		}
		try {
			// The name is recomputed for every line, so writing moves to a new file when the date
			// changes; base logs/demo gives logs/demo.yyyy-MM-dd.log.
			Files.asCharSink(new File(base.getPath() + "." + LocalDate.now() + ".log"), StandardCharsets.UTF_8,
					FileWriteMode.APPEND).write(line);
		} catch (IOException e) {
			// Write failures go to stderr and never reach the caller.
			e.printStackTrace();
		}
	}
}
