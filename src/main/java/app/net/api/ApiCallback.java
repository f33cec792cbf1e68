/*
 * Declares no methods; ApiClient's constructors accept one and store it.
 */
package app.net.api;

public interface ApiCallback {
}
