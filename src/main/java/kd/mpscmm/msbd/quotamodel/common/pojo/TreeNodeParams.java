/*
 * Options for a tree node selection: single or multiple choice, whether to show full node text,
 * and string sets of nodes to exclude, include and mark as selected.
 */
package kd.mpscmm.msbd.quotamodel.common.pojo;

import java.util.HashSet;
import java.util.Set;

public class TreeNodeParams {
    /**
     * The defaults give single selection with full text shown.
     */
    private boolean isMulti = false;
    private boolean displayFullText = true;
    /**
     * Each set starts as its own empty HashSet, so the getters return a live, modifiable set that
     * callers can add to directly.
     */
    private Set<String> excludeNodes = new HashSet<>();
    private Set<String> includeNodes = new HashSet<>();
    private Set<String> selectedNodes = new HashSet<>();

    public boolean isMulti() {
        return this.isMulti;
    }

    public void setMulti(boolean multi) {
        this.isMulti = multi;
    }

    public Set<String> getExcludeNodes() {
        return this.excludeNodes;
    }

    /**
     * Replaces the whole set; passing null makes the getter return null.
     */
    public void setExcludeNodes(Set<String> excludeNodes) {
        this.excludeNodes = excludeNodes;
    }

    public Set<String> getIncludeNodes() {
        return this.includeNodes;
    }

    public void setIncludeNodes(Set<String> includeNodes) {
        this.includeNodes = includeNodes;
    }

    public Set<String> getSelectedNodes() {
        return this.selectedNodes;
    }

    public void setSelectedNodes(Set<String> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    public boolean isDisplayFullText() {
        return displayFullText;
    }

    public void setDisplayFullText(boolean displayFullText) {
        this.displayFullText = displayFullText;
    }
}
