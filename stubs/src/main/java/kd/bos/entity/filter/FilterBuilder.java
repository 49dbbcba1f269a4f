// Stand-in for the host platform (kd.bos): turns a filter condition into a QFilter on the entity's
// field paths and into a description built from the metadata captions.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String expression;
    private String description;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        List<String> expressions = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? one : qFilter.and(one);
            expressions.add(one.toString());
            descriptions.add(caption(row.getFieldName()) + " " + row.getCompareType() + " " + row.getValue());
        }
        expression = String.join(" AND ", expressions);
        description = String.join(" AND ", descriptions);
    }

    /** The caption of the path's field: the first segment, or the second behind an entry. */
    private String caption(String path) {
        String[] segments = path.split("\\.");
        String name = segments.length > 1 && entityType.getEntries().containsKey(segments[0]) ? segments[1] : segments[0];
        IDataEntityProperty field = entityType.getAllFields().get(name);
        return field == null ? path : field.getDisplayName().getLocaleValue();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilterStringDesc() {
        return description;
    }

    public String[] buildFilterScript() {
        buildFilter();
        return new String[] {expression, description};
    }
}
