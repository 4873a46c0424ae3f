package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.operator.DummyOperator;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.parameter.ParameterChangeListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * File system independent cache for CustomOperators.
 *
 */
public enum CustomOperatorCache {
    /**
     * No constants; the enum only holds static state and cannot be instantiated.
     */
    ;

    /**
     * Read from the settings, 20 if the setting is not a valid number
     */
    private static int cacheSize = getSizeFromSettings();

    /**
     * Paths map to processes
     */
    static final InnerCache<com.solrevex.Process> PROCESS_CACHE;

    /**
     * Paths map to templates
     */
    static final InnerCache<CustomOperatorTemplate> TEMPLATE_CACHE;

    /**
     * Subscribe cache size changes here
     */
    static {
        ParameterService.registerParameterChangeListener(new ParameterChangeListener() {
            @Override
            public void informParameterChanged(final String key, final String value) {
                if ("solrevex.custom_operators.cache_size".equals(key)) {
                    int oldSize = cacheSize;
                    cacheSize = getSizeFromSettings();
                    // Only shrinking needs action. Growth takes effect on its own because
                    // removeEldestEntry reads the current value on each put.
                    if (cacheSize < oldSize) {
                        // need to shrink
                        adjustSizes();
                    }
                }
            }

            @Override
            public void informParameterSaved() {
                // do nothing
            }
        });
        PROCESS_CACHE = new InnerCache<>();
        TEMPLATE_CACHE = new InnerCache<>();
    }

    static class InnerCache<T> {
        /**
         * Access order plus removeEldestEntry makes this an LRU map.
         */
        private final Map<String, T> cache = new LinkedHashMap<String, T>(Math.max(cacheSize, 0), .5f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
                // Checked after each insert, with at most one removal per put. With size 20 the
                // map keeps 20 entries after a put. With size 0 or less, a put into an empty map
                // evicts the new entry, so nothing is cached.
                return this.size() > cacheSize;
            }
        };

        /**
         * Synchronized even for reads, because get in an access-ordered map reorders entries.
         */
        synchronized T get(String identifier) {
            return cache.get(identifier);
        }

        synchronized void put(String location, T value) {
            cache.put(location, value);
        }

        private synchronized void adjustSize() {
            // shrink the cache by removing the first (least recently used) elements
            Iterator<Map.Entry<String, T>> iterator = cache.entrySet().iterator();
            // Removes from the least recently used end until cacheSize entries remain. Going from
            // 30 entries to size 20 removes the 10 eldest.
            while (iterator.hasNext() && cache.size() > cacheSize) {
                iterator.next();
                iterator.remove();
            }
        }

        private synchronized void clear() {
            cache.clear();
        }

        private synchronized void removeValuesIf(Predicate<T> filter) {
            cache.values().removeIf(filter);
        }
    }

    /**
     * Read actual cache size from settings. If it is not a valid number, use 20.
     *
     * @return the cache size
     */
    private static int getSizeFromSettings() {
        int size = 20;
        final String sizeString = ParameterService.getParameterValue("solrevex.custom_operators.cache_size");
        try {
            // A missing setting (null) also throws NumberFormatException and keeps 20. Negative
            // numbers are accepted as they are.
            size = Integer.parseInt(sizeString);
        } catch (NumberFormatException e) {
            // keep standard value
        }
        return size;
    }

    /**
     * Clear template and process cache.
     */
    public static void clear() {
        TEMPLATE_CACHE.clear();
        PROCESS_CACHE.clear();
    }

    /**
     * Shrink both caches if necessary.
     */
    private static void adjustSizes() {
        TEMPLATE_CACHE.adjustSize();
        PROCESS_CACHE.adjustSize();
    }

    /**
     * Scan the cache and remove all items that have broken dummy operators in them.
     */
    public static void clearBrokenProcesses() {
        // Only processes are scanned; cached templates stay.
        PROCESS_CACHE.removeValuesIf(CustomOperatorCache::isProcessBroken);
    }

    /**
     * Scans a process for any broken operators.
     *
     * @param process
     *         the process to be scanned
     * @return {@code true} if {@link DummyOperator}s are contained in the process
     */
    private static boolean isProcessBroken(com.solrevex.Process process) {
        for (Operator op : process.getRootOperator().getAllInnerOperators()) {
            if (op instanceof DummyOperator) {
                return true;
            }
        }
        return false;
    }
}
