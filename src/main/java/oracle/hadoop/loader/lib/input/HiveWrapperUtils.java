/*
 * Holds the configuration keys and defaults shared by the Hive input wrapper classes. These cover
 * where the table's input format, SerDe class and extra SerDe properties are stored, plus the
 * standard Hive SerDe parameter names.
 */
package oracle.hadoop.loader.lib.input;

import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class HiveWrapperUtils {

    //Whether Hive input formats use the new Hadoop mapreduce API
    public static final boolean HIVE_USES_NEW_HADOOP_MAPREDUCE_API = false;

    //Inner InputFormat class taken from the Hive table metadata
    protected static final String PROPERTY_BASE = "oracle.hadoop.loader.input.hive";
    /**
     * HiveToJavaInputFormat reads this as an old mapred InputFormat class and wraps it in
     * OldToNewInputFormat.
     */
    public static final String PROPERTY_HIVE_INPUTFORMAT_CLASS = PROPERTY_BASE +".inputFormatClassFromHive";

    public static final String PROPERTY_INNER_STORAGEHANDLER_CLASS = PROPERTY_BASE +".storageHandlerClass";

    public static final String PROPERTY_INNER_SERDE_CLASS = PROPERTY_BASE +".serdeClass";

    public static final String PROPERTY_DB_NAME = PROPERTY_BASE +".databaseName";

    public static final String PROPERTY_TABLE_NAME = PROPERTY_BASE +".tableName";

    /**
     * Indexed SerDe properties: the count gives n, and for each i from 0 to n-1 the name and value
     * keys with suffix "." + i hold one pair.
     */
    public static final String PROPERTY_SERDE_PROP_COUNT = PROPERTY_BASE +".serdeProperty.count";
    public static final String PROPERTY_SERDE_PROP_NAME = PROPERTY_BASE +".serdeProperty.name";
    public static final String PROPERTY_SERDE_PROP_VAL = PROPERTY_BASE +".serdeProperty.value";

    //Hive SerDe parameters
    public static final String HIVE_SERDE_PROPERTY_LIST_COLUMNS = "columns";
    /**
     * Both columns and columns.types are copied into the SerDe properties; columns is also split
     * on commas to number the fields from 0.
     */
    public static final String HIVE_SERDE_PROPERTY_LIST_COLUMN_TYPES = "columns.types";
    public static final String HIVE_SERDE_PROPERTY_FIELD_DELIM = "field.delim";

    //Constants
    public static final Class<? extends HiveStorageHandler> DEFAULT_STORAGE_HANDLER_CLASS =
            DefaultStorageHandler.class;
    public static final Class<? extends SerDe> DEFAULT_SERDE_CLASS =
            LazySimpleSerDe.class;

    public static final Class<? extends InputFormat<?,? extends Writable>>
            DEFAULT_NEW_INPUT_FORMAT_CLASS = TextInputFormat.class;
    public static final Class<? extends org.apache.hadoop.mapred.InputFormat<?,? extends Writable>>
            DEFAULT_OLD_INPUT_FORMAT_CLASS = org.apache.hadoop.mapred.TextInputFormat.class;
}
