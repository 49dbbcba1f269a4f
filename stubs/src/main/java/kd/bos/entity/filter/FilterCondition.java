// Stand-in for the host platform (kd.bos): a saved filter, a list of rows that all must hold.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** Nothing to prepare in the stand-in: the rows are read as they are. */
    public void createMetaData() {
    }
}
