/*
 * Result type that analysis produces; its only member is isOk.
 */
package shz.core.api;

public interface ApiResponse { boolean isOk(); }
