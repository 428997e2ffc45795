/*
 * The library's example: writes the splits of the configured input format to a file, or reads a
 * splits file back and prints its records. Run from the project's root after `mvn package`:
 *   java -cp "target/classes:target/lib/*" example/HInputExample.java MODE SPLITS_FILE key=value...
 * MODE is write, read or read-hive; each key=value is set on the configuration.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;

import oracle.hadoop.indbmr.lib.input.HInput;
import oracle.hadoop.indbmr.lib.input.HInputFromHive;
import oracle.hadoop.indbmr.lib.input.HInputSplits;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;

public class HInputExample {
    public static void main(String[] args) throws Exception {
        final Configuration conf = new Configuration();
        for (int i = 2; i < args.length; i++) {
            final int eq = args[i].indexOf('=');
            conf.set(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        if (args[0].equals("write")) {
            new HInputSplits().writeSplits(new JobContext(conf, new JobID()), new FileOutputStream(args[1]));
        } else if (args[0].equals("read")) {
            new HInput<Object, Object>().readSplits(conf, new FileInputStream(args[1]));
        } else if (args[0].equals("read-hive")) {
            new HInputFromHive().readSplits(conf, new FileInputStream(args[1]));
        } else {
            throw new IllegalArgumentException("mode must be write, read or read-hive: " + args[0]);
        }
    }
}
