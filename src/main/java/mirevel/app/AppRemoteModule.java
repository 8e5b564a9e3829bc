/*
 * Decides, for each app during configuration, which TransCaller the app's prototype context holds:
 * the filtering variant when the response-filter file exists, otherwise the plain one. The file
 * name comes from Context and falls back to RemoteFilter.xml.
 */
package mirevel.app;

import java.io.File;

import org.dom4j.DocumentException;

import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.util.ResourceLocator;

public class AppRemoteModule {
	@Config
	public void creatTransCaller(IApp app) throws DocumentException {
		String fileName = Context.getInstance(String.class, "Remote.FilterConfigFileName");
		if (fileName == null) {
			fileName = "RemoteFilter.xml";
		}
		ResourceLocator rl = Context.getInstance(ResourceLocator.class);
		File file = rl.getFile(fileName);
		if (!file.exists()) {
			Context.getPrototype().setInstance(TransCaller.class, new TransCaller(app));
		} else {
			Context.getPrototype().setInstance(TransCaller.class, new TransEtfFilterCaller(app, file));
			Log.info("remote filter path=[%s]", file.getAbsolutePath());
		}
	}
}
