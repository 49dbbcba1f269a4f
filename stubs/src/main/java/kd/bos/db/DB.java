// Stand-in for the host platform (kd.bos): SQL on the in-memory store. It applies a single-table
// "UPDATE table SET column = literal WHERE column (=|<>) ?", mapping the table and columns through
// the entity metadata (fid is the primary key); anything else throws.
package kd.bos.db;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Expression;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.Store;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(\\w+)\\s*=\\s*([\\w']+)\\s+WHERE\\s+(\\w+)\\s*(=|<>)\\s*\\?\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * This stub ignores the route and reads only the first parameter, whereas the platform's
     * DB.execute runs the statement on the database that the route names.
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new OrmException("Unsupported SQL: " + sql);
        }
        for (String entity : Store.entities()) {
            if (DB.class.getClassLoader().getResource("metadata/" + entity + ".json") == null) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            if (m.group(1).equalsIgnoreCase(type.getTable())) {
                FieldProp setField = field(type, m.group(2));
                String whereField = "fid".equalsIgnoreCase(m.group(4)) ? "id" : field(type, m.group(4)).getName();
                Object param = params[0] instanceof SqlParameter ? ((SqlParameter) params[0]).getValue() : params[0];
                Object literal = m.group(3).replace("'", "");
                int count = 0;
                for (DynamicObject obj : Store.table(entity).values()) {
                    if (Expression.compare(obj.get(whereField), m.group(5), param)) {
                        obj.set(setField.getName(), Store.convert(literal, setField.getType()));
                        count++;
                    }
                }
                return count;
            }
        }
        throw new OrmException("Unknown table: " + m.group(1));
    }

    private static FieldProp field(MainEntityType type, String column) {
        for (Map.Entry<String, IDataEntityProperty> e : type.getAllFields().entrySet()) {
            if (column.equalsIgnoreCase(((FieldProp) e.getValue()).getColumn())) {
                return (FieldProp) e.getValue();
            }
        }
        throw new OrmException("Unknown column: " + column);
    }
}
