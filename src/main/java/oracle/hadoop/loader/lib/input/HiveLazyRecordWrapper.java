/*
 * Gives by-name or by-position access to one row deserialized by a Hive SerDe, converting a column
 * to a plain Java object only when it is asked for. The row object can be swapped with
 * setInnerDeserializedObject. One wrapper can therefore serve successive rows while the inspector
 * and position map stay fixed.
 */
package oracle.hadoop.loader.lib.input;

import java.util.Map;

import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

/**
 *
 * Wraps a record deserialized by a Hive SerDe. The record is not converted
 * into a Java object representation as a whole; a field is converted to a
 * Java object only when it is requested.
 *
 */
public class HiveLazyRecordWrapper {
    private final StructObjectInspector m_structObjectInspector;
    protected Object m_deserializedInnerRecord;
    
    final Map<Integer, String> m_fieldPosMap;

    public HiveLazyRecordWrapper(Object innerRecord, StructObjectInspector structObjectInspector, Map<Integer, String> fieldPosMap) {
        setInnerDeserializedObject(innerRecord);
        m_structObjectInspector = structObjectInspector;
        m_fieldPosMap = fieldPosMap;
    }
    public HiveLazyRecordWrapper(StructObjectInspector structObjectInspector, Map<Integer, String> fieldPosMap) {
        this(null, structObjectInspector, fieldPosMap);
    }

    public void setInnerDeserializedObject(Object innerRecord) {
        this.m_deserializedInnerRecord = innerRecord;
    }

    /**
     * Looks up the field by name in the struct inspector and extracts its data from the current
     * row. The data is converted only when the field's inspector is primitive; struct, list, map
     * and other non-primitive columns return null.
     */
    public Object get(String fieldName) {
        final StructField fieldRef = m_structObjectInspector.getStructFieldRef(fieldName);
        final Object fieldData = m_structObjectInspector.getStructFieldData(m_deserializedInnerRecord, fieldRef);
        if (fieldRef.getFieldObjectInspector() instanceof PrimitiveObjectInspector){
            return ((PrimitiveObjectInspector)
                    fieldRef.getFieldObjectInspector()).getPrimitiveJavaObject(fieldData);
        }
        return null;
    }

    public Object getInnerRecordObject(){
        return m_deserializedInnerRecord;
    }

    public StructObjectInspector getObjectInspector(){
        return m_structObjectInspector;
    }

    /**
     * Translates a position to a column name through the position map, so 0 gives the first name
     * of the columns property, then delegates to get(String).
     */
    public Object get(int fieldNumPos){
        return get(m_fieldPosMap.get(fieldNumPos));
    }

    public Map<Integer, String> getFieldMap(){
        return this.m_fieldPosMap;
    }
}
