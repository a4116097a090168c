/*
 * A string-record store keyed by namespace and key; reads and writes may stay in memory, so
 * callers call flush to make changes last.
 */
package net.beltaza.moddetector.lib.storage;

import java.util.Map;

/**
 * Records of string fields, filed by namespace and key. Writes may stay in memory until {@link #flush()}.
 */
public interface Storage {

    /** Replaces the record under that key. */
    void write(String namespace, String key, Map<String, String> fields);

    /** The record's fields, or {@code null} when nothing is stored under that key. */
    Map<String, String> read(String namespace, String key);

    /** Every record of the namespace, by key. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Writes what is still held in memory. */
    void flush();

    /**
     * Ends use of the storage; flush is the method said to write what is held in memory.
     */
    void close();
}
