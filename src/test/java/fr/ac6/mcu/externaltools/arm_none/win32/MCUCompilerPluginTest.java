/*
 * Tests the compiler plug-in by calling its static methods through one Host, which starts the
 * framework once before all tests and stops it after them. Tests that stop the plug-in's bundle
 * start it again so later tests find it running. The compiler-location test creates entries in the
 * bundle's tools folder, checks the platform log, and removes the entries afterwards.
 */
package fr.ac6.mcu.externaltools.arm_none.win32;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MCUCompilerPluginTest {

    /**
     * The bundle is installed by reference from target/classes, so entries created here are what
     * the plug-in sees as its tools folder.
     */
    private static final File TOOLS = new File("target/classes/tools").getAbsoluteFile();

    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = new Host();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.framework.stop();
        host.framework.waitForStop(0);
    }

    @Test
    public void startSetsAndStopClearsTheSharedInstance() throws Exception {
        assertNotNull(host.call("getDefault"));
        host.plugin.stop();
        assertNull(host.call("getDefault"));
        host.plugin.start();
        assertNotNull(host.call("getDefault"));
    }

    @Test
    public void uniqueIdentifierIsTheSymbolicNameOrTheDeclaredId() throws Exception {
        assertEquals(host.plugin.getSymbolicName(), host.call("getUniqueIdentifier"));
        host.plugin.stop();
        // While stopped, the identifier falls back to the declared constant; restarting afterwards
        // keeps later tests valid.
        assertEquals(MCUCompilerPlugin.PLUGIN_ID, host.call("getUniqueIdentifier"));
        host.plugin.start();
    }

    @Test
    public void toolsLocationIsTheBundlesToolsFolder() throws Exception {
        assertEquals(TOOLS.getPath(), host.call("getToolsLocation"));
    }

    @Test
    public void compilerLocationPicksAnInstallationOrLogs() throws Exception {
        File other = new File(TOOLS, "other");
        File plain = new File(TOOLS, "gcc-arm-none-eabi-file");
        File first = new File(TOOLS, "gcc-arm-none-eabi-10");
        File second = new File(TOOLS, "gcc-arm-none-eabi-12");
        try {
            // A non-matching folder and a matching plain file must both be ignored, so no
            // installation is found yet.
            assertTrue(other.mkdir() && plain.createNewFile());
            assertNull(host.call("getCompilerLocation"));
            assertTrue(logOf("does not contain any compiler installation"));
            assertTrue(first.mkdir());
            assertEquals(new File(first, "bin").getPath(), host.call("getCompilerLocation"));
            assertTrue(second.mkdir());
            // With two installations either may be chosen, so the pattern accepts the bin folder
            // of 10 or 12.
            assertTrue(((String) host.call("getCompilerLocation")).matches(".*/gcc-arm-none-eabi-1[02]/bin"));
            assertTrue(logOf("contains multiple compiler installation"));
        } finally {
            for (File file : new File[] {other, plain, first, second}) {
                file.delete();
            }
        }
    }

    private static boolean logOf(String text) throws Exception {
        String log = Files.readString(Host.LOG.toPath());
        // Only text after the last "!ENTRY" counts, so an older message cannot pass; with no
        // entry, substring(-1) throws.
        return log.substring(log.lastIndexOf("!ENTRY")).contains(text);
    }

    @Test
    public void fixFileURLTakesFilesOnly() throws Exception {
        // Called directly rather than through the bundle; the space becomes %20, and a jar: URL is
        // rejected.
        assertEquals("file:/a%20b", MCUCompilerPlugin.fixFileURL(new URL("file:/a b")).toString());
        assertThrows(IllegalArgumentException.class, () -> MCUCompilerPlugin.fixFileURL(new URL("jar:file:/p.jar!/tools")));
    }
}
