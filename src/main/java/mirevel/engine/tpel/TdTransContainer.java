/*
 * Holds one application's context and builds tasks that run a transaction inside it, on whichever
 * thread executes them.
 */
package mirevel.engine.tpel;

import com.google.common.base.Throwables;

import mirevel.RunnableFilter;
import mirevel.app.ITransContainer;
import mirevel.context.Context;

/**
 * Runs an application's transactions: the setting Tran.CODE names the Runnable class of CODE.
 */
public class TdTransContainer implements ITransContainer {
	private final Context ctx;

	public TdTransContainer(Context ctx) {
		this.ctx = ctx;
	}

	public Runnable serviceRunner(final String code, final RunnableFilter filter) {
		return () -> {
			// Lookups here and in the transaction see this application's settings; finally
			// restores the thread's previous context, which matters on reused pool threads.
			Context old = ctx.use();
			try {
				String name = Context.getInstance(String.class, "Tran." + code);
				// An unknown code fails before any class is loaded, e.g. NOPE.
				if (name == null) {
					throw new IllegalArgumentException("交易不存在" + code);
				}
				filter.run((Runnable) Class.forName(name).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw Throwables.propagate(e);
			} finally {
				old.use();
			}
		};
	}
}
