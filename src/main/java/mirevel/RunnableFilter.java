/*
 * Receives a transaction task and decides how it is run.
 */
package mirevel;

public interface RunnableFilter {
	void run(Runnable r);
}
