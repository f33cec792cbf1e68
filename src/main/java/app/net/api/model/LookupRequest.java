/*
 * Declares an empty public request model; its body declares nothing.
 */
package app.net.api.model;

public class LookupRequest {
}
