/*
 * Looks a Hive table up in the Hive metastore and writes into the configuration what the Hive input
 * wrapper classes read there: the table's input format and SerDe classes, the SerDe's properties,
 * the columns and their types, and the table's location as the input directory.
 */
package oracle.hadoop.utils.hive;

import java.io.IOException;
import java.util.Map;

import oracle.hadoop.loader.lib.input.HiveWrapperUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

public class HiveMetadataFetcher {

    /**
     * Does nothing when no table name is set, or when the table's metadata is in the configuration
     * already (its input format class is set). The metastore is the one hive.metastore.uris names.
     */
    public static void getHiveMetaStoreData(Configuration conf) throws IOException {
        final String tableName = conf.get(HiveWrapperUtils.PROPERTY_TABLE_NAME);
        if (tableName == null || conf.get(HiveWrapperUtils.PROPERTY_HIVE_INPUTFORMAT_CLASS) != null) {
            return;
        }
        final String dbName = conf.get(HiveWrapperUtils.PROPERTY_DB_NAME, "default");
        final Table table;
        HiveMetaStoreClient client = null;
        try {
            client = new HiveMetaStoreClient(new HiveConf(conf, HiveMetadataFetcher.class));
            table = client.getTable(dbName, tableName);
        } catch (TException exc) {
            throw new IOException("Cannot get Hive table " + dbName + "." + tableName, exc);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        final StorageDescriptor sd = table.getSd();
        conf.set(HiveWrapperUtils.PROPERTY_HIVE_INPUTFORMAT_CLASS, sd.getInputFormat());
        conf.set(HiveWrapperUtils.PROPERTY_INNER_SERDE_CLASS, sd.getSerdeInfo().getSerializationLib());
        final Map<String, String> serdeParams = sd.getSerdeInfo().getParameters();
        conf.setInt(HiveWrapperUtils.PROPERTY_SERDE_PROP_COUNT, serdeParams.size());
        int i = 0;
        for (Map.Entry<String, String> param : serdeParams.entrySet()) {
            conf.set(HiveWrapperUtils.PROPERTY_SERDE_PROP_NAME + "." + i, param.getKey());
            conf.set(HiveWrapperUtils.PROPERTY_SERDE_PROP_VAL + "." + i++, param.getValue());
        }
        conf.set(HiveWrapperUtils.HIVE_SERDE_PROPERTY_LIST_COLUMNS,
                MetaStoreUtils.getColumnNamesFromFieldSchema(sd.getCols()));
        conf.set(HiveWrapperUtils.HIVE_SERDE_PROPERTY_LIST_COLUMN_TYPES,
                MetaStoreUtils.getColumnTypesFromFieldSchema(sd.getCols()));
        conf.set("mapred.input.dir", sd.getLocation());
    }
}
