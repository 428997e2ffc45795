/*
 * Tests the Hive input path against a running Hive metastore. The class setup registers an
 * external table over two comma-delimited text files with columns id int and name string. Each
 * test starts from conf, which carries only the metastore URI and a table name. The tests cover a
 * splits round trip through HInputFromHive, reading rows as HiveLazyRecordWrapper keys, and the
 * error for a missing table.
 */
package oracle.hadoop.loader.lib.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import oracle.hadoop.indbmr.lib.input.HInputFromHive;
import oracle.hadoop.indbmr.lib.input.HInputTest;
import oracle.hadoop.indbmr.lib.input.HUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs the Hive metastore that metastore/metastore starts, on localhost:$METASTORE_PORT. */
public class HiveToJavaInputFormatTest {
    static final String TABLE = "hinput_people";
    /**
     * Falls back to port 9083 when METASTORE_PORT is unset.
     */
    static final String URIS = "thrift://localhost:"
            + (System.getenv("METASTORE_PORT") == null ? "9083" : System.getenv("METASTORE_PORT"));

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void createTable() throws Exception {
        final File dir = tmp.newFolder("people");
        // Three rows in two files, so the table has at least two input files to read.
        Files.write(new File(dir, "a.txt").toPath(), "1,ann\n2,bob\n".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "3,cy\n".getBytes());

        final SerDeInfo serde = new SerDeInfo();
        serde.setSerializationLib(LazySimpleSerDe.class.getName());
        // The delimiter is a SerDe parameter, so it reaches the configuration through the SerDe
        // properties fetched from the metastore.
        serde.putToParameters(HiveWrapperUtils.HIVE_SERDE_PROPERTY_FIELD_DELIM, ",");
        final StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(Arrays.asList(new FieldSchema("id", "int", null), new FieldSchema("name", "string", null)));
        sd.setLocation(dir.toURI().toString());
        sd.setInputFormat(org.apache.hadoop.mapred.TextInputFormat.class.getName());
        sd.setOutputFormat(org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat.class.getName());
        sd.setSerdeInfo(serde);
        final Table table = new Table();
        table.setDbName("default");
        table.setTableName(TABLE);
        table.setTableType("EXTERNAL_TABLE");
        // Marked external so that dropping the table leaves the data folder alone.
        table.putToParameters("EXTERNAL", "TRUE");
        table.setSd(sd);

        final HiveMetaStoreClient client = new HiveMetaStoreClient(new HiveConf(conf(TABLE), HiveConf.class));
        try {
            // Drops any table of this name from an earlier run, with deleteData false and
            // ignoreUnknownTab true, so a first run does not fail.
            client.dropTable("default", TABLE, false, true);
            client.createTable(table);
        } finally {
            client.close();
        }
    }

    static Configuration conf(String tableName) {
        final Configuration conf = new Configuration();
        conf.set("hive.metastore.uris", URIS);
        // Only the table name is set; the input format, SerDe, columns and input folder come from
        // the metastore.
        conf.set(HiveWrapperUtils.PROPERTY_TABLE_NAME, tableName);
        return conf;
    }

    @Test
    public void hiveSplitsRoundTrip() throws Exception {
        final Configuration conf = conf(TABLE);
        conf.set(HUtils.HConstants.HADOOP_MAPREDUCE_INPUTFORMAT_CLASS, HiveToJavaInputFormat.class.getName());
        final String printed = HInputTest.roundTrip(conf, new HInputFromHive());
        // Each row is "id name"; it is split on the space to build the two field lines that are
        // expected once each, in column order.
        for (String row : new String[] {"1 ann", "2 bob", "3 cy"}) {
            final String[] fields = row.split(" ");
            assertEquals(printed, 1, HInputTest.count(printed,
                    "Field index=0, field name=id, field value=" + fields[0] + "\n"
                    + "Field index=1, field name=name, field value=" + fields[1] + "\n"));
        }
    }

    @Test
    public void recordsAsJavaValues() throws Exception {
        final HiveToJavaInputFormat format = new HiveToJavaInputFormat();
        final JobContext job = new JobContext(conf(TABLE), new JobID());
        final StringBuilder rows = new StringBuilder();
        for (InputSplit split : format.getSplits(job)) {
            // Each split gets its own task context, as a task would.
            final TaskAttemptContext context = new TaskAttemptContext(job.getConfiguration(), new TaskAttemptID());
            final RecordReader<HiveLazyRecordWrapper, ?> reader = format.createRecordReader(split, context);
            reader.initialize(split, context);
            while (reader.nextKeyValue()) {
                final HiveLazyRecordWrapper row = reader.getCurrentKey();
                // The column is declared int, so the value must come back as a Java Integer, not
                // text; get accepts a column name or an index.
                assertTrue(row.get("id") instanceof Integer);
                rows.append(row.get("id")).append('=').append(row.get(1)).append(' ');
            }
            reader.close();
        }
        // The order of rows across splits is not fixed, so the test sorts them before comparing;
        // trim drops the trailing space.
        final String[] sorted = rows.toString().trim().split(" ");
        Arrays.sort(sorted);
        assertEquals("[1=ann, 2=bob, 3=cy]", Arrays.toString(sorted));
    }

    @Test
    public void unknownTableIsReported() throws Exception {
        try {
            new HiveToJavaInputFormat().getSplits(new JobContext(conf("hinput_no_such_table"), new JobID()));
            fail("no error for a missing table");
        } catch (IOException exc) {
            // The message must name the missing table.
            assertTrue(exc.getMessage(), exc.getMessage().contains("hinput_no_such_table"));
        }
    }
}
