package kellinwood.zipio;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the zipio entry of the zipsigner library (not served): a named zip entry whose
 * content is read from a file.
 */
public class ZioEntry {
    private final String name;
    private final String sourceFilePath;

    public ZioEntry(String name, String sourceFilePath) {
        this.name = name;
        this.sourceFilePath = sourceFilePath;
    }

    public String getName() {
        return name;
    }

    /** Reads the entry's content from its source file. */
    public byte[] getData() throws IOException {
        return FileUtils.readFileToByteArray(new File(sourceFilePath));
    }
}
