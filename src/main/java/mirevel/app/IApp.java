package mirevel.app;

/**
 * A deployed application; its name is its folder's, AppEngine's key.
 */
public interface IApp {
	String getName();

	/** From the application's context. */
	<T> T getInstance(Class<T> c);
}
