/*
 * Runs a selection dialog over a tree that the calling form passes in as JSON, and sends the
 * chosen leaf nodes back to that form. The tree ("treeNodes") and selection settings
 * ("selectParams") are not kept in fields: they are deserialized again from the form's custom
 * parameters on every access. After data binding, the tree is shown and the preselected nodes are
 * checked. Each search press steps through matches, with its progress kept in the page cache under
 * keys prefixed by the page id. OK gathers the checked ids (multi-select) or the focused id
 * (single-select), keeps only leaves and returns them as a JSON array of id/text pairs.
 */
package kd.mpscmm.msbd.quotamodel.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.quotamodel.common.pojo.TreeNodeParams;

import org.apache.commons.lang3.StringUtils;

public class AttributeTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener,SearchEnterListener {

	private static final String BT_cancel = "cancel";
	private static final String BT_ok = "ok";
	private static final String C_tree = "tree";
	private static final String C_search = "search";
	
	/**
	 * Key of the filter area, which bindTree enables and shows only in single-select mode.
	 */
	private static final String AP_filter = "filterap";
	
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        bindTree();
    }
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
         String key = ((Control) evt.getSource()).getKey();
		 switch (key) {
		case BT_ok:
			clickOK(evt);
			break;
		case BT_cancel:
			clickCancel(evt);
			break;
		default:
			break;
		}
	}
	
	private void clickCancel(EventObject evt) {
		getView().close();
	}

	/**
	 * The parent receives a JSON array string, possibly "[]", and the dialog closes after the data
	 * is handed back.
	 */
	private void clickOK(EventObject evt) {
		List<String> ids = getSelectedNodeId();
		JSONArray returnInfo = getReturnInfo(ids);
		getView().returnDataToParent(returnInfo.toJSONString());
		getView().close();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BT_cancel,BT_ok);
		Search search = this.getControl(C_search);
		search.addEnterListener(this);
		TreeView tree = getControl(C_tree);
		tree.addTreeNodeClickListener(this);
	}
	
	/**
	 * Repeated Enter presses with the same text walk through the matches one at a time, and the
	 * position is stored as a string index. With three matches, presses focus index 0, 1 and 2.
	 * The fourth press shows the "search complete" notice and resets the index to 0, so the fifth
	 * press starts again at the first match.
	 */
	public void search(SearchEnterEvent e) {
		String searchText = e.getText();
		TreeNode rootNode = getTree();
		List<TreeNode> treeNodes = null;
		IPageCache pageCache = this.getPageCache();
		String pageId = getView().getPageId();
		String searchNodesCacheKey = pageId+"_searchNodes";
		String matchNodesCacheKey  = pageId+"_matchNodes";
		String oldSearchTextCacheKey  = pageId+"_oldSearchText";
		String searchIndexCacheKey  = pageId+"_searchIndex";
		// The previous text is read before it is overwritten, so the comparison below is against
		// the last press. On the first press it is null, so only an empty match cache forces a
		// fresh search.
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		pageCache.put(oldSearchTextCacheKey, searchText);
		String matchNodesCache = pageCache.get(matchNodesCacheKey);
		//1.缓存为空 或者 文本变动 重新搜索
		if(oldSearchText!=null&&!oldSearchText.equals(searchText)
				||StringUtils.isBlank(matchNodesCache)) {
			// A fresh search restarts the walk, so both node caches get the new matches and the
			// index goes back to 0.
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
		}else {
			//2.缓存不为空，属性界面没更动过,优先以搜索后节点取数
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if(StringUtils.isBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			}else {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		}

		//3.若是上述两中方式都没取到则进行重新过滤值
		if (treeNodes.isEmpty()) {
			// With no matches, the search is run again and its result is cached. The index is
			// reset and the "nothing found" notice is shown instead of moving focus.
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
			getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
		} else {
			TreeView treeView = getView().getControl(C_tree);
			if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
				int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
				if (indexCache < treeNodes.size()) {
					// Clicks the match, expands its parent so it is visible, then focuses it. The
					// index is advanced afterwards, so the next press moves on to the following
					// match.
					treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
					treeView.showNode(treeNodes.get(indexCache).getParentid());
					treeView.focusNode(treeNodes.get(indexCache));
					indexCache++;
					pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
				} else {
					getView().showTipNotification(getMsgColsTreeSelectComplete());
					pageCache.put(searchIndexCacheKey, String.valueOf(0));
				}
			} else {
				// Used only when no index is cached: focuses the first match and stores 0, so the
				// next press focuses that same match again.
				treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
				treeView.showNode(treeNodes.get(0).getParentid());
				treeView.focusNode(treeNodes.get(0));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			}
			// The list is written back so that the next press with unchanged text reads it instead
			// of searching the tree again.
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
	}

	/**
	 * Preselected ids that do not exist in the tree are skipped silently rather than failing.
	 */
	private void bindTree() {
		TreeNodeParams	params = getParams();
		TreeNode rootNode = getTree();
		TreeView tree = getView().getControl(C_tree);
		tree.addNode(rootNode);
		boolean isMulti = params.isMulti();
		tree.setMulti(isMulti);
		Set<String> selectedNodes = params.getSelectedNodes();
		for (String selectedNode : selectedNodes) {
			TreeNode treeNode = rootNode.getTreeNode(selectedNode);
			if(treeNode!=null) {
				tree.checkNode(treeNode);
			}
			
		}
		// 单选增加数据范围特质
		getView().setEnable(!isMulti, AP_filter);
        getView().setVisible(!isMulti, AP_filter);
	}
	
	private TreeNodeParams getParams() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		return SerializationUtils
				.fromJsonString( (String)customParams.get("selectParams"), TreeNodeParams.class);
	}
	
	/**
	 * If no tree was passed, a placeholder root with id "0" and a "no entity object" message is
	 * returned, so callers always get a non-null node.
	 */
	private TreeNode getTree() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		TreeNode rootNode = SerializationUtils.fromJsonString((String)customParams.get("treeNodes"), TreeNode.class);
		if(rootNode==null) {
			return new TreeNode("", "0", getMsgColsTreeSelectNotObj());
		}
		return rootNode;
	}
	
	/**
	 * Multi-select returns the checked ids; single-select returns a one-element list holding the
	 * focused id.
	 */
	private List<String> getSelectedNodeId(){
		TreeView tree = this.getControl(C_tree);
		TreeView.TreeState treeState = tree.getTreeState();
		if(getParams().isMulti()) {
			return   treeState.getCheckedNodeIds();
		}else {
			List<String> ids = new ArrayList<>();
			String nodeId  = treeState.getFocusNodeId();
			ids.add(nodeId);
			return ids ;
		}
	}
	
	/**
	 * 只返回叶子节点的id和text
	 * 参数isDisplayFullText为真时，text为从父节点拼接的全名（不含根节点）
	 */
	private JSONArray getReturnInfo(List<String> ids) {
		TreeNodeParams params = getParams();
		JSONArray infos = new JSONArray();
		// A null id list yields an empty array, so clickOK still returns "[]".
		if(ids==null) {
			return infos;
		}
		TreeNode tree = getTree();
		TreeNode node = null;
		for (String id : ids) {
			// Id "0" is the root id, including the placeholder root from getTree, and is never
			// returned.
			if("0".equals(id)) {//忽略根节点
				continue;
			}
            node = tree.getTreeNode(id, 6);
            List<TreeNode> children = node != null ? node.getChildren() : null;
            //返回非父节点
            if(node!=null&&(children==null||children.size()==0)) {
            	// Only nodes with no children or an empty child list get here, so selected parent
            	// nodes are dropped from the result.
            	String text = node.getText();
                if(params.isDisplayFullText()) {
                	text = getNodeFullText(tree,node);
                }
                JSONObject info = new JSONObject(2);
                info.put("id", node.getId());
                info.put("text", text);
                infos.add(info);
            }
		}
		return infos;
	}
	/**
	 * 获取节点全名
	 */
	private String getNodeFullText(TreeNode root,TreeNode curNode) {
		 // Recurses up through parent ids until a parent id is "0", joining texts with dots. For
		 // leaf C under B under A directly below the root, the result is "A.B.C".
		 if(curNode!=null) {
			String curNodeText = curNode.getText();
			String parentId = curNode.getParentid();
			TreeNode parentNode = root.getTreeNode(parentId);
			//parentid == 0 为根结点 不添加
			if("0".equals(parentId)) return curNodeText;
		    String parentNodeText =getNodeFullText(root,parentNode);
		    return parentNodeText+"."+curNodeText;
		 }
		 return null;
	}
	
	/**
	 * Messages are loaded by resource key, so the Chinese text is only the default and may be
	 * shown localized.
	 */
	private static String getMsgColsTreeSelectNotObj() {
		return ResManager.loadKDString("没有指定实体对象。", "AttributeTreePlugin_0", "mpscmm-msbd-quotamodel");
	}

	private static String getMsgColsTreeSelectCompleteNoSel() {
		return ResManager.loadKDString("已完成搜索,没有找到搜索项。", "AttributeTreePlugin_1", "mpscmm-msbd-quotamodel");
	}
	private static String getMsgColsTreeSelectComplete() {
		return ResManager.loadKDString("已完成搜索。", "AttributeTreePlugin_2", "mpscmm-msbd-quotamodel");
	}
	
}
