/*
 * Reads back a stream of serialized input splits and walks the records of each one. readSplits
 * gets the split class from the configuration or from a subclass override. It fills one reused
 * split instance per iteration, gets an input format from createInputFormat and hands both to
 * parseRows. parseRows opens a record reader on the split and passes every key/value pair to
 * parseFields, which subclasses override to interpret the record. The stream carries no count or
 * header, so reading stops only at end of file, and the split class must match the one the splits
 * were written with.
 */
package oracle.hadoop.indbmr.lib.input;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.SerializationFactory;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.ReflectionUtils;

/**
 *
 * <p> HInput de-serializes the input splits written by HInputSplits and
 *    reads the records of each split.
 *
 */
public class HInput<K, V> {
	protected boolean SERDE_CONFIGURED = false;

	/**
	 *
	 * <p> Cached input format instance; it is reused across splits when
	 * CACHE_INPUT_FORMAT is true. </p>
	 */
	protected InputFormat<K, V> inpFmt = null;
	/**
	 * Java initializes this to false, so unless it is set, createInputFormat builds a fresh input
	 * format for every split.
	 */
	protected boolean CACHE_INPUT_FORMAT;
	
	/**
	 * Created by the first parseRows call with that call's configuration, then shared by the
	 * record readers of all later splits.
	 */
	protected TaskAttemptContext dummyTaskAttemptContext=null;
	

	/**
	 *
	 *
	 * <li> 1. Get the Inputsplit Class name
	 * <li> 2. Instantiate that class using reflection
	 * <li> 3. de-serialize into the instantiated class
	 * <li> 4. Invoke the parseRows Method
	 *
	 * <p>Splits are read until the end of the stream.
	 *
	 * @param  configuration      the job configuration
	 * @param  splitsInputStream  stream of serialized splits
	 *
	 * @throws java.io.IOException if reading a split or its records fails
	 * @throws java.lang.InterruptedException if interrupted while reading records
	 */
	public void readSplits(final Configuration configuration, InputStream splitsInputStream)
			throws IOException, InterruptedException {
		final SerializationFactory factory = new SerializationFactory(configuration);
		Class<? extends InputSplit> splitClass = getInputSplitClass(configuration);

    System.out.println("split.getClass()=" + splitClass.getName());

		final BufferedInputStream bufferedInputStream = new BufferedInputStream(splitsInputStream);
		final Deserializer deserializer = factory.getDeserializer(splitClass);
		deserializer.open(bufferedInputStream);
		// One instance is made up front and passed to every deserialize call, and the return value
		// is ignored. Each split is therefore read into this same object, and parseRows must
		// finish with it before the next iteration overwrites it.
		final InputSplit deserializedSplit = ReflectionUtils.newInstance(splitClass, configuration);
		
		
		try {
			// The loop ends only through an exception. EOFException means no bytes remain. Any
			// other IOException or InterruptedException propagates after the finally block closes
			// the deserializer.
			while (true) {
				deserializer.deserialize(deserializedSplit);
				System.out.println("Goot new split: deserializedSplit.toString() = " + deserializedSplit.toString()+"\n\n");
				final InputFormat<K,V> inputFormat = createInputFormat(configuration);
				parseRows(configuration, inputFormat, deserializedSplit);
			}
		} catch (EOFException eof) {
			// the end of the stream ends the list of splits
			System.out.println("\nCaught EOFException: finished reading till end of file");
		} finally {
			deserializer.close();
		}
	}

	InputFormat<K, V> createInputFormat(Configuration configuration) {
		// Rebuilds the format when nothing is cached yet or caching is off; the class comes from
		// getInputFormatClass, which subclasses may fix to one class.
		if (inpFmt == null || !this.CACHE_INPUT_FORMAT) {
			inpFmt = (InputFormat<K, V>) ReflectionUtils.newInstance(getInputFormatClass(configuration), configuration);
		}
		return inpFmt;
	}
	

	protected Class<? extends InputFormat> getInputFormatClass(Configuration configuration) {
		return HUtils.getInputFormatClass(configuration);
	}

	/**
	 * Reads PROPERTY_INPUTSPLIT_CLASS and falls back to FileSplit; Configuration.getClass throws
	 * if the named class is not an InputSplit.
	 */
	protected Class<? extends org.apache.hadoop.mapreduce.InputSplit> getInputSplitClass(
			Configuration configuration) {
		return configuration
				.getClass(HUtils.HConstants.PROPERTY_INPUTSPLIT_CLASS, HUtils.HConstants.DEFAULT_INPUTSPLIT_CLASS, InputSplit.class);
	}

	void parseRows(Configuration configuration, InputFormat<K, V> inputFormat,
			InputSplit deserializedSplit) throws IOException, InterruptedException {
		K key = null;
		V value = null;
		
		if(dummyTaskAttemptContext==null){
			dummyTaskAttemptContext = new TaskAttemptContext(configuration, new TaskAttemptID());
		}

		final RecordReader<K, V> recordReader = inputFormat.createRecordReader(deserializedSplit,
				dummyTaskAttemptContext);
		
		// The mapreduce RecordReader contract needs initialize before the first nextKeyValue;
		// outside the framework this call has to be made here.
		recordReader.initialize(deserializedSplit, dummyTaskAttemptContext);

		try {
			while (recordReader.nextKeyValue()) {
				key = recordReader.getCurrentKey();
				value = recordReader.getCurrentValue();
				System.out.println("key=" + key + ", value=" + value);
				parseFields(configuration, key, value);
			}
		} finally {
			recordReader.close();
		}
	}

	/**
	 * The base version only reports that no field parsing is available; HInputFromHive overrides
	 * it to print each Hive column.
	 */
	void parseFields(Configuration configuration, K key, V value) {
        System.out.println("Cannot parse fields: no SerDe configured");
	}
}
