/*
 * Builds a display tree of an entity's fields from its metadata, for picking fields by id. The
 * root node, id "0", is labelled with the entity's display name. Fields of the main entity hang
 * directly under it. Fields of each entry that sits directly on the main entity hang under a node
 * for that entry, which is created once and reused through nodeMap. Every field passes through
 * filterPro, which applies the include list from TreeNodeParams first and then the exclude list.
 * Node ids match the names filterPro checks: a plain field name, or entryName.fieldName for entry
 * fields.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.quotamodel.common.pojo.TreeNodeParams;

/**
 * @description: 元数据树帮助类
 */
public class QuotaMetaHelper {

    /**
     * 构造树节点
     *
     * @param entityNumber
     *            实体编码
     * @param params
     *            树节点参数
     * @return
     */
    public static TreeNode buildTree(String entityNumber, TreeNodeParams params) {
        // An empty entity number or null params returns null instead of a tree.
        if (StringUtils.isNotEmpty(entityNumber) && params != null) {
            MainEntityType meta = MetadataServiceHelper.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = meta.getAllFields();
            Map<String, TreeNode> nodeMap = new HashMap<>();
            TreeNode root = new TreeNode(null, getRootId(), meta.getDisplayName().getLocaleValue());
            root.setIsOpened(true);
            nodeMap.put(root.getId(), root);
            for (IDataEntityProperty pro : allFields.values()) {
                IDataEntityType parent = pro.getParent();
                if (parent instanceof MainEntityType) {
                    root.addChild(buildNode4Property(root, pro, params));
                } else if (parent instanceof EntryType) {
                    // Only entries whose parent is the main entity are shown; fields of more
                    // deeply nested entries are left out of the tree.
                    if (parent.getParent() instanceof MainEntityType) {
                        TreeNode entryNode = getEntryNode(nodeMap, parent);
                        // nodeMap keys entry nodes by entry name. The first field of an entry
                        // attaches the node to the root, and later fields of that entry reuse it.
                        if (!nodeMap.containsKey(entryNode.getId())) {
                            root.addChild(entryNode);
                            nodeMap.put(entryNode.getId(), entryNode);
                        }
                        entryNode.addChild(buildNode4Property(entryNode, pro, params));
                    }
                }
            }
            return root;
        }
        return null;
    }

    private static TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
        String entryNodeId = entryPro.getName();
        TreeNode entryNode = nodeMap.get(entryNodeId);
        if (entryNode == null) {
            // 分录节点不存在时新建
            entryNode = getTreeNode(getRootId(), entryNodeId, entryPro.getDisplayName().toString());
            entryNode.setIsOpened(true);
        }
        return entryNode;
    }

    private static TreeNode buildNode4Property(TreeNode parentNode, IDataEntityProperty pro, TreeNodeParams params) {
        // A field the filter rejects yields null instead of a node.
        if (!filterPro(pro, params)) {
            return null;
        }
        return buildProTreeNode(parentNode, pro);
    }

    private static TreeNode getTreeNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }

    private static TreeNode buildProTreeNode(TreeNode parentNode, IDataEntityProperty pro) {
        String parentId = parentNode.getId();
        // Children of the root keep the bare field name as id. Under an entry node "entryentity",
        // field "qty" gets id "entryentity.qty".
        if ("0".equals(parentId)) {
            return getTreeNode(parentId, pro.getName(), pro.getDisplayName().toString());
        } else {
            return getTreeNode(parentId, parentId + "." + pro.getName(), pro.getDisplayName().toString());
        }

    }

    /**
     * 过滤属性
     * 
     * @param pro
     * @param params
     * @return
     */
    private static boolean filterPro(IDataEntityProperty pro, TreeNodeParams params) {
        boolean flag = true;
        IDataEntityType parent = pro.getParent();
        // 获取节点id
        String name = pro.getName();
        if (parent instanceof EntryType) {
            name = parent.getName() + "." + name;
        }
        // 先判断是否为白名单字段
        Set<String> includeNodes = params.getIncludeNodes();
        // An empty or null include list admits every field; otherwise only listed names pass.
        // Example: include {"qty"} with exclude {"qty"} rejects qty, since exclusion is checked
        // after inclusion.
        if (includeNodes != null && includeNodes.size() > 0) {
            flag = includeNodes.contains(name);
        }
        // 通过白名单校验后，再判断是否为黑名单字段
        Set<String> excludeNodes = params.getExcludeNodes();
        if (flag && excludeNodes != null && excludeNodes.size() > 0) {
            flag = !excludeNodes.contains(name);
        }
        return flag;
    }

    private static String getRootId() {
        return "0";
    }
}
