/*
 * Specializes the split reader for Hive tables. The input format and split class are fixed to
 * HiveToJavaInputFormat and OldToNewInputSplit, whatever the configuration says. Each record's key
 * is a lazily decoded Hive row whose columns are printed by position and name.
 */
package oracle.hadoop.indbmr.lib.input;

import java.util.Iterator;
import java.util.Map;

import oracle.hadoop.loader.lib.input.HiveLazyRecordWrapper;
import oracle.hadoop.loader.lib.input.HiveToJavaInputFormat;
import oracle.hadoop.loader.lib.input.OldToNewInputSplit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 *
 * A wrapper around getting rows from Hive splits.
 *
 */
public class HInputFromHive extends HInput<HiveLazyRecordWrapper, NullWritable> {
	protected Class<? extends InputFormat> getInputFormatClass(Configuration configuration) {
        return HiveToJavaInputFormat.class;
	}

	protected Class<? extends InputSplit> getInputSplitClass(
			Configuration configuration) {
        return OldToNewInputSplit.class;
	}


    /**
     * The value is always NullWritable and all data is in the key. Columns are visited in the
     * field map's iteration order, and key.get yields null for non-primitive columns.
     */
    void parseFields(Configuration configuration, HiveLazyRecordWrapper key, NullWritable value) {
		final Iterator<Map.Entry<Integer, String>> iterator = key.getFieldMap().entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<Integer, String> entry = iterator.next();

            final Integer fieldOrderNum = entry.getKey();
			final String fieldName = entry.getValue();
            System.out.println("Field index=" + fieldOrderNum + ", field name=" + fieldName +
                ", field value=" + key.get(fieldName));
		}
	}
}
