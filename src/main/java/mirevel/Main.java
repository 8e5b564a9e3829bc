/*
 * Boots the platform in the root context: args[0] is a settings file, every later argument an
 * application folder. Instances are registered before deploying, and the AppCaller is created
 * last, so its @Inject fields see the platform instances.
 */
package mirevel;

import java.io.File;

import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.app.AppCaller;
import mirevel.context.Context;
import mirevel.engine.AppEngine;
import mirevel.log.ILog;
import mirevel.log.TdLogger;
import mirevel.rpc.Server;
import mirevel.service.SqnService;

/**
 * mirevel.Main SETTINGS APP_FOLDER...
 */
public class Main {
	public static void main(String[] args) throws Exception {
		Context platform = Context.getPrototype();
		platform.load(new File(args[0]));
		platform.setInstance(ILog.class, new TdLogger(null, "INFO", null));
		platform.setInstance(SqnService.class, new SqnService());
		// The Port setting is read as text and converted with Integer.valueOf.
		int port = Context.getInstance(Integer.class, "Port");
		platform.setInstance(Server.class, new Server(port));
		AppEngine engine = new AppEngine();
		platform.setInstance(AppEngine.class, engine);
		for (int i = 1; i < args.length; i++) {
			engine.deploy(new File(args[i]));
		}
		AppCaller caller = Context.create(AppCaller.class);
		Context.invoke(caller, Start.class);
		// @Start runs once now; @Stop runs from a JVM shutdown hook.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> Context.invoke(caller, Stop.class)));
		Context.getInstance(ILog.class).info("平台已启动,端口[%d]", port);
	}
}
