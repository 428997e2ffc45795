/*
 * A mapreduce input split that holds an old mapred split. It is Writable, so it serializes as the
 * inner split's class name followed by the inner split, and reads both back into this instance.
 */
package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 *
 * <p>mapreduce InputSplit that wraps a mapred InputSplit.
 *
 */
public class OldToNewInputSplit extends InputSplit implements Writable {
	protected org.apache.hadoop.mapred.InputSplit innerSplit;

	public OldToNewInputSplit() {
	}

	public OldToNewInputSplit(org.apache.hadoop.mapred.InputSplit innerSplit) {
		this.innerSplit = innerSplit;
	}

	@Override
	public long getLength() throws IOException {
		return innerSplit.getLength();
	}

	@Override
	public String[] getLocations() throws IOException {
		return innerSplit.getLocations();
	}

	public void write(DataOutput out) throws IOException {
		Text.writeString(out, innerSplit.getClass().getName());
		innerSplit.write(out);
	}

	public void readFields(DataInput in) throws IOException {
		final String innerSplitClassName = Text.readString(in);
		try {
			innerSplit = (org.apache.hadoop.mapred.InputSplit) ReflectionUtils.newInstance(
					Class.forName(innerSplitClassName), null);
		} catch (ClassNotFoundException exc) {
			throw new IOException("Split class not found: " + innerSplitClassName, exc);
		}
		innerSplit.readFields(in);
	}

	@Override
	public String toString() {
		return String.valueOf(innerSplit);
	}
}
