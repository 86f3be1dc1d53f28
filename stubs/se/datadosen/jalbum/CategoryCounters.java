// Stand-in of the host program's API: album objects counted by category.
package se.datadosen.jalbum;

import java.util.EnumMap;
import java.util.Map;

public class CategoryCounters {

    private final Map<Category, Integer> counts = new EnumMap<>(Category.class);

    void add(Category cat) {
        counts.merge(cat, 1, Integer::sum);
    }

    public int getCount(Category cat) {
        return counts.getOrDefault(cat, 0);
    }
}
