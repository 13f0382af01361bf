/*
 * Checks the file helpers against real files in a temporary folder: writing, appending and reading
 * text, copying, making folders, and deleting trees with or without one file kept. It also checks
 * the null and empty tests of ArrayUtils. Each test builds its files through write, then asserts
 * both what the helpers return and what ends up on disk.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileUtils reads Build.VERSION, so it runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    /**
     * Each test gets a fresh, empty root folder, which is removed after the test, so files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Overwrites rather than appends, and returns the same File so a test can create it and keep
     * it in one step.
     */
    private File write(File file, String text) {
        FileUtils.writeStringToFile(file.getPath(), text, false);
        return file;
    }

    @Test
    public void writesTextIntoNewFolderAppendsAndReadsBackWithoutLineSeparators() {
        // None of the folders on this path exist yet, so the first write must create new/dir
        // itself.
        String path = new File(temp.getRoot(), "new/dir/notes.txt").getPath();
        assertTrue(FileUtils.writeStringToFile(path, "first\nsecond\n", false));
        assertTrue(FileUtils.writeStringToFile(path, "third", true));
        // Lines are read back joined with their separators dropped: "first\nsecond\n" and then the
        // appended "third" read as "firstsecondthird".
        assertEquals("firstsecondthird", FileUtils.readFileToString(path));
        FileUtils.writeStringToFile(path, "only", false);
        assertEquals("only", FileUtils.readFileToString(path));
        // A file that does not exist reads as an empty string rather than failing.
        assertEquals("", FileUtils.readFileToString(new File(temp.getRoot(), "missing").getPath()));
    }

    @Test
    public void copiesIntoNewNestedFolderAndOverAnExistingFile() {
        File source = write(new File(temp.getRoot(), "source.txt"), "new");
        File dest = new File(temp.getRoot(), "a/b/dest.txt");
        assertTrue(FileUtils.copyFile(source, dest));
        assertEquals("new", FileUtils.readFileToString(dest.getPath()));
        // The destination is made longer than the source, so the next copy must replace its whole
        // content and not only its first bytes.
        write(dest, "older and longer");
        assertTrue(FileUtils.copyFile(source, dest));
        assertEquals("new", FileUtils.readFileToString(dest.getPath()));
        // A missing source makes copyFile return false.
        assertFalse(FileUtils.copyFile(new File(temp.getRoot(), "missing"), dest));
    }

    @Test
    public void makesFolders() throws IOException {
        File dir = new File(temp.getRoot(), "dir");
        FileUtils.ensureDirectory(dir);
        // A second call on a folder that already exists must not throw.
        FileUtils.ensureDirectory(dir);
        assertTrue(dir.isDirectory());
        try {
            // ensureDirectory makes only the last folder, so a path whose parent is missing is
            // expected to throw IOException.
            FileUtils.ensureDirectory(new File(temp.getRoot(), "no/parent"));
            fail("a missing parent must fail");
        } catch (IOException expected) {
        }

        String file = new File(temp.getRoot(), "x/y/file.txt").getPath();
        // Given a file path, ensureDirectoryExists creates the folders above the file (x/y here)
        // but not the file itself, and it returns true again once they exist.
        assertTrue(FileUtils.ensureDirectoryExists(file));
        assertTrue(new File(temp.getRoot(), "x/y").isDirectory());
        assertFalse(new File(file).exists());
        assertTrue(FileUtils.ensureDirectoryExists(file));
        // A bare file name has no parent folder to make, so the result is false. For the same
        // reason, getParentPath gives "" for it below.
        assertFalse(FileUtils.ensureDirectoryExists("file.txt"));
        assertEquals("a" + File.separator + "b", FileUtils.getParentPath("a" + File.separator + "b" + File.separator + "c.txt"));
        assertEquals("", FileUtils.getParentPath("c.txt"));
    }

    @Test
    public void deletesTreesWithAndWithoutTheFolderAndKeepsTheException() {
        File root = temp.getRoot();
        File keep = write(new File(root, "a/b/keep.txt"), "keep");
        File gone = write(new File(root, "a/gone.txt"), "gone");
        File other = write(new File(root, "c/d/other.txt"), "other");

        // Keeps keep.txt and the folders a and a/b above it, and removes everything else,
        // including c, which becomes empty once c/d/other.txt is gone.
        FileUtils.deleteExcept(root, keep);
        assertTrue(keep.exists());
        assertFalse(gone.exists());
        assertFalse(other.exists());
        assertFalse(new File(root, "c").exists());

        File tree = new File(root, "a");
        // With false, the contents of a are emptied but the folder itself stays. The one-argument
        // call below removes the folder as well.
        FileUtils.deleteRecursively(tree, false);
        assertTrue(tree.isDirectory());
        assertEquals(0, tree.list().length);
        write(new File(tree, "x/y.txt"), "y");
        FileUtils.deleteRecursively(tree);
        assertFalse(tree.exists());
    }

    @Test
    public void arraysAreEmptyWhenNullOrWithoutElements() {
        // null counts as empty, just like an array with no elements.
        assertTrue(ArrayUtils.isEmpty(null));
        assertTrue(ArrayUtils.isEmpty(new String[0]));
        assertFalse(ArrayUtils.isNotEmpty(new String[0]));
        assertTrue(ArrayUtils.isNotEmpty(new String[] {"a"}));
        assertFalse(ArrayUtils.isEmpty(new String[] {"a"}));
    }
}
