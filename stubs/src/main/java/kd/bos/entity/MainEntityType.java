// Stand-in for the host platform (kd.bos): an entity or form as classpath metadata/<number>.json
// declares it: caption, table, plug-ins, fields, entries with their fields, and other controls.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class MainEntityType implements IDataEntityType {
    private final JSONObject meta;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    MainEntityType(String number) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for " + number);
            }
            meta = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        addFields(meta.getJSONObject("fields"), this);
        JSONObject entryMeta = meta.getJSONObject("entries");
        if (entryMeta != null) {
            for (String entry : entryMeta.keySet()) {
                EntryType type = new EntryType(entry, entryMeta.getJSONObject(entry).getString("caption"), this);
                entries.put(entry, type);
                addFields(entryMeta.getJSONObject(entry).getJSONObject("fields"), type);
            }
        }
    }

    private void addFields(JSONObject fieldMeta, IDataEntityType parent) {
        if (fieldMeta != null) {
            for (String field : fieldMeta.keySet()) {
                fields.put(field, new FieldProp(field, fieldMeta.getJSONObject(field), parent));
            }
        }
    }

    @Override
    public String getName() {
        return meta.getString("number");
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(meta.getString("caption"));
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    /** Header and entry fields by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }

    public String getTable() {
        return meta.getString("table");
    }

    /** The plug-in class names of the form, or of its list with list true. */
    public List<String> getPlugins(boolean list) {
        JSONArray plugins = meta.getJSONArray(list ? "listPlugins" : "plugins");
        return plugins == null ? new ArrayList<>() : plugins.toJavaList(String.class);
    }

    /** Declared controls other than fields: key to control class name. */
    public Map<String, String> getControls() {
        JSONObject controls = meta.getJSONObject("controls");
        Map<String, String> result = new LinkedHashMap<>();
        if (controls != null) {
            for (String key : controls.keySet()) {
                result.put(key, controls.getString(key));
            }
        }
        return result;
    }
}
