package fuck_you;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileNodeTest {

    @TempDir
    Path dir;

    @Test
    void refreshTellsWhetherTheFileChanged() throws Exception {
        File file = dir.resolve("a.txt").toFile();
        FileNode node = new FileNode(file);
        Files.write(file.toPath(), new byte[] {1, 2});
        assertTrue(node.refresh(file));
        assertEquals("a.txt", node.getName());
        assertEquals(2, node.getLength());
        assertFalse(node.refresh(file));

        long modified = file.lastModified();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertTrue(file.setLastModified(modified));
        assertTrue(node.refresh(file));
        assertEquals(3, node.getLength());

        assertTrue(file.delete());
        assertTrue(node.refresh(file));
        assertFalse(node.isExists());
        assertEquals(0, node.getLength());
    }

    @Test
    void directoryHasNoLength() {
        File sub = dir.toFile();
        FileNode node = new FileNode(sub);
        assertTrue(node.refresh(sub));
        assertTrue(node.isDirectory());
        assertEquals(0, node.getLength());
    }

    @Test
    void createChildBuildsATree() {
        FileNode root = new FileNode(dir.toFile());
        FileNode child = root.createChild(dir.resolve("b").toFile());
        FileNode grandchild = child.createChild(dir.resolve("b/c").toFile());
        assertNull(root.getParent());
        assertSame(child, grandchild.getParent());
        assertEquals(0, root.getDepth());
        assertEquals(2, grandchild.getDepth());
        assertEquals("c", grandchild.getName());
        assertEquals(0, child.getChildren().length);
        root.setChildren(new FileNode[] {child});
        assertArrayEquals(new FileNode[] {child}, root.getChildren());
    }

    @Test
    void nullFileIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new FileNode(null));
    }
}
