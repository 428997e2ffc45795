/*
 * Adapts an old mapred input format to the new mapreduce API. The mapred class is recorded in the
 * configuration under OLD_INPUT_FORMAT_CLASS and made afresh, with a JobConf of the context's
 * configuration, for each call. Its splits are wrapped in OldToNewInputSplit, and its record reader
 * is adapted to a mapreduce RecordReader once initialize is called.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 *
 * <p>mapreduce InputFormat that wraps a mapred InputFormat.
 *
 */
public class OldToNewInputFormat<K, V> extends InputFormat<K, V> {
	public static final String OLD_INPUT_FORMAT_CLASS = "oracle.hadoop.loader.input.oldInputFormatClass";

	public static void setOldInputFormat(Configuration conf,
			Class<? extends org.apache.hadoop.mapred.InputFormat> oldInputFormatClass) {
		conf.setClass(OLD_INPUT_FORMAT_CLASS, oldInputFormatClass, org.apache.hadoop.mapred.InputFormat.class);
	}

	/**
	 * ReflectionUtils configures the format with the JobConf when it is JobConfigurable.
	 */
	protected org.apache.hadoop.mapred.InputFormat<K, V> getOldInputFormat(JobConf job) {
		return (org.apache.hadoop.mapred.InputFormat<K, V>) ReflectionUtils.newInstance(
				job.getClass(OLD_INPUT_FORMAT_CLASS, null, org.apache.hadoop.mapred.InputFormat.class), job);
	}

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
		final JobConf job = new JobConf(context.getConfiguration());
		final List<InputSplit> splits = new ArrayList<InputSplit>();
		for (org.apache.hadoop.mapred.InputSplit oldSplit : getOldInputFormat(job).getSplits(job, job.getNumMapTasks())) {
			splits.add(new OldToNewInputSplit(oldSplit));
		}
		return splits;
	}

	@Override
	public RecordReader<K, V> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		return new OldToNewRecordReader();
	}

	/**
	 * <p>Wrapper RecordReader that opens the mapred RecordReader of the split in initialize.
	 */
	class OldToNewRecordReader extends RecordReader<K, V> {
		protected org.apache.hadoop.mapred.RecordReader<K, V> oldRR;
		protected K key;
		protected V value;

		@Override
		public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
			final JobConf job = new JobConf(context.getConfiguration());
			oldRR = getOldInputFormat(job).getRecordReader(((OldToNewInputSplit) split).innerSplit, job, Reporter.NULL);
			key = oldRR.createKey();
			value = oldRR.createValue();
		}

		@Override
		public boolean nextKeyValue() throws IOException, InterruptedException {
			return oldRR.next(key, value);
		}

		@Override
		public K getCurrentKey() throws IOException, InterruptedException {
			return key;
		}

		@Override
		public V getCurrentValue() throws IOException, InterruptedException {
			return value;
		}

		@Override
		public float getProgress() throws IOException, InterruptedException {
			return oldRR.getProgress();
		}

		@Override
		public void close() throws IOException {
			oldRR.close();
		}
	}
}
