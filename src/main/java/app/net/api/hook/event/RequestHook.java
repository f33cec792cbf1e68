/*
 * Declares a public interface with no methods of its own.
 */
package app.net.api.hook.event;

public interface RequestHook {
}
