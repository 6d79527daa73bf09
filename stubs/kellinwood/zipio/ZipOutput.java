package kellinwood.zipio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the zipio output of the zipsigner library (not served): a zip file being written.
 */
public class ZipOutput {
    private final ZipOutputStream out;

    public ZipOutput(File file) throws IOException {
        out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    /** Adds one entry with the given content. */
    public void write(String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    public void close() throws IOException {
        out.close();
    }
}
