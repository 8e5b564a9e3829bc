/*
 * Deploys application folders and keeps each IApp by folder name. A deploy builds a context, loads
 * settings and per-application services into it, and makes it current while the module @Config
 * methods run. It then restores the caller's context.
 */
package mirevel.engine;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mirevel.annotations.Config;
import mirevel.app.IApp;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.util.ResourceLocator;

public class AppEngine {
	private final Map<String, IApp> apps = new ConcurrentHashMap<>();

	public IApp getApp(String name) {
		return apps.get(name);
	}

	/**
	 * The folder's name is the application's; its app.properties holds the settings, and Modules
	 * names the classes whose @Config methods configure it.
	 */
	public void deploy(File dir) throws Exception {
		final String name = dir.getName();
		// A child of the thread's current context, so any lookup missing here falls back to the
		// platform's.
		final Context ctx = new Context();
		ctx.load(new File(dir, "app.properties"));
		IApp app = new IApp() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			@SuppressWarnings("unchecked")
			public <T> T getInstance(Class<T> c) {
				return (T) ctx.lookup(c);
			}
		};
		LogFactory logs = new LogFactory(new File(dir, "logs"));
		ctx.setInstance(ResourceLocator.class, new ResourceLocator(dir));
		ctx.setInstance(LogFactory.class, logs);
		ctx.setInstance(ILog.class, logs.createDailyLog(name, "INFO"));
		ctx.setInstance(ITransContainer.class, new TdTransContainer(ctx));
		// Modules read settings through static Context calls, so this context must be current
		// while they run; finally restores the old one even on failure.
		Context old = ctx.use();
		try {
			String modules = Strings.nullToEmpty(Context.getInstance(String.class, "Modules"));
			// Unset Modules yields nothing; "a.B, ,c.D" yields a.B and c.D.
			for (String module : Splitter.on(',').trimResults().omitEmptyStrings().split(modules)) {
				Context.invoke(Class.forName(module).getDeclaredConstructor().newInstance(), Config.class, app);
			}
		} finally {
			old.use();
		}
		// The app is registered only after configuration succeeds.
		apps.put(name, app);
		Context.getInstance(ILog.class).info("应用[%s]部署完成", name);
	}
}
