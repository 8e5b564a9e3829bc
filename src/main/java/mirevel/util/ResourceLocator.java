/*
 * Resolves names against the application folder AppEngine passes in.
 */
package mirevel.util;

import java.io.File;

public class ResourceLocator {
	private final File dir;

	public ResourceLocator(File dir) {
		this.dir = dir;
	}

	public File getFile(String name) {
		return new File(dir, name);
	}
}
