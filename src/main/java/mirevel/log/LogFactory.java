package mirevel.log;

import java.io.File;

public class LogFactory {
	private final File dir;

	public LogFactory(File dir) {
		this.dir = dir;
	}

	/** A log in this folder, one file a day. */
	public IDailyLog createDailyLog(String name, String level) {
		// Creates the folder if missing; files become NAME.yyyy-MM-dd.log inside it.
		dir.mkdirs();
		return new TdLogger(new File(dir, name), level, null);
	}
}
