package mirevel.engine.context;

import mirevel.context.Context;

public class Msg {
	/** Opens the message's own context on this thread. */
	public static void BEGIN(String id, String app, String type) {
		// Stays current on this thread until another context's use(); nothing here restores the
		// old one.
		Context c = new Context();
		c.setInstance(Msg.class, id);
		c.use();
	}

	public static String getMessageId() {
		return (String) Context.getPrototype().lookup(Msg.class);
	}
}
