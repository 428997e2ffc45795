/*
 * Presents a Hive table as a mapreduce input format whose keys are HiveLazyRecordWrapper rows and
 * whose values are always NullWritable. getSplits and createRecordReader both go through
 * getInnerInputFormat. That method wraps the table's old mapred input format, named in the
 * configuration, in an OldToNewInputFormat adapter and caches it. Each record reader delegates
 * positioning and progress to the inner reader, and in getCurrentKey runs the inner value through
 * the table's SerDe. The SerDe, its struct inspector and the inner format are instance state,
 * created on first use and shared by every reader this instance creates.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.utils.hive.HiveMetadataFetcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 *
 * <p>InputFormat class that wraps the input format of a Hive table and
 * deserializes each record with the table's SerDe into a
 * {@link HiveLazyRecordWrapper}.
 *
 * The inner input format class is read from the
 * {@link HiveWrapperUtils#PROPERTY_HIVE_INPUTFORMAT_CLASS} property.
 *
 */
public class HiveToJavaInputFormat extends InputFormat<HiveLazyRecordWrapper, NullWritable> {
	protected static final Log LOG = LogFactory.getLog(HiveToJavaInputFormat.class);



	/**
	 * Because REUSE_INNER_INPUT_FORMAT is true, the configuration seen on the first
	 * getInnerInputFormat call decides the inner class for the lifetime of this instance.
	 */
	protected InputFormat<?, ? extends NullWritable> m_innerInputFormat = null;
	
	//SerDe and its object inspector are initialized by the first record reader
	//and reused by later ones
	protected SerDe m_serDe = null;

	protected StructObjectInspector m_structObjectInspector = null;
	protected StructObjectInspector m_std_structObjectInspector = null;
	
	// switches for reusing cached objects
	protected static final boolean REUSE_INNER_INPUT_FORMAT = true;
	protected static final boolean REUSE_INNER_SERDE = true;
	protected static final boolean REUSE_INDEXED_RECORD = true;



	/**
	 *
	 * <p>Wrapper RecordReader that deserializes the values of the inner RecordReader with the Hive SerDe.
	 */
	class HiveToJavaRecordReader extends RecordReader<HiveLazyRecordWrapper, NullWritable> {

        /**
         * Position-to-name map built from the columns property; this one map instance is handed to
         * every wrapper this reader creates.
         */
        Map<Integer, String> fieldPosMap = null;

		protected final RecordReader<?, ? extends Writable> // Writable, because the values are passed to the Hive SerDe
		innerRR;

        /**
         * One wrapper per reader, reused across records, so a key returned earlier shows the
         * latest row once getCurrentKey is called again.
         */
        HiveLazyRecordWrapper lazyIndexedRecord ;
		
		
		public HiveToJavaRecordReader(Configuration conf,final RecordReader<?, ? extends Writable> rr) throws IOException {
			this.innerRR = rr;
			// Called before any Hive property is read from conf, as in the other entry points of
			// this class.
			HiveMetadataFetcher.getHiveMetaStoreData(conf);

			// conf.getStrings splits the comma-separated columns value, so "id,name" yields {0=id,
			// 1=name}. An unset property returns null, and the loop then throws
			// NullPointerException.
			final String[] fieldNames =
					conf.getStrings(HiveWrapperUtils.HIVE_SERDE_PROPERTY_LIST_COLUMNS);

			// map column positions to column names
			fieldPosMap = new HashMap<Integer, String>();
			int pos = 0;
			for (String columnName : fieldNames) {
                fieldPosMap.put(pos++,columnName);

			}

			// The first reader of this input format that sets up the SerDe and its inspector
			// without error keeps them; later readers reuse them. HInput builds a new input format
			// per split unless caching is on, so there the SerDe is rebuilt for each split.
			if (m_structObjectInspector == null) {
				m_serDe = ReflectionUtils.newInstance(getInnerSerdeClass(conf), conf);
                // initialize the SerDe
                try {
                    // The properties come from retreiveSerdeProperties; a SerDeException here is
                    // turned into an IOException.
                    m_serDe.initialize(conf, retreiveSerdeProperties(conf));
                } catch (SerDeException exc) {
                    throw new IOException("Error initializing serde");
                }


				ObjectInspector foi;
				try {
					foi = m_serDe.getObjectInspector();
				} catch (SerDeException exc) {
					throw new IOException("Error getting serde's object inspector");
				}
				// The wrapper reads columns through a StructObjectInspector, so any other category
				// is rejected before the cast.
				if (foi.getCategory() != ObjectInspector.Category.STRUCT) {
					throw new
					IOException("Can only deserialize struct types, but got: " + foi.getTypeName());
				}
                m_structObjectInspector = (StructObjectInspector) foi;
			}

		}

