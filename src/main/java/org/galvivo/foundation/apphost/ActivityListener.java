/*
 * Empty marker type that ProxyActivity stores and casts to concrete result listeners.
 */
package org.galvivo.foundation.apphost;

public interface ActivityListener {
}
