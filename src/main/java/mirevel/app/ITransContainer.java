/*
 * Key under which each application's context stores its TdTransContainer.
 */
package mirevel.app;

public interface ITransContainer {
}
