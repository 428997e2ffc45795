/*
 * Produces the split stream that HInput consumes. It asks the configured input format for its
 * splits and serializes them back to back onto an output stream, with no count or separator, so
 * the reader finds the end by hitting EOF. The input format class is resolved through HUtils,
 * which may substitute an adapter for an old mapred format.
 */
package oracle.hadoop.indbmr.lib.input;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.serializer.SerializationFactory;
import org.apache.hadoop.io.serializer.Serializer;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 *
 * <p> HInputSplits gets the input splits of the configured input format and
 *    serializes them to a stream.
 *
 */
public class HInputSplits {

	/**
	 *
	 * <p> 1. getSplits
	 * 2. serialize
	 *
	 * @param  jobCtx              the job context
	 * @param  splitsOutputStream  stream the splits are written to
	 *
	 * @throws java.io.IOException if getting or writing the splits fails
	 * @throws java.lang.InterruptedException if interrupted while getting the splits
	 */

	public void writeSplits(JobContext jobCtx, OutputStream splitsOutputStream)
			throws IOException, InterruptedException {
		final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(splitsOutputStream);
		final Configuration configuration = jobCtx.getConfiguration();
		final List<InputSplit> splits = getSplits(jobCtx);

		final SerializationFactory factory = new SerializationFactory(configuration);
		// The serializer is picked from the first split's class, so all splits are expected to
		// share that class. The list must not be empty, or get(0) throws
		// IndexOutOfBoundsException. The reader must be configured with the same class, for
		// example FileSplit for the default TextInputFormat.
		Class<? extends InputSplit> splitClass = splits.get(0).getClass();
		Serializer serializer = factory.getSerializer(splitClass);
    System.out.println("split.getClass()=" + splitClass.getName() + ", serialiazer= " + serializer);

		serializer.open(bufferedOutputStream);

		for (InputSplit nextSplit : splits) {
			serializer.serialize(nextSplit);
      System.out.println("split.toString() = " + nextSplit.toString());
		}
		// Closing the serializer pushes out the bytes the BufferedOutputStream still holds;
		// without it, trailing splits could stay in the buffer.
		serializer.close();
	}

	public List<InputSplit> getSplits(JobContext jobCtx) throws IOException, InterruptedException {
		final Configuration configuration = jobCtx.getConfiguration();
		InputFormat<?, ?> inputFormat = createInputFormat(configuration);
		return inputFormat.getSplits(jobCtx);
	}

	protected InputFormat<?, ?> createInputFormat(
			
			Configuration configuration) { 
		
		Class<? extends InputFormat> iFmtClass=HUtils.getInputFormatClass(configuration);
		return ReflectionUtils.newInstance(iFmtClass, configuration);
	}


}