		@Override
		public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
			innerRR.initialize(split, context);

		}

		@Override
		public boolean nextKeyValue() throws IOException, InterruptedException {
			// Moves only the inner reader; nothing is deserialized until getCurrentKey is called.
			return innerRR.nextKeyValue();
		}

		@Override
		public HiveLazyRecordWrapper getCurrentKey() throws IOException,
				InterruptedException {
			// Each call deserializes the inner reader's current value again, so calling
			// getCurrentKey twice for one record runs the SerDe twice.
			final Writable writable = innerRR.getCurrentValue();
			// deserialize the inner value with the SerDe
			try {
				Object deserializedInnerObject = m_serDe.deserialize(writable);
				// Since REUSE_INDEXED_RECORD is true, only the first record allocates a wrapper;
				// later records just replace its inner row object.
				if (REUSE_INDEXED_RECORD && lazyIndexedRecord != null) {
					lazyIndexedRecord.setInnerDeserializedObject(deserializedInnerObject);
				} else {
                    lazyIndexedRecord = new HiveLazyRecordWrapper(deserializedInnerObject,m_structObjectInspector, fieldPosMap);
				}
				return lazyIndexedRecord;
			}
			catch (SerDeException e) {
				throw new IOException(e);
			}			
		}

		@Override
		public NullWritable getCurrentValue() throws IOException, InterruptedException {
			return NullWritable.get();
		}

		@Override
		public float getProgress() throws IOException, InterruptedException {
			return innerRR.getProgress();
		}

