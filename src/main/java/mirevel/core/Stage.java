/*
 * Read by Context.getInstance(Stage.class) from the setting named Stage.
 */
package mirevel.core;

public enum Stage {
	DEVELOPMENT, PRODUCTION
}
