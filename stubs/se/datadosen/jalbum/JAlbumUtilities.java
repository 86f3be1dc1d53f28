// Stand-in of the host program's API: album tree utilities.
package se.datadosen.jalbum;

public class JAlbumUtilities {

    // Counts the included, visible children by category; recursive goes into subfolders.
    public static CategoryCounters countCategories(AlbumObject folder, boolean recursive) {
        CategoryCounters counters = new CategoryCounters();
        count(folder, recursive, counters);
        return counters;
    }

    private static void count(AlbumObject folder, boolean recursive, CategoryCounters counters) {
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && !ao.isHidden()) {
                counters.add(ao.getCategory());
                if (recursive && ao.isFolder()) {
                    count(ao, true, counters);
                }
            }
        }
    }
}
