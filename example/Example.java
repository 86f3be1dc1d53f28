import java.io.File;

import se.datadosen.jalbum.AlbumBean;
import se.datadosen.jalbum.AlbumObject;

// The start: does the host program's part for one album, on the host stand-in of stubs/, and no
// more. Run it from the project folder: java -cp target/classes Example IMAGES OUT
public class Example {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: java -cp target/classes Example IMAGES OUT");
            System.exit(2);
        }
        AlbumBean engine = new AlbumBean(new File(args[0]), new File(args[1]), new File("src/main/resources"));
        Util util = new Util(engine);
        util.startSearch(new File(engine.getOutputDirectory(), "res/search.js"));
        AlbumObject root = engine.getRootFolder();
        writeFolder(engine, util, root);
        util.stopSearch();
        int zipped = util.zipIt(root, "album.zip", "album");
        System.out.println("Zipped " + zipped + " files into album.zip");
    }

    // What the host does for each included folder, root first, while writing its pages.
    private static void writeFolder(AlbumBean engine, Util util, AlbumObject folder) {
        engine.setCurrentFolder(folder);
        util.addImageLinks(folder, false);
        util.copyFolderImages(folder, "folderimage.jpg", "1200x400", util.folderThumbFileName, util.folderThumbSize);
        util.startPageSearch(folder.getPathFromRoot());
        for (AlbumObject ao : folder.getChildren()) {
            if (!ao.isFolder() && ao.isIncluded()) {
                util.addSearchItem(ao.getName(), new String[] { (String) ao.getVars().get("title"), ao.getComment() });
            }
        }
        util.stopPageSearch();
        System.out.println("/" + folder.getPathFromRoot());
        System.out.println("  breadcrumb: " + util.getBreadcrumbPath(folder));
        System.out.println("  counts: " + util.getCounts(folder));
        System.out.println("  navigation: " + util.getNavigation(folder));
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isFolder() && ao.isIncluded()) {
                writeFolder(engine, util, ao);
            }
        }
    }
}
