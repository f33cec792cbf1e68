/*
 * Declares a public interface that has no methods of its own.
 */
package app.net.api.remote.listener;

public interface FetchListener {
}
