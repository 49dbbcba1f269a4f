// Stand-in for the host platform (kd.bos): a filter grid on an entity; SetValue is also how the user fills it.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition condition;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
