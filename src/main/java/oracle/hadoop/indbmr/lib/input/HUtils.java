/*
 * Resolves which input format class to instantiate from the job configuration, choosing between
 * the new mapreduce API and the old mapred API. Under the old API, the chosen mapred class is
 * recorded in the configuration and the OldToNewInputFormat adapter class is returned in its
 * place. HConstants holds the property names and defaults for these lookups.
 */
package oracle.hadoop.indbmr.lib.input;

import oracle.hadoop.loader.lib.input.OldToNewInputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class HUtils {

  /**
   * Falls back to the new-API TextInputFormat; Configuration.getClass throws if the configured
   * class does not implement InputFormat.
   */
  public static Class<? extends InputFormat<?,?>> getMapreduceInputFormatClass(Configuration c){
    return (Class<? extends InputFormat<?,?>>) c.getClass(HConstants.HADOOP_MAPREDUCE_INPUTFORMAT_CLASS,
            HConstants.DEFAULT_HADOOP_MAPREDUCE_INPUTFORMAT_CLASS, InputFormat.class);
  }

  public static Class<? extends org.apache.hadoop.mapred.InputFormat<?,?>> getMapredInputFormatClass(Configuration c){
    return (Class<? extends org.apache.hadoop.mapred.InputFormat<?,?>>) c.getClass(HConstants.HADOOP_MAPRED_INPUTFORMAT_CLASS,
            HConstants.DEFAULT_HADOOP_MAPRED_INPUTFORMAT_CLASS, org.apache.hadoop.mapred.InputFormat.class);
  }

  /**
   * Defaults to false, so without the property the new mapreduce API is used.
   */
  public static boolean useMapredAPI(Configuration c){
    return c.getBoolean(HConstants.PROPERTY_USE_MAPRED_API,
            HConstants.DEFAULT_USE_MAPRED_API);
  }

  /**
   * Under the old API this modifies the given configuration before returning the adapter class, so
   * that same Configuration should be the one later passed to ReflectionUtils.newInstance. Being
   * static synchronized, concurrent calls are serialized on the HUtils class.
   */
  public static synchronized Class<? extends InputFormat> getInputFormatClass(Configuration configuration) {
    if (HUtils.useMapredAPI(configuration)) {
      OldToNewInputFormat.setOldInputFormat(configuration, getMapredInputFormatClass(configuration));

      return OldToNewInputFormat.class;
    } else {
      return getMapreduceInputFormatClass(configuration);
    }
  }

  public static class HConstants {
    public static final String HADOOP_MAPREDUCE_INPUTFORMAT_CLASS = "mapreduce.inputformat.class";
    public static final Class<? extends InputFormat<?, ?>> DEFAULT_HADOOP_MAPREDUCE_INPUTFORMAT_CLASS =
          TextInputFormat.class;

    public static final String HADOOP_MAPRED_INPUTFORMAT_CLASS = "mapred.input.format.class";
    public static final Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>> DEFAULT_HADOOP_MAPRED_INPUTFORMAT_CLASS =
            org.apache.hadoop.mapred.TextInputFormat.class;

    //Internal to HInputs: use the old mapred API (true) or the new mapreduce API (false)
    public static final String PROPERTY_NAMESPACE = "oracle.hadoop.indbmr.";
    public static final String PROPERTY_USE_MAPRED_API = PROPERTY_NAMESPACE + "useMapredAPI";
    public static final boolean DEFAULT_USE_MAPRED_API = false;


    //Internal to HInputs
    public static final String PROPERTY_INPUTSPLIT_CLASS = PROPERTY_NAMESPACE + "inputsplit.class";

    /**
     * HInput uses this when PROPERTY_INPUTSPLIT_CLASS is unset; it matches the splits produced by
     * the default TextInputFormat.
     */
    public static final Class<? extends InputSplit> DEFAULT_INPUTSPLIT_CLASS = FileSplit.class;
  }

 
}
