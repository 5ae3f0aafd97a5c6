package org.cydarel.paicalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Merges newly computed rows into the rows stored in a CSV file, keyed by one column. The stored
 * rows win, so only rows with a key that is not stored yet are new; with a value column, the
 * newest stored keys may be replaced, since they may have been computed from a partial day.
 */
public class ListMerger {

    /**
     * mergedList holds every row ascending by key; newEntries holds just the rows to append to the
     * file.
     */
    public static class OptimizedMergeResult {
        public List<Map<String, String>> newEntries = new ArrayList<>();
        public List<Map<String, String>> mergedList = new ArrayList<>();
    }

    public OptimizedMergeResult mergeOptimizedSortedSafe(List<Map<String, String>> existing,
                                                        List<Map<String, String>> newData,
                                                        String keyColumn) {
        return mergeOptimizedSortedSafe(existing, newData, keyColumn, null, 0);
    }

    /**
     * A new row whose key is among the newest n stored keys replaces the stored row when its
     * valueColumn differs; older stored keys keep their rows. Null lists count as empty, rows
     * without a key are left out, and of two stored rows with one key the later wins.
     */
    public OptimizedMergeResult mergeOptimizedSortedSafe(List<Map<String, String>> existing,
                                                        List<Map<String, String>> newData,
                                                        String keyColumn, String valueColumn, int n) {
        TreeMap<String, Map<String, String>> merged = new TreeMap<>(ListMerger::compareKeys);
        for (Map<String, String> row : existing != null ? existing : Collections.<Map<String, String>>emptyList()) {
            String key = row.get(keyColumn);
            if (key != null) merged.put(key, row);
        }

        Set<String> replaceable = new HashSet<>();
        Iterator<String> newestKeys = merged.descendingKeySet().iterator();
        while (valueColumn != null && replaceable.size() < n && newestKeys.hasNext()) {
            replaceable.add(newestKeys.next());
        }

        OptimizedMergeResult result = new OptimizedMergeResult();
        for (Map<String, String> row : newData != null ? newData : Collections.<Map<String, String>>emptyList()) {
            String key = row.get(keyColumn);
            if (key == null) continue;
            Map<String, String> stored = merged.get(key);
            if (stored == null || (replaceable.remove(key)
                    && !Objects.equals(stored.get(valueColumn), row.get(valueColumn)))) {
                merged.put(key, row);
                result.newEntries.add(row);
            }
        }
        result.mergedList = new ArrayList<>(merged.values());
        return result;
    }

    /**
     * Numbers compare as numbers; other keys, such as yyyy-MM-dd dates and ISO date-times, as text.
     */
    private static int compareKeys(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