		@Override
		public void close() throws IOException {

			innerRR.close();
		}
	}






	/**
	 * <p>Creates a RecordReader that wraps the RecordReader of the inner input format.
     */
	@Override
	public RecordReader<HiveLazyRecordWrapper, NullWritable> createRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException, InterruptedException {
		// The inner reader is created first; the wrapper's constructor may then set up the shared
		// SerDe from the task configuration.
		return new HiveToJavaRecordReader(
                    context.getConfiguration(),getInnerRecordReader(split, context));
	}

	public HiveToJavaInputFormat() {
	}



	/**
	 * <p>Gets Hive splits based on Hive table metadata and InputFormat settings.
	 * </p>
     *
	 * @param context A job context.
	 * @return The list of input splits.
	 * @throws IOException If fails to retrieve data from the Hive metastore.
	 * @throws IOException If fails to create an underlying
	 *                                              input format.
	 * @throws InterruptedException If interrupted while creating underlying
	 *                                              splits.
	 */
	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException,
			InterruptedException {

		HiveMetadataFetcher.getHiveMetaStoreData(context.getConfiguration());

		// Splits are whatever the wrapped OldToNewInputFormat returns; they are not re-wrapped
		// here.
		return this.getInnerInputFormat(context).getSplits(context);
	}


	/**
	 * <p>Gets inner Hive InputFormat specified by metadata and user settings.
	 *
	 * @param context A JobContext.
	 * @return The Hive input format.
	 * @throws IOException If fails to instantiate the Hive InputFormat.
	 */
	protected InputFormat<?, ? extends Writable> getInnerInputFormat(JobContext context) throws IOException {
		if (!REUSE_INNER_INPUT_FORMAT || m_innerInputFormat == null) {
        Configuration conf = context.getConfiguration();
        HiveMetadataFetcher.getHiveMetaStoreData(conf);

                // wrap the old mapred input format of the Hive table
                OldToNewInputFormat.setOldInputFormat(conf, getInnerOldInputFormatClass(context));
                m_innerInputFormat = ReflectionUtils.newInstance(OldToNewInputFormat.class, conf);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Inner input format class: " + m_innerInputFormat.getClass().getCanonicalName());
			}

		}
		return m_innerInputFormat;
	}


	protected Class<? extends org.apache.hadoop.mapred.InputFormat> getInnerOldInputFormatClass(
			JobContext context) throws IOException {
				HiveMetadataFetcher.getHiveMetaStoreData(context.getConfiguration());
		// Reads PROPERTY_HIVE_INPUTFORMAT_CLASS and defaults to the mapred TextInputFormat; this
		// two-argument getClass performs no interface check.
		return (Class<? extends org.apache.hadoop.mapred.InputFormat>) context
				.getConfiguration().getClass(HiveWrapperUtils.PROPERTY_HIVE_INPUTFORMAT_CLASS,
						HiveWrapperUtils.DEFAULT_OLD_INPUT_FORMAT_CLASS);
	}


	protected Class<? extends InputFormat> getInnerNewInputFormatClass(JobContext context) {
		return (Class<? extends InputFormat>) context.getConfiguration().getClass(
				HiveWrapperUtils.PROPERTY_HIVE_INPUTFORMAT_CLASS,
				HiveWrapperUtils.DEFAULT_NEW_INPUT_FORMAT_CLASS);
	}


	protected Class<? extends SerDe> getInnerSerdeClass(Configuration conf) throws IOException {
		HiveMetadataFetcher.getHiveMetaStoreData(conf);
		// Defaults to LazySimpleSerDe when PROPERTY_INNER_SERDE_CLASS is unset.
		return (Class<? extends SerDe>) conf.getClass(
				HiveWrapperUtils.PROPERTY_INNER_SERDE_CLASS,
				HiveWrapperUtils.DEFAULT_SERDE_CLASS);
	}



	/**
	 *
	 * <p>Creates the RecordReader of the inner input format.
	 *
	 * @see InputFormat#createRecordReader(org.apache.hadoop.mapreduce.InputSplit
	 *      , org.apache.hadoop.mapreduce.TaskAttemptContext)
	 */
	protected RecordReader<?, ? extends Writable> getInnerRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException, InterruptedException {
		return getInnerInputFormat(context).createRecordReader(split, context);
	}

    /**
     * Builds the SerDe properties from PROPERTY_SERDE_PROP_COUNT indexed pairs. With a count of 2
     * it copies the name and value keys suffixed ".0" and ".1". The columns and column types are
     * set afterwards and override any indexed entry with the same name. Properties rejects null,
     * so every listed name and value, and both column properties, must be present.
     */
    protected Properties retreiveSerdeProperties(Configuration conf){
        Properties serdeProperties = new Properties();
        int propCnt = conf.getInt(HiveWrapperUtils.PROPERTY_SERDE_PROP_COUNT, 0);
        for (int i = 0; i < propCnt; i++){
            serdeProperties.setProperty(
                conf.get(HiveWrapperUtils.PROPERTY_SERDE_PROP_NAME+"."+i),
                conf.get(HiveWrapperUtils.PROPERTY_SERDE_PROP_VAL+"."+i)
            );
        }
        serdeProperties.setProperty(HiveWrapperUtils.HIVE_SERDE_PROPERTY_LIST_COLUMNS,
            conf.get(HiveWrapperUtils.HIVE_SERDE_PROPERTY_LIST_COLUMNS));
        serdeProperties.setProperty(HiveWrapperUtils.HIVE_SERDE_PROPERTY_LIST_COLUMN_TYPES,
            conf.get(HiveWrapperUtils.HIVE_SERDE_PROPERTY_LIST_COLUMN_TYPES));
        return serdeProperties;
    }
}
