/*
 * Key-value storage: per namespace and key, a map of texts. Implementations are used from several
 * threads at once.
 */
package net.beltaza.armortoggle.lib.storage;

import java.util.Map;

public interface Storage {

    /** Never null: empty when nothing is saved. */
    Map<String, String> read(String namespace, String key);

    void write(String namespace, String key, Map<String, String> values);

    /** Writes what changed to disk. */
    void flush();

    void close();
}
