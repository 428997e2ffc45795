/*
 * Tests that splits written by HInputSplits can be read back, by counting the lines that the
 * reader prints. roundTrip serializes the splits of a configuration into memory, feeds them to an
 * HInput while System.out is captured, and returns the captured text. The helpers build a two-file
 * text input, count substrings and check for file handles left open under a folder. The second
 * test switches to the mapred API and wraps splits in OldToNewInputSplit.
 */
package oracle.hadoop.indbmr.lib.input;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import oracle.hadoop.loader.lib.input.OldToNewInputSplit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HInputTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the splits of conf's input format, reads them back with reader, returns what it printed. */
    public static String roundTrip(Configuration conf, HInput<?, ?> reader) throws Exception {
        // Splits are held in memory only, so no splits file is left on disk.
        final ByteArrayOutputStream splits = new ByteArrayOutputStream();
        new HInputSplits().writeSplits(new JobContext(conf, new JobID()), splits);
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what readSplits prints, with autoflush on so each println reaches the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            reader.readSplits(conf, new ByteArrayInputStream(splits.toByteArray()));
        } finally {
            // Restoring in finally keeps later tests printing to the real stdout even if
            // readSplits throws.
            System.setOut(stdout);
        }
        return printed.toString();
    }

    public static int count(String text, String part) {
        // The -1 limit keeps trailing empty strings, so a match at the end is counted: "a,b,"
        // split on "," gives 3 pieces, so 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Two files with three lines in all ("one", "two", "three"), so a reader that skips a file or
     * reads one twice fails assertEachLineOnce.
     */
    Configuration textFolder() throws Exception {
        final File dir = tmp.newFolder("text");
        Files.write(new File(dir, "a.txt").toPath(), "one\ntwo\n".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "three\n".getBytes());
        final Configuration conf = new Configuration();
        conf.set("mapred.input.dir", dir.toURI().toString());
        return conf;
    }

    void assertEachLineOnce(String printed) {
        assertEquals(printed, 3, count(printed, "key="));
        for (String line : new String[] {"one", "two", "three"}) {
            assertEquals(printed, 1, count(printed, ", value=" + line + "\n"));
        }
    }

    /** Counts this process's open files under dir (Linux /proc). */
    static long openFilesUnder(File dir) throws IOException {
        // Canonical because /proc symlinks resolve to real paths, which may differ from the
        // temporary folder's path.
        final Path root = dir.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(root);
                } catch (IOException gone) {
                    // A descriptor can close between listing and reading its link; it no longer
                    // counts as open.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void textSplitsRoundTrip() throws Exception {
        assertEachLineOnce(roundTrip(textFolder(), new HInput<Object, Object>()));
        // Any handle still open under the temporary folder after reading means a record reader was
        // not closed.
        assertEquals("record readers left open", 0, openFilesUnder(tmp.getRoot()));
    }

    @Test
    public void mapredSplitsRoundTrip() throws Exception {
        final Configuration conf = textFolder();
        conf.setBoolean(HUtils.HConstants.PROPERTY_USE_MAPRED_API, true);
        conf.set(HUtils.HConstants.PROPERTY_INPUTSPLIT_CLASS, OldToNewInputSplit.class.getName());
        assertEachLineOnce(roundTrip(conf, new HInput<Object, Object>()));

        // the mapred format named under the old API's own key is the one used
        conf.set("mapred.input.format.class", KeyValueTextInputFormat.class.getName());
        final String printed = roundTrip(conf, new HInput<Object, Object>());
        // KeyValueTextInputFormat splits at a tab; "three" has none, so the whole line is the key
        // and the value is empty.
        assertEquals(printed, 1, count(printed, "key=three, value=\n"));
    }
}
