/*
 * Wraps a stored path string and derives from it a File and the file's extension; getExtension
 * goes through getFile, so only the last name part is looked at.
 */
package dalveza.portfolio.util;

import java.io.File;

/**
 * An asset's stored path as a file of this machine.
 */
public class PortfolioPath {
    private final String path;

    public PortfolioPath(String path) {
        this.path = path;
    }

    /**
     * The file name's extension without the dot, or null when it has none.
     */
    public String getExtension() {
        String name = getFile().getName();
        int dot = name.lastIndexOf('.');
        // Examples: "a/b.tar.gz" gives "gz", ".profile" gives "profile", a name ending in a dot
        // gives the empty string, and "dir.x/file" gives null.
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /**
     * The stored path (a plain absolute path here) as a file.
     */
    public File getFile() {
        return new File(path);
    }
}
