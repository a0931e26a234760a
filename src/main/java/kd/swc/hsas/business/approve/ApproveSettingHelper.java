/*
 * Backs the approval bill template settings form and the approval bills built from those
 * templates. Form entries are filled through TableValueSetter field lists, and the row arrays
 * passed to them must follow the same field order. The scheme tree is searched, checked and kept
 * in step with rule entries through the static entryMultiValueMap, which gives the scheme id, name
 * and boid field keys for each rule entry. Sharing changes republish the current template
 * versions. Overview statistics are computed per payroll task dataset, formatted with salary-item
 * or currency precision, rendered as label cards, and passed between views through page caches.
 */
package kd.swc.hsas.business.approve;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin;
import kd.sdk.swc.hsas.common.events.approve.ApproveOverViewDealEventArgs;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.common.HSASCompareType;
import kd.swc.hsas.common.dto.ApproveBillOverViewDTO;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsas.common.dto.ApproveSettingViewDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 审批单设置相关工具类
 */
public class ApproveSettingHelper {
	private static final Log logger = LogFactory.getLog(ApproveSettingHelper.class);
	/**
	 * Each rule entry key maps to its field keys: index 0 is the scheme id field, index 1 the
	 * scheme name field, and for defaultruleentity index 2 the boid field. Column add, show,
	 * remove and move code reads get(0) and get(1), and copies the third key only when the list
	 * size is 3. The static block fills the map once and the code here only reads it afterwards.
	 */
	private static final Map<String, List<String>> entryMultiValueMap = new HashMap<>(16); // 分录entrykey对应多值对象的映射关系
	private static final List<String> defaultValueList = new ArrayList<>(10);
	private static final List<String> approveValueList = new ArrayList<>(10);
	private static final List<String> agentValueList = new ArrayList<>(10);
	/**
	 * Returned as the count value of valuetype "1" rows when there is no data or no usable column.
	 */
	private static final String ZERO = "0";
	private static final double DOUBLE_ZERO = 0.0;
	/**
	 * Passed through formatNum so that an empty result still gets the row's scale, e.g. scale 2
	 * gives "0.00".
	 */
	private static final BigDecimal BIG_DECIMAL_ZERO = BigDecimal.valueOf(DOUBLE_ZERO);
	/**
	 * Cards per preview row; setPreviewText pads the card count up to a multiple of this value
	 * with blank panels.
	 */
	private static final int ONE_LINE = 4;
	private static final int ROW_ONE = 1;

	private static final int ROW_TWO = 2;

	/**
	 * Used as the size of a three-field entry mapping, and ROW_THREE - 1 = 2 as the index of its
	 * boid field.
	 */
	private static final int ROW_THREE = 3;

	private static final int ROW_FOUR = 4;

	static {
		// Insertion order is the contract: index 0 must be the scheme id field and index 1 the
		// name field. Only the default list carries a third boid key.
		defaultValueList.add("defaultschemeentry");
		defaultValueList.add("defaultschemename");
		defaultValueList.add("defaultschemeentryboid");
		approveValueList.add("apvspecialschentry");
		approveValueList.add("apvspecialschename");
		agentValueList.add("agespecialschentry");
		agentValueList.add("agespecialschename");
		entryMultiValueMap.put("defaultruleentity", defaultValueList);
		entryMultiValueMap.put("approvespecialruleentity", approveValueList);
		entryMultiValueMap.put("agentspecialruleentity", agentValueList);
	}

	/**
	 * @Description : 构建校验提示
	 * @param isHide : 是否要隐藏提示
	 * @param msg    : 提示信息
	 * @param field  : 提示位置字段
	 * @return
	 */
	public static FieldTip showValidateTip(boolean isHide, String msg, String field) {
		// The success flag mirrors isHide, so a hidden tip counts as a success and carries no
		// text. The message is attached only when the tip is shown.
		FieldTip fieldTip = new FieldTip();
		fieldTip.setSuccess(isHide);
		fieldTip.setFieldKey(field);
		if (!isHide) {
			fieldTip.setTip(msg);
		}
		return fieldTip;
	}

	/**
	 * @return
	 * @Description : 获取核算人员指定显示列
	 * @return: java.util.LinkedHashSet<java.lang.String>
	 */
	public static LinkedHashSet<String> getCalPersonColList() {
		// A new set is built on each call, so callers may change it freely, and insertion order is
		// kept. In calOverViewAndConvertToDTOList, an overview row whose selectfield is in this
		// set is counted as distinct persons instead of being summed from task data.
		LinkedHashSet<String> calPersonColList = new LinkedHashSet<>(
				Arrays.asList("salaryfilev.number", "salaryfile.employee.name", "salaryfile.employee.empnumber", "empnumber"));
		return calPersonColList;
	}


	/**
	 * @param model
	 * @param dto
	 * @Description : 将构建的数据赋值给模型
	 * @return: void
	 */
	public static void setDataFromObject(AbstractFormDataModel model, ApproveSettingDTO dto) {
		// Appends one overview entry row per DTO, in list order, in a single batch call made
		// between the model's beginInit and endInit. The setter's field list comes from
		// createTableSetter, and each row array below is positional against it.
		TableValueSetter setter = new TableValueSetter();
		setter = createTableSetter(setter);
		model.beginInit();
		for (ApproveSettingViewDTO approveSettingViewDTO : dto.getApproveSettingViewDTOList()) {
			String dataSource = approveSettingViewDTO.getDatasource();
			String displayName = approveSettingViewDTO.getDisplayname();
			String fieldValue = approveSettingViewDTO.getFieldvalue();
			String valueType = approveSettingViewDTO.getValuetype();
			String remark = approveSettingViewDTO.getRemark();
			Boolean isEnable = approveSettingViewDTO.getIsenable();
			String fieldType = approveSettingViewDTO.getFieldtype();
			String selectField = approveSettingViewDTO.getSelectfield();
			// The array order must match createTableSetter exactly: datasource, displayname,
			// fieldvalue, valuetype, remark, isenable, fieldtype, selectfield. Reordering either
			// side shifts values into the wrong columns.
			setter.addRow(new Object[]{dataSource, displayName, fieldValue, valueType, remark, isEnable,
					fieldType, selectField});
		}
		model.batchCreateNewEntryRow("overviewentryentity", setter);
		model.endInit();
	}

	/**
	 * @param setter : 构建数据关联字段
	 * @Description : 设置数据关联字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createTableSetter(TableValueSetter setter) {
		// Adds the fields to the caller's setter and returns that same setter. The order in which
		// fields are added defines the column positions of every addRow array used with it.
		setter.addField("datasource");
		setter.addField("displayname");
		setter.addField("fieldvalue");
		setter.addField("valuetype");
		setter.addField("remark");
		setter.addField("isenable");
		setter.addField("fieldtype");
		setter.addField("selectfield");
		return setter;
	}

	/**
	 * @Description : 审批方案分录关联字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createApproveSchemeTableSetter() {
		// Builds a new setter for scheme rows. Row arrays must give twelve values in this order.
		// The trailing id and entryboid3 columns are the pair that assembleData later uses to map
		// boid values back to scheme entry ids.
		TableValueSetter setter = new TableValueSetter();
		setter.addField("schemename");
		setter.addField("referreport");
		setter.addField("reportscheme");
		setter.addField("approvepaydetail");
		setter.addField("isdisplaytotal");
		setter.addField("sumtype");
		setter.addField("referreportname");
		setter.addField("reportschemename");
		setter.addField("isdisplayzeroitem");
		setter.addField("isdisplayemptyitem");
		setter.addField("id");
		setter.addField("entryboid3");
		return setter;
	}

	/**
	 * @param setter : 构建数据关联字段
	 * @Description : 默认规则分录关联字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createDefaultEntryTableSetter(TableValueSetter setter) {
		// The name field is added before the id field here, the reverse of defaultValueList, so
		// row arrays for this setter put the scheme name first.
		setter.addField("defaultschemename");
		setter.addField("defaultschemeentry");
		return setter;
	}

	/**
	 * @param setter : 构建数据关联字段
	 * @Description : 特殊规则分录关联字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createSpecialEntryTableSetter(TableValueSetter setter) {
		// Row arrays for special rule rows must follow this order: condition text, serialized
		// condition, the two joined scheme-name strings, then the issame flag.
		setter.addField("conditiontxt");
		setter.addField("condition");
		setter.addField("approveschemeset");
		setter.addField("agentschemeset");
		setter.addField("issame");
		return setter;
	}

	/**
	 * @param setter : 构建数据关联字段
	 * @Description : 审批人规则分录字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createApvSpecialEntryTableSetter2(TableValueSetter setter) {
		// Unlike createApvSpecialEntryTableSetter, also carries the boid column. assembleData
		// needs that column to point apvspecialschentry at a scheme entry id.
		setter.addField("apvspecialschename");
		setter.addField("apvspecialschentry");
		setter.addField("apvspecialschentryboid");
		return setter;
	}

	/**
	 * @param setter : 构建数据关联字段
	 * @Description : 审批人规则分录字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createApvSpecialEntryTableSetter(TableValueSetter setter) {
		// Name then id only, with no boid column; rows written through this setter get no boid
		// value from it.
		setter.addField("apvspecialschename");
		setter.addField("apvspecialschentry");
		return setter;
	}

	/**
	 * @param setter : 构建数据关联字段
	 * @Description : 代理人规则分录字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createAgeSpecialEntryTableSetter2(TableValueSetter setter) {
		// Also carries the boid column that assembleData reads to set agespecialschentry; array
		// order is name, id, boid.
		setter.addField("agespecialschename");
		setter.addField("agespecialschentry");
		setter.addField("agespecialschentryboid");
		return setter;
	}

	/**
	 * @param setter : 构建数据关联字段
	 * @Description : 代理人规则分录字段
	 * @return: kd.bos.entity.datamodel.TableValueSetter
	 */
	public static TableValueSetter createAgeSpecialEntryTableSetter(TableValueSetter setter) {
		// Name then id only, matching createApvSpecialEntryTableSetter for agent rows.
		setter.addField("agespecialschename");
		setter.addField("agespecialschentry");
		return setter;
	}

	/**
	 * @Description : 设置预览默认自定义列表头数据
	 * @param dto : 实体继承的dto对象
	 * @return: void
	 */
	public static void setDefaultApproveSettingView(ApproveSettingDTO dto) {
		// Replaces the DTO's whole column list with three enabled defaults, all with datasource
		// "1". The headcount row is valuetype "1" and int, and its selectfield is in
		// getCalPersonColList, so it becomes a distinct person count. The total and net salary
		// rows are valuetype "2" and amount, with an empty selectfield.
		List<ApproveSettingViewDTO> approveSettingViewDTOList = new ArrayList<>(10);
		String displayName1 = ResManager.loadKDString("总人数", "CalApproveBillTpl_13", "swc-hsas-business");
		String fieldValue1 = ResManager.loadKDString("工号", "ApproveSettingHelper_0", "swc-hsas-business");
		String remark1 = ResManager.loadKDString("审批单内所有计薪人员合计数。", "CalApproveBillTpl_19", "swc-hsas-business");
		String displayName3 = ResManager.loadKDString("总薪资合计", "CalApproveBillTpl_15", "swc-hsas-business");
		String fieldValue3 = ResManager.loadKDString("总薪资", "CalApproveBillTpl_17", "swc-hsas-business");
		String remark3 = ResManager.loadKDString("审批单内所有数据总薪资项目合计金额。", "CalApproveBillTpl_21", "swc-hsas-business");
		String displayName4 = ResManager.loadKDString("净薪资合计", "CalApproveBillTpl_16", "swc-hsas-business");
		String fieldValue4 = ResManager.loadKDString("净薪资", "CalApproveBillTpl_18", "swc-hsas-business");
		String remark4 = ResManager.loadKDString("审批单内所有数据净薪资项目合计金额。", "CalApproveBillTpl_22", "swc-hsas-business");
		ApproveSettingViewDTO row1 = new ApproveSettingViewDTO("1", displayName1, fieldValue1, "1",
				remark1, Boolean.TRUE, "int", "salaryfile.employee.empnumber");
		// The empty selectfield matters later: getOverViewValueResultByAmtPrecision formats rows
		// with an empty selectfield using the task currency precision stored under
		// netandtotalsalaryamtprecision.
		ApproveSettingViewDTO row3 = new ApproveSettingViewDTO("1", displayName3, fieldValue3, "2",
				remark3, Boolean.TRUE, "amount", "");
		ApproveSettingViewDTO row4 = new ApproveSettingViewDTO("1", displayName4, fieldValue4, "2",
				remark4, Boolean.TRUE, "amount", "");
		approveSettingViewDTOList.add(row1);
		approveSettingViewDTOList.add(row3);
		approveSettingViewDTOList.add(row4);
		dto.setApproveSettingViewDTOList(approveSettingViewDTOList);
	}

	/**
	 * @param searchText
	 * @param iFormView
	 * @param isSelected
	 * @Description : 查询节点
	 * @return: void
	 */
	public static void searchTreeNode(String searchText, IFormView iFormView, boolean isSelected){
		// Each call moves to the next match for the same text. Matches, the current index, the
		// last text and the last coloured node are kept in the page cache under keys prefixed with
		// the page id, so the state is per page. The "rootnode" entry must already hold the
		// Base64-serialized root nodes.
		TreeView treeView = iFormView.getControl("treeviewap");
		SWCPageCache swcPageCache = new SWCPageCache(iFormView);
		String rootNode = swcPageCache.get("rootnode",String.class);
		List<TreeNode> rootNodes = (List)SerializationUtils.deSerializeFromBase64(rootNode);
		IPageCache pageCache = iFormView.getService(IPageCache.class);
		String searchNodesCacheKey = iFormView.getPageId() + "_searchNodes";
		String matchNodesCacheKey = iFormView.getPageId() + "_matchNodes";
		String oldSearchTextCacheKey = iFormView.getPageId() + "_oldSearchText";
		String searchIndexCacheKey = iFormView.getPageId() + "_searchIndex";
		String searchKeySetColorCacheKey = iFormView.getPageId() + "_searchKeyColor";
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		// The previous text is read before it is overwritten so the comparison below sees the
		// earlier search, not the current one.
		pageCache.put(oldSearchTextCacheKey, searchText);
		String matchNodesCache = pageCache.get(matchNodesCacheKey);
		// Cached matches are reused only when the text is unchanged, or on a first search with
		// nothing stored, and a match cache exists. For example, "abc" followed by "abd" sets flag
		// to false, so the matches are rebuilt and the index is reset to 0.
		boolean flag = (oldSearchText == null || oldSearchText.equals(searchText))
				&& !SWCStringUtils.isEmpty(matchNodesCache);
		List<?> treeNodes;
		if (!flag) {
			treeNodes = ApproveSettingHelper.getNodes(rootNodes, searchText);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, "0");
		} else {
			String treeViewNode = pageCache.get(searchNodesCacheKey);
			// The searchNodes entry is preferred because it is rewritten at the end of every
			// non-empty search. The matchNodes entry is the fallback when it is empty.
			if (SWCStringUtils.isEmpty(treeViewNode)) {
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			} else {
				treeNodes = SerializationUtils.fromJsonStringToList(treeViewNode, TreeNode.class);
			}

		}

		// With no match, the search runs again for the same text, the caches and index are reset,
		// and the user is told nothing was found.
		if (treeNodes.isEmpty()) {
			treeNodes = ApproveSettingHelper.getNodes(rootNodes, searchText);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, "0");
			iFormView.showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。",
					"ApproveSettingPlugin_1", "swc-hsas-business"));
		} else {
			// Stepping example with 3 matches: calls show matches 0, 1 and 2. The fourth call
			// finds index 3, shows the completion tip and resets to "0", so the fifth call starts
			// again at match 0.
			if (SWCStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
				int indexCache = Integer.parseInt((String)pageCache.get(searchIndexCacheKey));
				if (indexCache < treeNodes.size()) {
					TreeNode treeNode = (TreeNode)treeNodes.get(indexCache);
					// isSelected chooses between focus-and-check mode and red-highlight mode. Both
					// modes store index + 1 after showing the match.
					if(isSelected){
						keyWordSearchSelected(treeView, iFormView, pageCache, searchIndexCacheKey, indexCache, treeNode);
					}else{
						keyWordSearchSetColor(treeView, iFormView, treeNode, pageCache, searchIndexCacheKey, indexCache, searchKeySetColorCacheKey);
					}
				} else {
					iFormView.showTipNotification(ResManager.loadKDString("搜索成功。", "ApproveSettingPlugin_2", "swc-hsas-business"));
					pageCache.put(searchIndexCacheKey, "0");
				}
			} else {
				// When no index is stored, the first match is focused without advancing, and the
				// index is set to "0". The next call therefore shows match 0 again through one of
				// the two modes.
				treeView.showNode(((TreeNode)treeNodes.get(0)).getParentid());
				treeView.focusNode((TreeNode)treeNodes.get(0));
				pageCache.put(searchIndexCacheKey, "0");
			}
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
	}

	/**
	 * Concatenates the matches of every root in root order. The search itself is done by
	 * TreeNode.getTreeNodeListByText with a fresh list and the given limit argument.
	 */
	private static List<TreeNode> getNodes(List<TreeNode> rootNodes, String searchText) {
		List<TreeNode> nodes = new ArrayList<>(10);
		for (TreeNode rootNode : rootNodes) {
			nodes.addAll(rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16));
		}
		return nodes;
	}

	// 定焦模式查询
	private static void keyWordSearchSelected(TreeView treeView, IFormView iFormView, IPageCache pageCache, String searchIndexCacheKey, int indexCache, TreeNode treeNode) {
		// Expands the parent and focuses the match. It then unchecks every node the tree reports
		// as checked, checks only the match and raises a click on it. The stored index is advanced
		// so the next call moves on to the following match.
		treeView.showNode(treeNode.getParentid());
		treeView.focusNode(treeNode);
		TreeView tree = iFormView.getControl("treeviewap");
		List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
		treeView.uncheckNodes(checkedNodeIds);
		treeView.checkNode(treeNode);
		treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
		++indexCache;
		pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
	}

	// 定色模式查询
	private static void keyWordSearchSetColor(TreeView treeView, IFormView iFormView, TreeNode treeNode, IPageCache pageCache, String searchIndexCacheKey, int indexCache, String searchKeySetColorCacheKey) {
		// Paints the current match red, updates it, reveals it and advances the stored index.
		treeNode.setColor("#ff0000");
		treeView.updateNode(treeNode);
		treeView.showNode(treeNode.getParentid());
		treeView.focusNode(treeNode);
		++indexCache;
		pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));

		// The node coloured on the previous call is stored as JSON. Its colour is cleared after
		// the current node has been painted.
		String preTreeNodeStr = (String)pageCache.get(searchKeySetColorCacheKey);
		if (!SWCStringUtils.isEmpty(preTreeNodeStr)) {
			TreeNode preTreeNode = (TreeNode)SerializationUtils.fromJsonString(preTreeNodeStr, TreeNode.class);
			preTreeNode.setColor("");
			treeView.updateNode(preTreeNode);
		}

		// Check marks are applied again to every node the tree reports as checked, each looked up
		// by id in the Base64 "tree" page cache map of all nodes. That map must be in the cache
		// before this runs.
		TreeView tree = iFormView.getControl("treeviewap");
		List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
		SWCPageCache swcPageCache = new SWCPageCache(iFormView);
		String allTreeNodeStr = swcPageCache.get("tree",String.class);
		Map<String, TreeNode> nodeMap = (Map<String, TreeNode>)SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
		checkedNodeIds.forEach((selectNodeId) -> {
			TreeNode selectNode = nodeMap.get(selectNodeId);
			treeView.checkNode(selectNode);
		});
		// Stores the current node so the next call can clear its colour.
		pageCache.put(searchKeySetColorCacheKey, SerializationUtils.toJsonString(treeNode));
	}

	/**
	 * @param schemeNodes
	 * @param schemeEntryEntity
	 * @param treeView
	 * @Description : 构建左侧树列表
	 * @return: void
	 */
	public static void buildLeftTree(List<TreeNode> schemeNodes, DynamicObjectCollection schemeEntryEntity, TreeView treeView){
		// An empty entry collection leaves both the tree and schemeNodes unchanged. Otherwise the
		// tree is rebuilt as a flat list of root nodes (parent id "") with the entry id as node id
		// and schemename as text. schemeNodes is filled in place, so the caller's list mirrors the
		// tree.
		if (!schemeEntryEntity.isEmpty()) {
			treeView.deleteAllNodes();
			// Cleared before refilling so repeated builds do not duplicate nodes in the caller's
			// list.
			if (!CollectionUtils.isEmpty(schemeNodes)) {
				schemeNodes.clear();
			}
			for (DynamicObject scheme : schemeEntryEntity) {
				TreeNode node = new TreeNode("", scheme.getString("id"), scheme.getString("schemename"));
				schemeNodes.add(node);
			}
			treeView.addNodes(schemeNodes);
		}
	}

	/**
	 * @param view
	 * @param tree
	 * @param entryentityname
	 * @Description : 显示所选的列
	 * @return: void
	 */
	public static void addShowColumn(IFormView view, TreeView tree, String entryentityname){
		// Adds one entry row per selected tree node whose scheme id is not already in the entry.
		// The node id is matched against the index-0 field of entryMultiValueMap, so
		// entryentityname must be one of its keys. Example: rows hold ids 10 and 11, and nodes 11,
		// 12 and 13 are selected, so newSize is 2 and the rows created at indexes 2 and 3 receive
		// 12 and 13.
		DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryentityname);
		List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
		List<Map<String, Object>> resultNodesList = new ArrayList(selectedNodesList);
		int selectSize = resultNodesList.size();
		if (selectSize == 0) {
			view.showTipNotification(ResManager.loadKDString("请先选中数据。", "ApproveSettingPlugin_3", "swc-hsas-business"));
			return;
		}

		AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
		int count = model.getEntryRowCount(entryentityname);
		Map<Long, String> schemeIdMap = new HashMap<>(16);
		Iterator<DynamicObject> entryIterator = entryEntity.iterator();

		while (entryIterator.hasNext()) {
			DynamicObject dynamicObject = entryIterator.next();
			// The map lookup must succeed for this entry name; an unknown name makes get(0) fail.
			Long schemeId = dynamicObject.getLong(entryMultiValueMap.get(entryentityname).get(0));
			schemeIdMap.put(schemeId, "1");
		}

		int newSize = 0;
		Iterator<Map<String, Object>> nodeIterator = resultNodesList.iterator();

		while (nodeIterator.hasNext()) {
			Map<String, Object> selectedNodes = nodeIterator.next();
			// The node id must parse as a long, because both passes compare Long values against
			// the ids already in the entry.
			Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
			if (!schemeIdMap.containsKey(schemeId)) {
				++newSize;
			}
		}

		if (newSize == 0) {
			return;
		}
		// New rows are appended after the existing ones, so writing starts at the old row count.
		model.batchCreateNewEntryRow(entryentityname, newSize);
		int tag = count;
		nodeIterator = resultNodesList.iterator();

		while (nodeIterator.hasNext()) {
			Map<String, Object> selectedNodes = nodeIterator.next();
			Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
			String schemeName = (String) selectedNodes.get("text");
			if (!schemeIdMap.containsKey(schemeId)) {
				view.getModel().setValue(entryMultiValueMap.get(entryentityname).get(0), schemeId, tag);
				view.getModel().setValue(entryMultiValueMap.get(entryentityname).get(1), schemeName, tag);
				++tag;
			}
		}
		// Pushes the pending model changes to the client after all values are set.
		view.sendFormAction(view);
	}

	/**
	 * @param tree
	 * @param entryEntityCollection
	 * @param entryEntityName
	 * @Description : 移除显示列
	 * @return: void
	 */
	public static void removeShowColumn(TreeView tree, List<DynamicObject> entryEntityCollection, String entryEntityName){
		// Deletes no entry rows. It only unchecks the tree nodes whose ids appear in the given
		// rows' scheme id field.
		List<String> schemeIdList = new ArrayList(10);
		Iterator<DynamicObject> entryIterator = entryEntityCollection.iterator();

		while (entryIterator.hasNext()) {
			DynamicObject dynamicObject = entryIterator.next();
			String schemeId = dynamicObject.getString(entryMultiValueMap.get(entryEntityName).get(0));
			schemeIdList.add(schemeId);
		}
		tree.uncheckNodes(schemeIdList);
	}

	/**
	 * @param tree
	 * @param entryEntityCollection
	 * @param treeNodeMap
	 * @param entryEntityName
	 * @Description : 显示列
	 * @return: void
	 */
	public static void showColumn(TreeView tree, List<DynamicObject> entryEntityCollection, Map<String, TreeNode> treeNodeMap, String entryEntityName) {
		// Checks the tree node for each row's scheme id and skips ids that have no node. Rows with
		// a blank id are skipped as well, and the rows after them are still checked.
		Iterator<DynamicObject> entryIterator = entryEntityCollection.iterator();
		while (entryIterator.hasNext()) {
			DynamicObject dynamicObject = entryIterator.next();
			String schemeId = dynamicObject.getString(entryMultiValueMap.get(entryEntityName).get(0));
			if (StringUtils.isBlank(schemeId)) {
				continue;
			}
			TreeNode node = treeNodeMap.get(schemeId);
			if (null != node) {
				tree.checkNode(node);
			}
		}
	}

	/**
	 * @param pkIdList
	 * @Description : 取消审批单模板的共享方案
	 * @return: int 原本未共享的模板数量
	 */
	public static int setShareScheme(List<Long> pkIdList) {
		// Returns how many of the found templates were already unshared. Example: 5 ids with 3
		// shared and 2 unshared leaves all 5 unshared and returns 2. Every queried row is written
		// back. Then every row with status "C" is republished, whether or not its flag changed.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
		QFilter filter = new QFilter("id", "in", pkIdList);
		// Ids that match no template are simply absent, so an empty or fully unknown list updates
		// nothing and returns 0.
		DynamicObject[] needUpdateCalApvTplDy = helper.query("id, issharescheme,status", new QFilter[]{filter});
		int notsharenum = 0;
		for (DynamicObject dynamicObject : needUpdateCalApvTplDy) {
			boolean isShareScheme = dynamicObject.getBoolean("issharescheme");
			if (isShareScheme) {
				dynamicObject.set("issharescheme", Boolean.FALSE);
			} else {
				++notsharenum;
			}
		}
		helper.update(needUpdateCalApvTplDy);
		List<DynamicObject> needUpdateCalApvTplNewDy = Arrays.stream(needUpdateCalApvTplDy)
				.filter(item -> "C".equals(item.getString("status"))).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(needUpdateCalApvTplNewDy)) {
			ApproveSettingHelper.shareOrUnshareApproveBillTpl(needUpdateCalApvTplNewDy.toArray(new DynamicObject[0]), helper);
		}
		return notsharenum;
	}

	/**
	 * @param pkIdList
	 * @Description : 设置审批单模板为共享方案
	 * @return: int 原本已共享的模板数量
	 */
	public static int setHasShareScheme(List<Long> pkIdList) {
		// Mirror of setShareScheme. It counts templates already shared and marks the rest shared,
		// stamping modifytime only on the rows it changes. It then republishes the status "C"
		// rows.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
		QFilter filter = new QFilter("id", "in", pkIdList);
		DynamicObject[] needUpdateCalApvTplDy = helper.query("id, issharescheme,modifytime,status", new QFilter[]{filter});
		int sharenum = 0;
		for (DynamicObject dynamicObject : needUpdateCalApvTplDy) {
			boolean isShareScheme = dynamicObject.getBoolean("issharescheme");
			if (isShareScheme) {
				++sharenum;
			} else {
				dynamicObject.set("issharescheme", Boolean.TRUE);
				dynamicObject.set("modifytime", new Date());
			}
		}
		helper.update(needUpdateCalApvTplDy);
		List<DynamicObject> needUpdateCalApvTplNewDy = Arrays.stream(needUpdateCalApvTplDy)
				.filter(item -> "C".equals(item.getString("status"))).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(needUpdateCalApvTplNewDy)) {
			ApproveSettingHelper.shareOrUnshareApproveBillTpl(needUpdateCalApvTplNewDy.toArray(new DynamicObject[0]), helper);
		}
		return sharenum;
	}

	/**
	 * 修改共享后同步已发布的数据
	 *
	 * @param needUpdateCalApvTplDy 修改了共享的审批单模板
	 * @param helper                审批单模板数据服务
	 */
	private static void shareOrUnshareApproveBillTpl(DynamicObject[] needUpdateCalApvTplDy, SWCDataServiceHelper helper) {
		// For each template id it loads the version that BaseDataHisHelper.addHisCurrFilter
		// selects and copies it into a new empty template object, leaving out id and sourcevid.
		// assembleData then remaps the rule rows' scheme references inside each copy. All copies
		// are passed to createDataVersions together.
		List<Long> approveBillTplIds = new ArrayList<>(10);
		for (DynamicObject tplDy : needUpdateCalApvTplDy) {
			Long approveBillTplId = tplDy.getLong("id");
			approveBillTplIds.add(approveBillTplId);
		}

		//1.根据模板主键获取最新已发布模板
		QFilter approveBillTplFilter = new QFilter("id", "in", approveBillTplIds);
		BaseDataHisHelper.addHisCurrFilter(approveBillTplFilter);
		DynamicObject[] approveBillTplDyArr = helper.loadDynamicObjectArray(
				"hsas_approvebilltpl", new QFilter[]{approveBillTplFilter});
		//2.复制一份已发布模板
		List<DynamicObject> newApproveBillTplDys = Lists.newArrayListWithExpectedSize(approveBillTplDyArr.length);
		for (DynamicObject approveBillTplDy : approveBillTplDyArr) {
			Set<String> ignoreField = Sets.newHashSet();
			ignoreField.add("id");
			ignoreField.add("sourcevid");
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
			DynamicObject approveBillTplDyNew = serviceHelper.generateEmptyDynamicObject();
			// The copy keeps the entry id and entryboid3 columns that assembleData reads next, so
			// it must run after this copy and not before.
			HRDynamicObjectUtils.copy(approveBillTplDy, approveBillTplDyNew, ignoreField, true);
			//3.根据条目id设置条目关联的选中项id
			assembleData(approveBillTplDyNew);
			newApproveBillTplDys.add(approveBillTplDyNew);
		}
		//4.保存新的已发布模板
		BaseDataHisHelper.createDataVersions(newApproveBillTplDys, null);
	}

	/**
	 * @param message : 提示信息
	 * @Description : 获取提示信息Form
	 * @return: kd.bos.form.FormShowParameter
	 */
	public static FormShowParameter getOperationResultParameter(String message) {
		// Opens a modal result form with the title hidden. The message is placed as-is inside a
		// centred, wrapping div followed by a line break, and no failure list is passed.
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("hsbp_operationresult");
		parameters.setShowTitle(false);
		StringBuilder buf = new StringBuilder();
		buf.append("<div style='overflow:auto;text-align:center;margin-top: 40px;word-wrap:break-word;word-break:break-all;width:100%;font-size:16px'>");
		buf.append(message).append("<br/>");
		parameters.setCustomParam("hasMore", Boolean.FALSE);
		parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
		parameters.setCustomParam("failList", null);
		return parameters;
	}

	/**
	 * @param view
	 * @param entryEntity
	 * @param entryName
	 * @Description : 置顶
	 * @return: void
	 */
	public static void moveEntryTop(IFormView view, DynamicObjectCollection entryEntity, String entryName) {
		// The selected rows are sorted first, so sortSelectedRows[0] is the smallest index. An
		// empty selection or one that includes row 0 only shows a tip. Otherwise
		// CalSchemeViewHelper.moveIndexUp returns an order array, and setColumnInfo fills position
		// i with the values of old row arr[i].
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		int[] rowIndexArr = proxy.getEntryState(entryName).getSelectedRows();
		CalSchemeViewHelper helper = new CalSchemeViewHelper();
		Arrays.sort(rowIndexArr);
		int[] sortSelectedRows = rowIndexArr.clone();
		if (null == sortSelectedRows || 0 == sortSelectedRows.length) {
			view.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7", "swc-hsas-formplugin"));
			return;
		}
		if (sortSelectedRows[0] == 0) {
			view.showTipNotification(ResManager.loadKDString("选中行包含首行，无法置顶。", "CalApproveBillTplTips_28", "swc-hsas-formplugin"));
			return;
		}
		int rowCount = view.getModel().getEntryRowCount(entryName);
		int[] upIndexArr = helper.moveIndexUp(sortSelectedRows, rowCount);
		setColumnInfo(view.getFormShowParameter().getFormId(), entryEntity, entryName, upIndexArr);
	}

	/**
	 * @param view
	 * @param entryEntity
	 * @param entryName
	 * @Description : 置底
	 * @return: void
	 */
	public static void moveEntryDown(IFormView view, DynamicObjectCollection entryEntity, String entryName) {
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		int[] rowIndexArr = proxy.getEntryState(entryName).getSelectedRows();
		CalSchemeViewHelper helper = new CalSchemeViewHelper();
		Arrays.sort(rowIndexArr);
		int[] sortSelectedRows = rowIndexArr.clone();
		if (null == sortSelectedRows || 0 == sortSelectedRows.length) {
			view.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7", "swc-hsas-formplugin"));
			return;
		}
		// 已排序，最后一个为最大行号
		if (sortSelectedRows[sortSelectedRows.length - 1] + 1 == entryEntity.size()) {
			view.showTipNotification(ResManager.loadKDString("选中行包含末行，无法置底。", "CalApproveBillTplTips_29", "swc-hsas-formplugin"));
			return;
		}
		int rowCount = view.getModel().getEntryRowCount(entryName);
		int[] downIndexArr = helper.moveIndexDown(sortSelectedRows, rowCount);
		setColumnInfo(view.getFormShowParameter().getFormId(), entryEntity, entryName, downIndexArr);
	}

	/**
	 * @param tplName
	 * @param entryEntity
	 * @param entryName
	 * @param indexArr
	 * @Description : 设置列信息
	 * @return: void
	 */
	public static void setColumnInfo(String tplName, DynamicObjectCollection entryEntity, String entryName, int[] indexArr) {
		// Reorders only the mapped id, name and optional boid values of the entry rows; other
		// columns stay where they are. tplName is used as the entity name for a scratch template
		// object. indexArr must have at least as many indexes as entryEntity has rows. Example:
		// indexArr [2, 0, 1] over rows A, B, C leaves the values C, A, B.
		SWCDataServiceHelper approveBillTplHelper = new SWCDataServiceHelper(tplName);
		DynamicObject approveBillTplDy = approveBillTplHelper.generateEmptyDynamicObject();
		DynamicObjectCollection approveBillTplEntryDys = approveBillTplDy.getDynamicObjectCollection(entryName);
		for (int i = 0; i < indexArr.length; ++i) {
			DynamicObject approveBillTplEntryDy = (DynamicObject) entryEntity.get(indexArr[i]);
			DynamicObject calEntryDynamicObject = approveBillTplHelper.generateEmptyEntryDynamicObject(entryName);
			// Scratch rows are numbered 1, 2, … in their new order. Only the mapped values, not
			// seq, are copied back below.
			calEntryDynamicObject.set("seq", approveBillTplEntryDys.size() + 1);
			approveBillTplEntryDy.get("seq");
			calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(0), approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(0)));
			calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(1), approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(1)));
			if (entryMultiValueMap.get(entryName).size() == 3) {
				calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(ROW_THREE - 1), approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(ROW_THREE - 1)));
			}
			approveBillTplEntryDys.add(calEntryDynamicObject);
		}

		// Values are staged in the scratch rows first because copying directly between entry rows
		// would overwrite rows that are still to be read.
		for (int i = 0; i < entryEntity.size(); ++i) {
			((DynamicObject) entryEntity.get(i)).set(entryMultiValueMap.get(entryName).get(0), ((DynamicObject) approveBillTplEntryDys.get(i)).get(entryMultiValueMap.get(entryName).get(0)));
			((DynamicObject) entryEntity.get(i)).set(entryMultiValueMap.get(entryName).get(1), ((DynamicObject) approveBillTplEntryDys.get(i)).get(entryMultiValueMap.get(entryName).get(1)));
			if (entryMultiValueMap.get(entryName).size() == ROW_THREE) {
				((DynamicObject) entryEntity.get(i)).set(entryMultiValueMap.get(entryName).get(ROW_THREE - 1), ((DynamicObject) approveBillTplEntryDys.get(i)).get(entryMultiValueMap.get(entryName).get(ROW_THREE - 1)));
			}
		}
	}

	/**
	 * @param view
	 * @param entityCollection
	 * @Description : 加载预览
	 * @return: void
	 */
	public static void setPreviewText(IFormView view, DynamicObjectCollection entityCollection) {
		// Builds preview cards only for rows whose isenable is TRUE, numbered from 1, using sample
		// values because the type is "preview" and no data is passed. The panel is pushed to the
		// view, padded with blank panels, and pushed again. Example: 6 enabled rows gives 6 % 4 =
		// 2, so 2 blank panels are added.
		int index = 1;
		int size = 0;
		List<ApproveBillOverViewDTO> approveBillOverViewDTOList = new ArrayList<>(10);
		for (DynamicObject entity : entityCollection) {
			if(entity.get("isenable").equals(Boolean.TRUE)){
				Map<String, String> resultMap = getOverViewResultValueMap(null, null,
						entity.getString("valuetype"), entity.getString("fieldtype"), null, "preview", entity);
				String labelValue = resultMap.get("labelValue");
				String tipsContent = resultMap.get("tipsContent");
				String displayName = entity.getString("displayname");
				ApproveBillOverViewDTO approveBillOverViewDTO = new ApproveBillOverViewDTO(index++, displayName,
						labelValue, tipsContent);
				approveBillOverViewDTOList.add(approveBillOverViewDTO);
				++size;
			}
		}
		FlexPanelAp panelAp = ApproveSettingHelper.cretePreviewFlexPanelByEntryData(approveBillOverViewDTOList);
		view.updateControlMetadata(panelAp.getKey(), panelAp.createControl());
		int modFour = size % ONE_LINE;
		if (modFour != 0) {
			int addItemNum = ONE_LINE - modFour;
			for (int i = 0; i < addItemNum; ++i) {
				FlexPanelAp blankPanelAp = new FlexPanelAp();
				// Blank keys run "flexpanelap_blank0", "flexpanelap_blank1", …; each blank is 23%
				// wide so that it fills one card slot of the row.
				blankPanelAp.setKey("flexpanelap_blank" + i);
				blankPanelAp.setWidth(new LocaleString("23%"));
				panelAp.getItems().add(blankPanelAp);
			}
		}
		view.updateControlMetadata(panelAp.getKey(), panelAp.createControl());
	}

	/**
	 * @param view                  : 视图
	 * @param entityCollection      : 分录实体动态对象集合
	 * @param taskdDataMap          : （key-任务ID, value-薪资数据集）Map
	 * @param selectFieldMap        : （key-任务ID, value-（key-薪资项目名称, value-薪资项目的字段名称）Map）Map
	 * @param tasklPersonMap        : （key-任务ID, value-薪资人员）Map
	 * @param calPersonColList      : 核算人员指定显示列
	 * @param calPersonIds          : 核算人员ID
	 * @return kd.bos.form.container.FlexPanelAp
	 * @Description : 不再构建概览容器，固定返回null
	 */
	public static FlexPanelAp setOverViewText(IFormView view, DynamicObjectCollection entityCollection, Map<Long, DataSet> taskdDataMap,
											  Map<Long, Map<String, String>> selectFieldMap, Map<Long, DynamicObject[]> tasklPersonMap,
											  LinkedHashSet<String> calPersonColList, List<Long> calPersonIds) {
		return null;
	}

	/**
	 * For each enabled overview row, reads one value from each task's dataset and sums those
	 * values across tasks. It then reduces them by value type: "1" and "2" keep the total, and "3"
	 * divides the total by the number of persons across all tasks. Rows whose selectfield is a
	 * person column instead count distinct values over all persons. Currency sign and precision
	 * come from a single task, and the label text comes from getOverViewResultValueMap.
	 */
	public static List<ApproveBillOverViewDTO> calOverViewAndConvertToDTOList(IFormView view, DynamicObjectCollection entityCollection,
																   Map<Long, DataSet> taskdDataMap, Map<Long, Map<String, String>> selectFieldMap,
																   Map<Long, DynamicObject[]> tasklPersonMap, List<Long> calPersonIds) {
		int index = 1;
		// The loop leaves calTaskId as the last key iterated, so the currency sign and precision
		// come from that one task only.
		Long calTaskId = 0L;
		for (Map.Entry<Long, DataSet> entry : taskdDataMap.entrySet()) {
			calTaskId = entry.getKey();
		}
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter taskFilter = new QFilter("id", "=", calTaskId);
		DynamicObject calTaskDy = taskHelper.queryOne("id,payrollgroupv.currency,payrollgroupv.currency.sign,payrollgroupv.currency.amtprecision", new QFilter[]{taskFilter});
		String currencySign = calTaskDy.getString("payrollgroupv.currency.sign");
		String currencyStr = SerializationUtils.serializeToBase64(calTaskDy.getDynamicObject("payrollgroupv.currency"));
		Integer amtPrecision = calTaskDy.getInt("payrollgroupv.currency.amtprecision");
		// The serialized currency is shared with the parent view under "calcurrency"; with a null
		// view this step is skipped.
		if(view != null){
			view.getParentView().getPageCache().put("calcurrency",currencyStr);//审批单核算币种
		}
		Set<String> fieldSet = new HashSet<>(16);
		List<Long> salaryItems = new ArrayList<>(10);
		// Fills fieldSet with every column name across all task datasets. It also fills
		// salaryItems with the ids parsed from names that contain "item_", which
		// initSalaryItemScaleMap then turns into per-item scales.
		initData(taskdDataMap, fieldSet, salaryItems);
		logger.info("setOverViewText fieldSet: {}", fieldSet);
		Map<String, Integer> scaleMap = initSalaryItemScaleMap(salaryItems);
		// Falls back to "￥" when the currency has no sign.
		if (null == currencySign) {
			currencySign = "￥";
		}
		LinkedHashSet<String> calPersonColList = ApproveSettingHelper.getCalPersonColList();
		List<ApproveBillOverViewDTO> approveBillOverViewDTOList = new ArrayList<>(10);
		for (DynamicObject entity : entityCollection) {
			if(entity.get("isenable").equals(Boolean.TRUE)){
				boolean isPersonNum = false;
				String personFiled = null;
				String fieldType = entity.getString("fieldtype");
				String valueType = entity.getString("valuetype");
				//（key-任务ID, value-该任务的统计值）
				Map<Long, String> reslutMap = new HashMap<>(taskdDataMap.size());
				// Starts at 2 and is replaced by the salary item's scale when selectField names an
				// item with a known scale. The variable is not reset between tasks, so a later
				// task keeps a scale set by an earlier one.
				Integer scale = 2;
				Set<Map.Entry<Long, DataSet>> set = taskdDataMap.entrySet();
				for (Map.Entry<Long, DataSet> taskDataEntry : set) {
					// A copy is read because the same dataset in taskdDataMap is read again for
					// every overview row. The try block closes only the copy.
					try (DataSet data = taskDataEntry.getValue().copy()) {
						String num = null;
						// selectFieldMap needs an entry for every task id. The column is looked up
						// by the row's displayname.
						String selectField = selectFieldMap.get(taskDataEntry.getKey()).get(entity.getString("displayname"));
						logger.debug("setOverViewText selectFieldMap: {}, selectField: {}", JSON.toJSONString(selectFieldMap), JSON.toJSONString(selectField));
						// Example: "x_item_1001_y" splits on "item_" into ["x_", "1001_y"]. Part 1
						// split on "_" gives "1001", the key for scaleMap.
						String[] items = selectField != null ? selectField.split("item_") : new String[]{};
						if (items.length > 1) {
							int one = ApproveSettingHelper.getOne();
							String[] itemsArray = items[one].split("_");
							scale = scaleMap.get(itemsArray[0]) == null ? scale : scaleMap.get(itemsArray[0]);
						}
						// Person-column rows skip the dataset and are counted later. For the other
						// rows num is overwritten on each data row, so it ends with the value read
						// from the last row.
						if (!data.isEmpty() || calPersonColList.contains(selectField)) {
							if (calPersonColList.contains(selectField)) {
								isPersonNum = true;
								personFiled = selectField;
							} else {
								for (Row row : data) {
									// Count rows read a Long. A null field, a field containing
									// "null", a column missing from fieldSet, or a null value
									// gives "0".
									if (StringUtils.equals(valueType, "1")) {
										if (null != selectField && !selectField.contains("null") && fieldSet.contains(selectField) && null != row.getLong(selectField)) {
											num = String.valueOf(row.getLong(selectField));
										} else {
											num = ApproveSettingHelper.ZERO;
										}
									} else if (StringUtils.equals(valueType, "2") || StringUtils.equals(valueType, "3")) {
										if (null != selectField && !selectField.contains("null")) {
											// Rows with datasource "1" read the "sys_"-prefixed
											// column. Other sources read selectField directly, and
											// a missing column or null value is formatted as zero.
											String field = "sys_" + selectField;
											if (StringUtils.equals(entity.getString("datasource"), "1")) {
												if (fieldSet.contains(field) && null != row.getBigDecimal(field)) {
													num = formatNum(row.getBigDecimal(field), fieldType, scale, amtPrecision);
												} else {
													num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
												}
											} else {
												if (fieldSet.contains(selectField)) {
													if (null == row.getBigDecimal(selectField)) {
														num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
													} else {
														num = formatNum(row.getBigDecimal(selectField), fieldType, scale, amtPrecision);
													}
												} else {
													num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
												}
											}
										} else {
											num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
										}
									}
								}
							}
						} else {
							// An empty dataset yields "0" or a formatted zero. For value types
							// other than 1 to 3, num stays null.
							if (StringUtils.equals(valueType, "1")) {
								num = ApproveSettingHelper.ZERO;
							} else if (StringUtils.equals(valueType, "2") || StringUtils.equals(valueType, "3")) {
								num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
							}
						}
						// A null num is allowed here; the summing loop below skips empty values.
						reslutMap.put(taskDataEntry.getKey(), num);
					}
				}

				BigDecimal totalValue = BigDecimal.ZERO;
				List<DynamicObject> allPersons = new ArrayList<>();
				for (Map.Entry<Long, String> entry : reslutMap.entrySet()) {
					String value = entry.getValue();
					if (SWCStringUtils.isNotEmpty(value)) {
						BigDecimal taskValue = new BigDecimal(value);
						totalValue = totalValue.add(taskValue);
					}
					// tasklPersonMap must hold an array for every task id. Persons from all tasks
					// are pooled for the average and the distinct count.
					allPersons.addAll(Arrays.asList(tasklPersonMap.get(entry.getKey())));
				}
				String dataStr = null;
				if (isPersonNum) {
					dataStr = ApproveSettingHelper.setPersonNum(allPersons, personFiled);
				} else {
					// Example for "3": a total of 3000.00 over 4 persons with an amount precision
					// of 2 gives 750.00. "1" and "2" both keep the formatted total.
					switch (valueType) {
						case "1":
						case "2":
							dataStr = formatNum(totalValue, fieldType, scale, amtPrecision);
							break;
						case "3":
							// With no persons, "0" is used instead of dividing by zero.
							if (allPersons.size() == 0) {
								dataStr = BigDecimal.ZERO.toString();
								break;
							}
							if (StringUtils.equals(fieldType, "amount")) {
								dataStr = totalValue.divide(new BigDecimal(allPersons.size()), amtPrecision, RoundingMode.HALF_UP).toString();
							} else {
								dataStr = totalValue.divide(new BigDecimal(allPersons.size()), scale, RoundingMode.HALF_UP).toString();
							}
							break;
						default:
							break;
					}
				}
				Map<String, String> resultMap = getOverViewResultValueMap(calPersonIds, currencySign, valueType, fieldType, dataStr, "hsas_approvebill", entity);
				String labelValue = resultMap.get("labelValue");
				String tipsContent = resultMap.get("tipsContent");
				long tplOverViewId = entity.getLong("id");
				Long currencyId = calTaskDy.getLong("payrollgroupv.currency.id");
				String displayName = entity.getString("displayname");
				// dataStr must be numeric at this point, which holds for person counts and for
				// value types 1 to 3.
				BigDecimal overViewValue = new BigDecimal(dataStr);
				ApproveBillOverViewDTO approveBillOverViewDTO = new ApproveBillOverViewDTO(index++, displayName,
						labelValue, tipsContent, overViewValue,tplOverViewId,currencyId);
				approveBillOverViewDTOList.add(approveBillOverViewDTO);
			}
		}
		return approveBillOverViewDTOList;
	}

	/**
	 * Keys are item ids as strings, so they match the text parsed out of field names. An empty id
	 * list skips the query and returns an empty map.
	 */
	private static Map<String, Integer> initSalaryItemScaleMap(List<Long> salaryItems) {
		Map<String, Integer> scaleMap = new HashMap<>(16);
		if (!CollectionUtils.isEmpty(salaryItems)) {
			SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
			QFilter salaryItemFilter = new QFilter("id", "in", salaryItems);
			DynamicObject[] salaryItemDyArr = salaryItemHelper.query("id, dataprecision.scale", new QFilter[]{salaryItemFilter});
			if (null != salaryItemDyArr && salaryItemDyArr.length > 0) {
				for (int i = 0; i < salaryItemDyArr.length; ++i) {
					DynamicObject salaryItemDy = salaryItemDyArr[i];
					scaleMap.put(salaryItemDy.getString("id"), salaryItemDy.getInt("dataprecision.scale"));
				}
			}
		}

		return scaleMap;
	}

	/**
	 * Takes the union of column names over all task datasets. The same item may be added to
	 * salaryItems more than once when several datasets carry it.
	 */
	private static void initData(Map<Long, DataSet> taskdDataMap, Set<String> fieldSet, List<Long> salaryItems) {
		Set<Map.Entry<Long, DataSet>> taskDataSet = taskdDataMap.entrySet();
		Iterator<Map.Entry<Long, DataSet>> entryIterator = taskDataSet.iterator();

		while (entryIterator.hasNext()) {
			Map.Entry<Long, DataSet> entry = entryIterator.next();
			RowMeta rowMeta = entry.getValue().getRowMeta();
			Field[] fields = rowMeta.getFields();

			for (int i = 0; i < fields.length; ++i) {
				Field field = fields[i];
				String name = field.getName();
				fieldSet.add(name);
				String[] itemArr = name.split("item_");
				if (itemArr.length > 1) {
					// The text after the first "item_" is cut at "_" and must parse as a long.
					// Example: "x_item_1001_y" adds 1001.
					String[] itemArrSplit = itemArr[1].split("_");
					salaryItems.add(Long.valueOf(itemArrSplit[0]));
				}
			}
		}

	}

	/**
	 * @description:           缓存获取的审批单概览数据
	 * @param view             视图
	 * @param approveBillOverViewDTOList 审批单概览数据集合
	 * @return void
	 */
	public static void cacheApproveBillOverViewList(IFormView view, List<ApproveBillOverViewDTO> approveBillOverViewDTOList) {
		// Stores the Base64 DTO list in the parent view's cache and commits it with saveChanges.
		// Without a parent view nothing is cached.
		IFormView parentView = view.getParentView();
		if (parentView != null) {
			SWCPageCache pageCache = new SWCPageCache(parentView);
			pageCache.put("approveBillOverViewList", SerializationUtils.serializeToBase64(approveBillOverViewDTOList));
			pageCache.saveChanges();
		}
	}

	/**
	 * Label and tip always receive the same text. In preview mode they are fixed sample strings,
	 * and the amount sample always uses "￥". Otherwise dataStr is formatted with
	 * BankOfferHelper.fmtMicrometer, and amounts get the currency sign prefixed. Value types other
	 * than 1 to 3 are delegated to the extension plugin through dealOverViewValue.
	 */
	public static Map<String, String> getOverViewResultValueMap(List<Long> calPersonIds, String currencySign, String valueType, String fieldType, String dataStr, String type, DynamicObject entityDy) {
		Map<String, String> resultMap = new HashMap<>(2);
		String labelValue, tipsContent;
		if (valueType.equals("1")) {
			if (SWCStringUtils.equals(type, "preview")) {
				labelValue = "8,888";
				tipsContent = "8,888";
			} else {
				dataStr = BankOfferHelper.fmtMicrometer(dataStr);
				labelValue = MessageFormat.format("{0}", dataStr);
				tipsContent = MessageFormat.format("{0}", dataStr);
			}
		} else if (valueType.equals("2") || valueType.equals("3")) {
			if (fieldType.equals("amount")) {
				if (SWCStringUtils.equals(type, "preview")) {
					labelValue = "￥88,888.88";
					tipsContent = "￥88,888.88";
				} else {
					dataStr = BankOfferHelper.fmtMicrometer(dataStr);
					labelValue = currencySign + dataStr;
					tipsContent = currencySign + dataStr;
				}
			} else {
				if (SWCStringUtils.equals(type, "preview")) {
					labelValue = "8,888.88";
					tipsContent = "8,888.88";
				} else {
					dataStr = BankOfferHelper.fmtMicrometer(dataStr);
					labelValue = dataStr;
					tipsContent = dataStr;
				}
			}
		} else {
			// The event starts with an empty value and the row converted to a map. The text shown
			// is whatever value the event holds after the plugin call.
			ApproveOverViewDealEventArgs approveOverViewDealEvent = new ApproveOverViewDealEventArgs(type, calPersonIds
					, "", HRDynamicObjectUtils.convertDynamicObjectToMap(entityDy));
			dealOverViewValue(approveOverViewDealEvent);
			labelValue = approveOverViewDealEvent.getValue();
			tipsContent = approveOverViewDealEvent.getValue();
		}
		resultMap.put("labelValue", labelValue);
		resultMap.put("tipsContent", tipsContent);
		return resultMap;
	}

	/**
	 * Counts distinct values of the field across persons. Example: employee numbers A, A and B
	 * give "2". Persons with a null value together count as one distinct value.
	 */
	private static String setPersonNum(List<DynamicObject> calPersonData, String selectField) {
		long num = calPersonData.stream().map((calPerson) -> {
					return calPerson.get(selectField);
				}).distinct().count();
		return String.valueOf(num);
	}

	/**
	 * Amount fields round HALF_UP to the currency precision, and other fields to the item scale.
	 * Example: 12.345 with scale 2 gives "12.35".
	 */
	private static String formatNum(BigDecimal num, String fieldType, Integer scale, Integer amtPrecision) {
		if (StringUtils.equals(fieldType, "amount")) {
			return num.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toString();
		} else {
			return num.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
		}
	}

	/**
	 * @param view  : 视图
	 * @param flexPanelAp : flex容器
	 * @param index : 数据索引
	 * @param name : 薪资项目名称
	 * @param dataType : 字段类型
	 * @param currencySign : 币别符号
	 * @param num : 统计值
	 * @return void
	 * @Description : 生成预览文字flex容器
	 */
	public static void cretePreviewTextFlexPanel(IFormView view, FlexPanelAp flexPanelAp, int index, String name,
										  String dataType, String selectValue, String currencySign, String num,
												 List<Long> calPersonIds, String type, Map<String, Object> overViewEntry) {
		// Builds one card directly into flexPanelAp and pushes that panel's metadata to the view
		// on every call. selectValue plays the role of valueType, and a null selectValue returns
		// without adding anything. The layout matches cretePreviewFlexPanelByEntryData, but the
		// value text is derived here with the same rules as getOverViewResultValueMap.
		if (null == selectValue) {
			return;
		}
		int textSize = 16;
		FlexPanelAp panelAp = new FlexPanelAp();
		panelAp.setGrow(0);
		panelAp.setKey("flexpanelap_text" + index);
		panelAp.setDirection("column");
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("18px");
		style.setMargin(margin);
		panelAp.setStyle(style);
		panelAp.setWidth(new LocaleString("200px"));
		LabelAp labelAp = new LabelAp();
		labelAp.setName(new LocaleString(name));
		labelAp.setFontSize(14);
		labelAp.setKey("label_description" + index);
		labelAp.setForeColor("#666666");
		panelAp.getItems().add(labelAp);
		labelAp = new LabelAp();
		labelAp.setKey("label_description_num" + String.valueOf(index));
		labelAp.setForeColor("#212121");
		labelAp.setFontSize(textSize);
		labelAp.setFontWeight("700");
		labelAp.setLineHeight("24px");
		labelAp.setHeight(new LocaleString("24px"));
		Tips ctlTips = new Tips();
		ctlTips.setType("text");
		ctlTips.setTriggerType("hover");
		ctlTips.setShowIcon(false);
		ctlTips.setPlace("bottom");
		labelAp.setCtlTips(ctlTips);
		if (selectValue.equals("1")) {
			if (SWCStringUtils.equals(type, "preview")) {
				labelAp.setName(new LocaleString("8,888"));
				ctlTips.setContent(new LocaleString("8,888"));
			} else {
				num = BankOfferHelper.fmtMicrometer(num);
				labelAp.setName(new LocaleString(MessageFormat.format("{0}", num)));
				ctlTips.setContent(new LocaleString(MessageFormat.format("{0}", num)));
			}
		} else if (selectValue.equals("2") || selectValue.equals("3")) {
			if (dataType.equals("amount")) {
				if (SWCStringUtils.equals(type, "preview")) {
					labelAp.setName(new LocaleString("￥88,888.88"));
					ctlTips.setContent(new LocaleString("￥88,888.88"));
				} else {
					num = BankOfferHelper.fmtMicrometer(num);
					labelAp.setName(new LocaleString(currencySign + num));
					ctlTips.setContent(new LocaleString(currencySign + num));
				}
			} else {
				if (SWCStringUtils.equals(type, "preview")) {
					labelAp.setName(new LocaleString("8,888.88"));
					ctlTips.setContent(new LocaleString("8,888.88"));
				} else {
					num = BankOfferHelper.fmtMicrometer(num);
					labelAp.setName(new LocaleString(num));
					ctlTips.setContent(new LocaleString(num));
				}
			}
		} else {
			ApproveOverViewDealEventArgs approveOverViewDealEvent = new ApproveOverViewDealEventArgs(type, calPersonIds
					, "", overViewEntry);
			dealOverViewValue(approveOverViewDealEvent);
			labelAp.setName(new LocaleString(approveOverViewDealEvent.getValue()));
			ctlTips.setContent(new LocaleString(approveOverViewDealEvent.getValue()));
		}
		panelAp.getItems().add(labelAp);
		flexPanelAp.getItems().add(panelAp);
		view.updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
	}

	/**
	 * Builds the "flexpanelap_text" container with one 200px column card per DTO. Each card has a
	 * grey name label and a bold value label with a hover tip. Keys take the DTO index as a
	 * suffix, so DTOs sharing an index give cards with the same keys. Nothing is sent to a view
	 * here; callers push the result themselves.
	 */
	public static FlexPanelAp cretePreviewFlexPanelByEntryData(List<ApproveBillOverViewDTO> approveBillOverViewDTOList) {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("flexpanelap_text");
		flexPanelAp.setHeight(new LocaleString("100%"));
		for (ApproveBillOverViewDTO approveBillOverViewDTO : approveBillOverViewDTOList) {
			int index = approveBillOverViewDTO.getIndex();
			String displayName = approveBillOverViewDTO.getDisplayName();
			int textSize = 16;
			FlexPanelAp panelAp = new FlexPanelAp();
			panelAp.setGrow(0);
			panelAp.setKey("flexpanelap_text" + index);
			panelAp.setDirection("column");
			Style style = new Style();
			Margin margin = new Margin();
			margin.setBottom("18px");
			style.setMargin(margin);
			panelAp.setStyle(style);
			panelAp.setWidth(new LocaleString("200px"));
			LabelAp labelAp = new LabelAp();
			labelAp.setName(new LocaleString(displayName));
			labelAp.setFontSize(14);
			labelAp.setKey("label_description" + index);
			labelAp.setForeColor("#666666");
			panelAp.getItems().add(labelAp);
			labelAp = new LabelAp();
			labelAp.setKey("label_description_num" + index);
			labelAp.setForeColor("#212121");
			labelAp.setFontSize(textSize);
			labelAp.setFontWeight("700");
			labelAp.setLineHeight("24px");
			labelAp.setHeight(new LocaleString("24px"));
			Tips ctlTips = new Tips();
			ctlTips.setType("text");
			ctlTips.setTriggerType("hover");
			ctlTips.setShowIcon(false);
			ctlTips.setPlace("bottom");
			labelAp.setCtlTips(ctlTips);
			String labelValue = approveBillOverViewDTO.getLabelValue();
			labelAp.setName(new LocaleString(labelValue));
			String tipsContent = approveBillOverViewDTO.getTipsContent();
			ctlTips.setContent(new LocaleString(tipsContent));
			panelAp.getItems().add(labelAp);
			flexPanelAp.getItems().add(panelAp);
		}
		return flexPanelAp;
	}

	/**
	 * Wraps DefaultApproveBillExtPlugin and the IApproveBillExtPlugin extension point in an
	 * HRPluginProxy. It calls afterDealOverViewValue through callReplaceIfPresent, and the
	 * resulting text is read back from the event by the callers.
	 */
	@SuppressWarnings("unchecked")
	private static void dealOverViewValue(ApproveOverViewDealEventArgs approveOverViewDealEvent) {
		HRPluginProxy<IApproveBillExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultApproveBillExtPlugin(), IApproveBillExtPlugin.class,
				"kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin", null);
		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.afterDealOverViewValue(approveOverViewDealEvent);
			return null;
		});
		logger.info("IApproveBillExtPlugin end event");
	}

	/**
	 * Returns 1, the index of the part after "item_" when a selectField is split on that text.
	 */
	private static int getOne(){
		return 1;
	}

	/**
	 * 构建薪资项目名称到字段标识（存储类型-item_薪资项目ID）的映射
	 *
	 * @param orgId
	 * @return java.util.Map<java.lang.String, java.lang.String>
	 */
	public static Map<String,String> setFieldMap(Long orgId){
		// Maps each salary item name to "storagetype-item_id", using "text" when the storage type
		// is null. Example: item 1001 with storage type "amount" gives "amount-item_1001". Items
		// with the same name overwrite each other, and the three fixed person columns are put
		// last, so they replace any item with the same localized name.
		Map<String, String> fieldMap = new HashMap(16);
        try (DataSet salaryItem = ApproveSettingService.getSalaryItem(orgId)) {
            Iterator<Row> rowIterator = salaryItem.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                if (null == row.getString("datatype.storagetype")) {
                    fieldMap.put(row.getString("name"), "text" + "-" + "item_" + row.getString("id"));
                } else {
                    fieldMap.put(row.getString("name"), row.getString("datatype.storagetype") + "-" + "item_" + row.getString("id"));
                }
            }
        }
		fieldMap.put(ResManager.loadKDString("工号", "CalApproveBillTpl_0", "swc-hsas-business"), "text" + "-" + "other_salaryfile.employee.empnumber");
		fieldMap.put(ResManager.loadKDString("姓名", "CalApproveBillTpl_1", "swc-hsas-business"), "text" + "-" + "other_salaryfile.employee.name");
		fieldMap.put(ResManager.loadKDString("档案编号", "CalApproveBillTpl_3", "swc-hsas-business"), "text" + "-" + "other_salaryfilev.number");
		return fieldMap;
	}

	/***
	 *用于实现当用户在新增，修改界面时，如果关闭界面，弹出提示框
	 *
	 * @param plugin
	 * @param view
	 * @return void
	 */
     public static void showChangeForm(IFormView view, IFormPlugin plugin) {
        // The confirm answer comes back to the plugin under callback id "continue_close". Cancel
        // is labelled to return to editing and Yes to exit. The replaceAll call turns literal
        // backslash-r-backslash-n text in the localized message into real line breaks.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "CalApproveBillTplHelpTips_1", "swc-hsas-business"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "CalApproveBillTplHelpTips_2", "swc-hsas-business"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到您尚未维护完成审批单模板信息，是否直接退出？\r\n若直接退出，将视为放弃本次新增。", "CalApproveBillTplHelpTips_0", "swc-hsas-business");
        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
        view.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
     }

	/**
	 * @param view
	 * @Description : 显示pageone
	 * @return: void
	 */
	public static void showPageOne(IFormView view) {
		// Wizard step one: only pageone is visible, and the other steps and the view-setting and
		// abstract panels are hidden.
		view.setVisible(Boolean.TRUE, new String[]{"pageone"});
		view.setVisible(Boolean.FALSE, new String[]{"pagetwo", "pagethree", "pagefour", "viewsetflex", "abstractflex"});
	}

	/**
	 * @param view
	 * @Description : 显示pagetwo
	 * @return: void
	 */
	public static void showPageTwo(IFormView view) {
		// Wizard step two also shows the collapsed preview holder "flexpanelap_hidden" and hides
		// its expanded counterpart.
		view.setVisible(Boolean.TRUE, new String[]{"pagetwo", "flexpanelap_hidden"});
		view.setVisible(Boolean.FALSE, new String[]{"pageone", "pagethree", "pagefour", "flexpanelap_show", "viewsetflex"});
	}

	/**
	 * @param view
	 * @Description : 显示pagethree
	 * @return: void
	 */
	public static void showPageThree(IFormView view) {
		// Step three shows the view-setting panel with the rule title hidden.
		view.setVisible(Boolean.FALSE, new String[]{"pageone", "pagetwo", "pagefour", "ruletitle"});
		view.setVisible(Boolean.TRUE, new String[]{"pagethree", "viewsetflex"});
	}

	/**
	 * @param view
	 * @Description : 显示pagefour
	 * @return: void
	 */
	public static void showPageFour(IFormView view) {
		// Step four shows pagefour and leaves the other controls as they were.
		view.setVisible(Boolean.FALSE, new String[]{"pageone", "pagetwo", "pagethree"});
		view.setVisible(Boolean.TRUE, new String[]{"pagefour"});
	}

	/**
	 * @param view
	 * @param schemeNodes
	 * @Description : 显示详情
	 * @return: void
	 */
	public static void showDetail(IFormView view, List<TreeNode> schemeNodes) {
		// Prepares read-only display. For referreport "3", approvepaydetail holds comma-separated
		// field keys that getPayDetailFieldMap turns into names, and unknown keys are dropped.
		// Example: "org.name,payamount" becomes the two mapped names joined by a comma. Other rows
		// take the report scheme's name, and rows without a scheme are skipped. The tree, special
		// rules and pages are then refreshed.
		showHiddenPreview(view);
		DynamicObjectCollection schemeDyCollection = view.getModel().getEntryEntity("schemeentryentity");
		for (DynamicObject schemeDy : schemeDyCollection) {
			String referReportName = schemeDy.getString("referreport");
			schemeDy.set("referreportname", referReportName);
			if (StringUtils.equals("3", schemeDy.getString("referreport"))) {
				String approvePayDetail = schemeDy.getString("approvepaydetail");
				if (approvePayDetail != null) {
					String[] payDetailArr = approvePayDetail.split(",");
					StringJoiner payDetailStr = new StringJoiner(",");
					for (String payDetail : payDetailArr) {
						String fieldName = getPayDetailFieldMap().get(payDetail);
						if (StringUtils.isNotEmpty(fieldName)) {
							payDetailStr.add(fieldName);
						}
					}
					schemeDy.set("reportschemename", payDetailStr.toString());
				}
			} else {
				DynamicObject reportSchemeDy = schemeDy.getDynamicObject("reportscheme");
				if (null == reportSchemeDy) {
					continue;
				}
				String reportSchemeName = reportSchemeDy.getString("name");
				schemeDy.set("reportschemename", reportSchemeName);
			}
		}
		buildLeftTree(view, schemeNodes);
		DynamicObjectCollection specialDyCollection = view.getModel().getEntryEntity("specialentryentity");
		initSpecialEntity(view, specialDyCollection);
		showAllPage(view);
	}

	public static void showHiddenPreview(IFormView view) {
		// flexpanelap_hidden is shown only while the page cache flag is not "true". showAllPage
		// sets the flag, so after it runs this method only hides flexpanelap_show.
		String isShowPreviewTab = view.getPageCache().get("isShowPreviewTab");
		if (!StringUtils.equals(isShowPreviewTab, "true")) {
			view.setVisible(Boolean.TRUE, new String[]{"flexpanelap_hidden"});
		}
		view.setVisible(Boolean.FALSE, new String[]{"flexpanelap_show"});
	}

	public static void showEditView(IFormView view) {
		showAllPage(view);
		showEditToolbar(view);
	}

	/**
	 * Shows all four pages expanded and collapsible, hides the wizard and both preview holders,
	 * and sets the "isShowPreviewTab" flag that showHiddenPreview reads.
	 */
	public static void showAllPage(IFormView view) {
		view.setVisible(Boolean.TRUE, new String[]{"pageone", "pagetwo", "pagethree", "pagefour"});
		view.setVisible(Boolean.TRUE, new String[]{"preview_show"});
		view.getPageCache().put("isShowPreviewTab", "true");
		view.setVisible(Boolean.FALSE, new String[]{"wizardap"});
		view.setVisible(Boolean.FALSE, new String[]{"flexpanelap_hidden"});
		view.setVisible(Boolean.FALSE, new String[]{"flexpanelap_show"});
		view.setVisible(Boolean.TRUE, new String[]{"carddesc"});
		view.setVisible(Boolean.TRUE, new String[]{"ruletitle"});
		Container pageOnePanel = view.getControl("pageone");
		pageOnePanel.setCollapseable(true);
		pageOnePanel.setCollapse(false);
		Container pageTwoPanel = view.getControl("pagetwo");
		pageTwoPanel.setCollapseable(true);
		pageTwoPanel.setCollapse(false);
		Container viewSetPanel = view.getControl("viewsetflex");
		viewSetPanel.setCollapseable(true);
		viewSetPanel.setCollapse(false);
		view.updateView("pageone");
		view.updateView("pagetwo");
		view.updateView("viewsetflex");
	}

	public static void showEditToolbar(IFormView view) {
		// tbmain ends up visible whatever the entity, because the second call shows it as well.
		String entityId = view.getEntityId();
		if (StringUtils.equals(entityId, "hsas_approvebilltpl")) {
			view.setVisible(Boolean.TRUE, new String[]{"tbmain"});
		}
		view.setVisible(Boolean.TRUE, new String[]{"tbmain", "creator", "createtime"});
		view.setVisible(Boolean.FALSE, new String[]{"tpassistant"});
		view.setVisible(Boolean.FALSE, new String[]{"abstractflex"});
	}

	public static void buildLeftTree(IFormView view, List<TreeNode> schemeNodes) {
		// An empty scheme entry clears the tree and returns without changing schemeNodes.
		// Otherwise the tree is rebuilt and every scheme referenced by a default rule row is
		// checked. On duplicate node ids the merge function keeps the first node.
		TreeView treeView = view.getControl("schemetreeviewap");
		DynamicObjectCollection schemeEntryEntity = view.getModel().getEntryEntity("schemeentryentity");
		if (CollectionUtils.isEmpty(schemeEntryEntity)) {
			treeView.deleteAllNodes();
			return;
		} else {
			buildLeftTree(schemeNodes, schemeEntryEntity, treeView);
		}
		DynamicObjectCollection defaultDyCollection = view.getModel().getEntryEntity("defaultruleentity");
		if (!CollectionUtils.isEmpty(defaultDyCollection)) {
			List<DynamicObject> defaultDyList = new ArrayList(defaultDyCollection);
			Map<String, TreeNode> treeNodeMap = schemeNodes.stream().collect(Collectors.toMap(TreeNode::getId, (treeNode) -> {
				return treeNode;
			}, (o1, o2) -> {
				return o1;
			}));
			ApproveSettingHelper.showColumn(treeView, defaultDyList, treeNodeMap, "defaultruleentity");
		}
	}

	/**
	 * For each special rule row, approver scheme names are joined with "；" into approveschemeset.
	 * Agent names are joined the same way, or replaced by the localized "same as approver" text
	 * when there are none. The JSON condition is rendered through getConditionTxt, and executeseq
	 * copies seq. The entry view is refreshed once at the end.
	 */
	public static void initSpecialEntity(IFormView view, DynamicObjectCollection specialDyCollection) {
		if (CollectionUtils.isEmpty(specialDyCollection)) {
			return;
		}
		Iterator<DynamicObject> specialIterator = specialDyCollection.iterator();

		while (specialIterator.hasNext()) {
			DynamicObject specialDy = specialIterator.next();
			StringJoiner approveScheme = new StringJoiner("；");
			StringJoiner agentScheme = new StringJoiner("；");
			DynamicObjectCollection apvEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
			DynamicObjectCollection ageEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
			Iterator<DynamicObject> apvIterator = apvEntryEntity.iterator();

			while (apvIterator.hasNext()) {
				DynamicObject apvDy = apvIterator.next();
				approveScheme.add(apvDy.getString("apvspecialschename"));
			}

			String approveSchemeSet = approveScheme.toString();
			specialDy.set("approveschemeset", approveSchemeSet);
			String agentSchemeSet;
			if (!CollectionUtils.isEmpty(ageEntryEntity)) {
				Iterator<DynamicObject> ageIterator = ageEntryEntity.iterator();

				while (ageIterator.hasNext()) {
					DynamicObject ageDy = ageIterator.next();
					agentScheme.add(ageDy.getString("agespecialschename"));
				}

				agentSchemeSet = agentScheme.toString();
			} else {
				agentSchemeSet = ResManager.loadKDString("与审批人一致", "CalApproveBillTpl_23", "swc-hsas-business");
			}

			specialDy.set("agentschemeset", agentSchemeSet);
			String condition = specialDy.getString("condition");
			List<SimpleFilterRow> filterRow;
			if (StringUtils.isNotEmpty(condition)) {
				FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(specialDy.getString("condition"), FilterCondition.class);
				filterRow = filterCondition.getFilterRow();
			} else {
				filterRow = new ArrayList(10);
			}

			specialDy.set("conditiontxt", getConditionTxt(filterRow, getApproveSpRuleMap()));
			specialDy.set("executeseq", specialDy.getInt("seq"));
		}

		view.updateView("specialentryentity");
	}

	/**
	 * Renders filter rows as text. Example: left bracket "(", field alias mapped to "Name",
	 * compare text T, values a and b, right bracket ")" gives " ( [Name] T <a、b> ) ", followed by
	 * the logic text unless it is the last row. Rows whose field or compare type has no mapping
	 * are left out, including their logic. "between" joins its values with "~".
	 */
	public static String getConditionTxt(List<SimpleFilterRow> filterRow, Map<String, String> filedNameLangMap) {
		StringBuilder conditionTxt = new StringBuilder();
		for (int j = 0; j < filterRow.size(); ++j) {
			SimpleFilterRow simpleFilterRow = (SimpleFilterRow) filterRow.get(j);
			String filterName = (String) filedNameLangMap.get(simpleFilterRow.getFieldName());
			String filterType = (String) HSASCompareType.getCompareTypeMap().get(simpleFilterRow.getCompareType());
			List<FilterValue> filterValues = simpleFilterRow.getValue();
			if (null != filterName && filterType != null) {
				String leftBracket = simpleFilterRow.getLeftBracket();
				if (HRStringUtils.isNotEmpty(leftBracket)) {
					leftBracket = " " + leftBracket;
				}
				String preString = leftBracket + " [" + filterName + "] " + filterType;
				conditionTxt.append(preString);
				StringBuilder valueTxt = new StringBuilder();
				int filterValuesSize = filterValues.size();

				for (int i = 0; i < filterValuesSize; ++i) {
					FilterValue filterValue = (FilterValue) filterValues.get(i);
					valueTxt.append(filterValue.getValue());
					if (i != filterValuesSize - 1) {
						if ("between".equals(filterType)) {
							valueTxt.append('~');
						} else {
							valueTxt.append('、');
						}
					}
				}

				if (SWCStringUtils.isNotEmpty(valueTxt.toString())) {
					conditionTxt.append(" <").append(valueTxt).append('>');
				}

				conditionTxt.append(' ');
				String rightBracket = simpleFilterRow.getRightBracket();
				if (HRStringUtils.isNotEmpty(rightBracket)) {
					conditionTxt.append(rightBracket).append(' ');
				}

				if (j != filterRow.size() - 1) {
					String logic = (String) HSASCompareType.getLogicTypeMap().get(simpleFilterRow.getLogic());
					conditionTxt.append(logic);
				}
			}
		}
		return conditionTxt.toString();
	}

	/**
	 * Maps pay-detail field keys to localized names in a fixed insertion order; showDetail uses it
	 * to turn approvepaydetail keys into names.
	 */
	public static Map<String, String> getPayDetailFieldMap() {
		Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);
		String name = ResManager.loadKDString("姓名", "CalApproveBillTpl_1", "swc-hsas-business");
		filedNameLangMap.put("salaryfilehis.employee.name", name);
		name = ResManager.loadKDString("工号", "CalApproveBillTpl_0", "swc-hsas-business");
		filedNameLangMap.put("salaryfilehis.employee.empnumber", name);
		name = ResManager.loadKDString("薪资档案编号", "CalApproveBillTpl_24", "swc-hsas-business");
		filedNameLangMap.put("salaryfilehis.number", name);
		name = ResManager.loadKDString("算发薪管理组织", "CalApproveBillTpl_25", "swc-hsas-business");
		filedNameLangMap.put("org.name", name);
		name = ResManager.loadKDString("管理部门", "CalApproveBillTpl_26", "swc-hsas-business");
		filedNameLangMap.put("adminorg.name", name);
		name = ResManager.loadKDString("薪资档案分组", "CalApproveBillTpl_27", "swc-hsas-business");
		filedNameLangMap.put("empgroup.name", name);
		name = ResManager.loadKDString("所属公司", "CalApproveBillTpl_28", "swc-hsas-business");
		filedNameLangMap.put("company.name", name);
		name = ResManager.loadKDString("行政组织", "CalApproveBillTpl_29", "swc-hsas-business");
		filedNameLangMap.put("department.name", name);
		name = ResManager.loadKDString("岗位", "CalApproveBillTpl_30", "swc-hsas-business");
		filedNameLangMap.put("position.name", name);
		name = ResManager.loadKDString("职位", "CalApproveBillTpl_31", "swc-hsas-business");
		filedNameLangMap.put("job.name", name);
		name = ResManager.loadKDString("用工关系类型", "CalApproveBillTpl_32", "swc-hsas-business");
		filedNameLangMap.put("laborreltype.name", name);
		name = ResManager.loadKDString("用工关系状态", "CalApproveBillTpl_33", "swc-hsas-business");
		filedNameLangMap.put("laborrelstatus.name", name);
		name = ResManager.loadKDString("薪资核算任务", "CalApproveBillTpl_37", "swc-hsas-business");
		filedNameLangMap.put("caltask.number", name);
		name = ResManager.loadKDString("薪资核算组", "CalApproveBillTpl_38", "swc-hsas-business");
		filedNameLangMap.put("caltask.payrollgroup.name", name);
		name = ResManager.loadKDString("薪资所属年月", "CalApproveBillTpl_40", "swc-hsas-business");
		filedNameLangMap.put("payrolldate", name);
		name = ResManager.loadKDString("核算频度", "CalApproveBillTpl_42", "swc-hsas-business");
		filedNameLangMap.put("caltask.calfrequency.name", name);
		name = ResManager.loadKDString("薪资起始日期", "CalApproveBillTpl_43", "swc-hsas-business");
		filedNameLangMap.put("caltask.STARTDATE", name);
		name = ResManager.loadKDString("薪资截止日期", "CalApproveBillTpl_44", "swc-hsas-business");
		filedNameLangMap.put("caltask.ENDDATE", name);
		name = ResManager.loadKDString("预计支付日期", "CalApproveBillTpl_45", "swc-hsas-business");
		filedNameLangMap.put("caltask.paydate", name);
		name = ResManager.loadKDString("实发项目", "CalApproveBillTpl_46", "swc-hsas-business");
		filedNameLangMap.put("salaryitem.name", name);
		name = ResManager.loadKDString("收款币种", "CalApproveBillTpl_63", "swc-hsas-business");
		filedNameLangMap.put("paycurrency.name", name);
		name = ResManager.loadKDString("收款金额", "CalApproveBillTpl_49", "swc-hsas-business");
		filedNameLangMap.put("payamount", name);
		name = ResManager.loadKDString("核算币种", "CalApproveBillTpl_64", "swc-hsas-business");
		filedNameLangMap.put("calcurrency.name", name);
		name = ResManager.loadKDString("核算金额", "CalApproveBillTpl_52", "swc-hsas-business");
		filedNameLangMap.put("calamount", name);
		name = ResManager.loadKDString("支付形式", "CalApproveBillTpl_56", "swc-hsas-business");
		filedNameLangMap.put("paytype.name", name);
		name = ResManager.loadKDString("支付主体", "CalApproveBillTpl_57", "swc-hsas-business");
		filedNameLangMap.put("paysubjecthis.name", name);
		name = ResManager.loadKDString("付款资金组织", "CalApproveBillTpl_59", "swc-hsas-business");
		filedNameLangMap.put("agentpayorg.name", name);
		name = ResManager.loadKDString("付款账号", "CalApproveBillTpl_60", "swc-hsas-business");
		filedNameLangMap.put("agentpayaccount", name);
		name = ResManager.loadKDString("付款银行", "CalApproveBillTpl_61", "swc-hsas-business");
		filedNameLangMap.put("agentpaybank.name", name);
		return filedNameLangMap;
	}

	/**
	 * Inverse of getPayDetailFieldMap, from localized name to field key. It relies on all these
	 * names being distinct, or later keys would overwrite earlier ones.
	 */
	public static Map<String, String> getPayDetailFieldNameMap() {
		Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);
		String name = ResManager.loadKDString("姓名", "CalApproveBillTpl_1", "swc-hsas-business");
		filedNameLangMap.put(name, "salaryfilehis.employee.name");
		name = ResManager.loadKDString("工号", "CalApproveBillTpl_0", "swc-hsas-business");
		filedNameLangMap.put(name, "salaryfilehis.employee.empnumber");
		name = ResManager.loadKDString("薪资档案编号", "CalApproveBillTpl_24", "swc-hsas-business");
		filedNameLangMap.put(name, "salaryfilehis.number");
		name = ResManager.loadKDString("算发薪管理组织", "CalApproveBillTpl_25", "swc-hsas-business");
		filedNameLangMap.put(name, "org.name");
		name = ResManager.loadKDString("管理部门", "CalApproveBillTpl_26", "swc-hsas-business");
		filedNameLangMap.put(name, "adminorg.name");
		name = ResManager.loadKDString("薪资档案分组", "CalApproveBillTpl_27", "swc-hsas-business");
		filedNameLangMap.put(name, "empgroup.name");
		name = ResManager.loadKDString("所属公司", "CalApproveBillTpl_28", "swc-hsas-business");
		filedNameLangMap.put(name, "company.name");
		name = ResManager.loadKDString("行政组织", "CalApproveBillTpl_29", "swc-hsas-business");
		filedNameLangMap.put(name, "department.name");
		name = ResManager.loadKDString("岗位", "CalApproveBillTpl_30", "swc-hsas-business");
		filedNameLangMap.put(name, "position.name");
		name = ResManager.loadKDString("职位", "CalApproveBillTpl_31", "swc-hsas-business");
		filedNameLangMap.put(name, "job.name");
		name = ResManager.loadKDString("用工关系类型", "CalApproveBillTpl_32", "swc-hsas-business");
		filedNameLangMap.put(name, "laborreltype.name");
		name = ResManager.loadKDString("用工关系状态", "CalApproveBillTpl_33", "swc-hsas-business");
		filedNameLangMap.put(name, "laborrelstatus.name");
		name = ResManager.loadKDString("薪资核算任务", "CalApproveBillTpl_37", "swc-hsas-business");
		filedNameLangMap.put(name, "caltask.number");
		name = ResManager.loadKDString("薪资核算组", "CalApproveBillTpl_38", "swc-hsas-business");
		filedNameLangMap.put(name, "caltask.payrollgroup.name");
		name = ResManager.loadKDString("薪资所属年月", "CalApproveBillTpl_40", "swc-hsas-business");
		filedNameLangMap.put(name, "payrolldate");
		name = ResManager.loadKDString("核算频度", "CalApproveBillTpl_42", "swc-hsas-business");
		filedNameLangMap.put(name, "caltask.calfrequency.name");
		name = ResManager.loadKDString("薪资起始日期", "CalApproveBillTpl_43", "swc-hsas-business");
		filedNameLangMap.put(name, "caltask.STARTDATE");
		name = ResManager.loadKDString("薪资截止日期", "CalApproveBillTpl_44", "swc-hsas-business");
		filedNameLangMap.put(name, "caltask.ENDDATE");
		name = ResManager.loadKDString("预计支付日期", "CalApproveBillTpl_45", "swc-hsas-business");
		filedNameLangMap.put(name, "caltask.paydate");
		name = ResManager.loadKDString("实发项目", "CalApproveBillTpl_46", "swc-hsas-business");
		filedNameLangMap.put(name, "salaryitem.name");
		name = ResManager.loadKDString("收款币种", "CalApproveBillTpl_63", "swc-hsas-business");
		filedNameLangMap.put(name, "paycurrency.name");
		name = ResManager.loadKDString("收款金额", "CalApproveBillTpl_49", "swc-hsas-business");
		filedNameLangMap.put(name, "payamount");
		name = ResManager.loadKDString("核算币种", "CalApproveBillTpl_64", "swc-hsas-business");
		filedNameLangMap.put(name, "calcurrency.name");
		name = ResManager.loadKDString("核算金额", "CalApproveBillTpl_52", "swc-hsas-business");
		filedNameLangMap.put(name, "calamount");
		name = ResManager.loadKDString("支付形式", "CalApproveBillTpl_56", "swc-hsas-business");
		filedNameLangMap.put(name, "paytype.name");
		name = ResManager.loadKDString("支付主体", "CalApproveBillTpl_57", "swc-hsas-business");
		filedNameLangMap.put(name, "paysubjecthis.name");
		name = ResManager.loadKDString("付款资金组织", "CalApproveBillTpl_59", "swc-hsas-business");
		filedNameLangMap.put(name, "agentpayorg.name");
		name = ResManager.loadKDString("付款账号", "CalApproveBillTpl_60", "swc-hsas-business");
		filedNameLangMap.put(name, "agentpayaccount");
		name = ResManager.loadKDString("付款银行", "CalApproveBillTpl_61", "swc-hsas-business");
		filedNameLangMap.put(name, "agentpaybank.name");
		return filedNameLangMap;
	}

	/**
	 * @param view
	 * @param tree
	 * @param entryentityname
	 * @Description : 添加薪资明细规则字段
	 * @return: void
	 */
	public static void addPayDetailColumn(IFormView view, TreeView tree, String entryentityname) {
		// Works like addShowColumn but matches selected nodes by their text against the
		// "fieldname" column. The node text itself is stored as fieldname, so selections whose
		// names are already present add no row.
		DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryentityname);
		List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
		List<Map<String, Object>> resultNodesList = new ArrayList(selectedNodesList);
		int selectSize = resultNodesList.size();
		if (selectSize == 0) {
			view.showTipNotification(ResManager.loadKDString("请先选中数据。", "CalApproveBillTpl_62", "swc-hsas-business"));
			return;
		}

		AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
		int count = model.getEntryRowCount(entryentityname);
		Map<String, String> fieldNameMap = new HashMap(16);
		Iterator<DynamicObject> entryIterator = entryEntity.iterator();

		while(entryIterator.hasNext()) {
			DynamicObject dynamicObject = entryIterator.next();
			String fieldName = dynamicObject.getString("fieldname");
			fieldNameMap.put(fieldName, "1");
		}

		int newSize = 0;
		Iterator<Map<String, Object>> nodeIterator = resultNodesList.iterator();

		while(nodeIterator.hasNext()) {
			Map<String, Object> selectedNodes = nodeIterator.next();
			String fieldName = (String)selectedNodes.get("text");
			if (!fieldNameMap.containsKey(fieldName)) {
				++newSize;
			}
		}

		if (newSize == 0) {
			return;
		} else {
			model.batchCreateNewEntryRow(entryentityname, newSize);
			int tag = count;
			nodeIterator = resultNodesList.iterator();

			while(nodeIterator.hasNext()) {
				Map<String, Object> selectedNodes = nodeIterator.next();
				String fieldName = (String)selectedNodes.get("text");
				if (!fieldNameMap.containsKey(fieldName)) {
					view.getModel().setValue("fieldname", fieldName, tag);
					++tag;
				}
			}

			view.sendFormAction(view);
		}
	}

	/**
	 * @param data
	 * @Description : 填充数据
	 * @return: void
	 */
	public static void assembleData(DynamicObject data) {
		// Points every rule row at the scheme entry id that carries the same boid. A map from
		// entryboid3 to entry id is built first, and defaultschemeentry, apvspecialschentry and
		// agespecialschentry are then set from their boid fields. Example: scheme entry 501 with
		// entryboid3 9001 makes a default row with boid 9001 get 501. A boid with no match is set
		// to null.
		DynamicObjectCollection scheneEntry = data.getDynamicObjectCollection("schemeentryentity");
		Map<Long, Long> schemeBoIdMap = new HashMap();
		Iterator<DynamicObject> entryIterator = scheneEntry.iterator();
		while(entryIterator.hasNext()) {
			DynamicObject dynamicObject = entryIterator.next();
			Long schemeId = dynamicObject.getLong("id");
			Long schemeBoId = dynamicObject.getLong("entryboid3");
			schemeBoIdMap.put(schemeBoId, schemeId);
		}

		DynamicObjectCollection defaultRuleEntry = data.getDynamicObjectCollection("defaultruleentity");
		entryIterator = defaultRuleEntry.iterator();

		while(entryIterator.hasNext()) {
			DynamicObject dynamicObject = entryIterator.next();
			Long defaultschemeentryboid = dynamicObject.getLong("defaultschemeentryboid");
			Long schemeId = schemeBoIdMap.get(defaultschemeentryboid);
			dynamicObject.set("defaultschemeentry", schemeId);
		}

		DynamicObjectCollection specialRuleEntry = data.getDynamicObjectCollection("specialentryentity");
		entryIterator = specialRuleEntry.iterator();

		while(entryIterator.hasNext()) {
			DynamicObject dynamicObject = entryIterator.next();
			DynamicObjectCollection apvSpecialRuleEntry = dynamicObject.getDynamicObjectCollection("approvespecialruleentity");
			Iterator<DynamicObject> ruleIterator = apvSpecialRuleEntry.iterator();

			Long defaultschemeentryboid;
			Long schemeId;
			DynamicObject object;
			while(ruleIterator.hasNext()) {
				object = ruleIterator.next();
				defaultschemeentryboid = object.getLong("apvspecialschentryboid");
				schemeId = schemeBoIdMap.get(defaultschemeentryboid);
				object.set("apvspecialschentry", schemeId);
			}

			DynamicObjectCollection agentSpecialRuleEntry = dynamicObject.getDynamicObjectCollection("agentspecialruleentity");
			ruleIterator = agentSpecialRuleEntry.iterator();

			while(ruleIterator.hasNext()) {
				object = ruleIterator.next();
				defaultschemeentryboid = object.getLong("agespecialschentryboid");
				schemeId = schemeBoIdMap.get(defaultschemeentryboid);
				object.set("agespecialschentry", schemeId);
			}
		}

	}

	/**
	 * Builds an alias-to-display-name map from the query entity's select fields. Collectors.toMap
	 * throws on a duplicate alias or a null display name.
	 */
	public static Map<String, String> getPaySalaryAccountSpRuleMap() {
		QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_payaccountpersonquery");
		List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
		// Same construction as getApproveSpRuleMap, but over the pay-account person query entity.
		return selectFields.stream().collect(Collectors.toMap(QuerySelectField::getAlias, QuerySelectField::getDisplayName));
	}

	public static Map<String, String> getApproveSpRuleMap() {
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_approvespclrlquery");
		List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
		return selectFields.stream().collect(Collectors.toMap(QuerySelectField::getAlias, QuerySelectField::getDisplayName));
	}

	/**
	 * Needs a parent approval bill that has a template version; otherwise it returns without doing
	 * anything. The cards are built from the bill's stored overview rows, pushed to the view, and
	 * cached as DTOs in the parent. The control JSON is also kept in this page's cache under
	 * "flexPanelAp".
	 */
	public static void getOverViewInfoFromEntryToOverView(IFormView view) {
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}
		DynamicObject approveBillDy = parentView.getModel().getDataEntity();
		DynamicObject apvSchemeDy = approveBillDy.getDynamicObject("approvebilltplv");
		if (null == apvSchemeDy) {
			return;
		}
		List<ApproveBillOverViewDTO> approveBillOverViewDTOList = getOverViewDtoListByApproveBillAndTplDy(approveBillDy, apvSchemeDy);
		FlexPanelAp panelAp = ApproveSettingHelper.cretePreviewFlexPanelByEntryData(approveBillOverViewDTOList);
		view.updateControlMetadata(panelAp.getKey(), panelAp.createControl());
		cacheApproveBillOverViewList(view,approveBillOverViewDTOList);
		Map<String , Object> crt=panelAp.createControl();
		view.getPageCache().put("flexPanelAp", JSON.toJSONString(crt));
	}

	/**
	 * Collects the salary item ids of the template rows and turns them into scales. It adds the
	 * first task's currency precision under "netandtotalsalaryamtprecision", then formats the
	 * bill's stored overview rows. A bill with no overview rows yields an empty list.
	 */
	public static List<ApproveBillOverViewDTO> getOverViewDtoListByApproveBillAndTplDy(DynamicObject approveBillDy, DynamicObject apvSchemeDy) {
		List<Long> salaryItemIds = new ArrayList<>(10);
		Map<Long, DynamicObject> overViewEntryDyMap = collectSalaryItemIdsAndOverViewEntryDyMap(apvSchemeDy, salaryItemIds);
		Map<String, Integer> scaleMap = initSalaryItemScaleMap(salaryItemIds);
		initFixAmtPrecision(approveBillDy,scaleMap);
		List<ApproveBillOverViewDTO> approveBillOverViewDTOList = new ArrayList<>(10);
		DynamicObjectCollection overViewEntryEntityColl = approveBillDy.getDynamicObjectCollection("overviewentryentity");
		if (!CollectionUtils.isEmpty(overViewEntryEntityColl)) {
			approveBillOverViewDTOList = overViewEntryConvertToDtoList(overViewEntryEntityColl,overViewEntryDyMap,scaleMap);
		}
		return approveBillOverViewDTOList;
	}

	private static Map<Long, DynamicObject> collectSalaryItemIdsAndOverViewEntryDyMap(DynamicObject apvSchemeDy, List<Long> salaryItemIds) {
		Map<Long, DynamicObject> overViewEntryDyMap = new HashMap<>(16);
		if (apvSchemeDy == null) {
			return overViewEntryDyMap;
		}
		DynamicObjectCollection tplOverViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
		for (DynamicObject tplOverViewEntryDy : tplOverViewDyCollection) {
			long id = tplOverViewEntryDy.getLong("id");
			String selectField = tplOverViewEntryDy.getString("selectfield");
			// A selectfield without "item_" splits into one part and adds no id, but its row is
			// still mapped by template row id.
			String[] itemArr = selectField.split("item_");
			if (itemArr.length > 1) {
				String[] itemArrSplit = itemArr[1].split("_");
				salaryItemIds.add(Long.valueOf(itemArrSplit[0]));
			}
			overViewEntryDyMap.put(id,tplOverViewEntryDy);
		}
		return overViewEntryDyMap;
	}

	/**
	 * Only the first linked calculation task supplies the precision. With no tasks the key is
	 * never added, and rows with an empty selectfield then find no precision in scaleMap.
	 */
	private static void initFixAmtPrecision(DynamicObject approveBillDy, Map<String, Integer> scaleMap) {
		List<Long> calTaskIds = new ArrayList<>(10);
		DynamicObjectCollection calTasks = approveBillDy.getDynamicObjectCollection("caltasks");
		for (DynamicObject calTask : calTasks) {
			calTaskIds.add(Long.valueOf(calTask.getLong("fbasedataid_id")));
		}
		if (CollectionUtils.isEmpty(calTaskIds)) {
			return;
		}
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter taskFilter = new QFilter("id", "=", calTaskIds.get(0));
		DynamicObject calTaskDy = taskHelper.queryOne("id,payrollgroupv.currency,payrollgroupv.currency.sign,payrollgroupv.currency.amtprecision", new QFilter[]{taskFilter});
		int amtPrecision = calTaskDy.getInt("payrollgroupv.currency.amtprecision");
		scaleMap.put("netandtotalsalaryamtprecision",amtPrecision);
	}

	private static List<ApproveBillOverViewDTO> overViewEntryConvertToDtoList(DynamicObjectCollection overViewEntryEntityColl,
																 Map<Long, DynamicObject> overViewEntryDyMap,
																 Map<String, Integer> scaleMap) {
		List<ApproveBillOverViewDTO> approveBillOverViewDTOList = new ArrayList<>(10);
		for (DynamicObject overViewEntryEntityDy: overViewEntryEntityColl) {
			// Bill rows link to template rows through tploverviewid, and bill rows with no
			// matching template row are skipped. The card index is the bill row's seq.
			long tplOverViewId = overViewEntryEntityDy.getLong("tploverviewid");
			DynamicObject tplOverViewEntryDy = overViewEntryDyMap.get(tplOverViewId);
			if (tplOverViewEntryDy == null) {
				continue;
			}
			BigDecimal overViewValue = overViewEntryEntityDy.getBigDecimal("overviewvalue");
			int currencyAmtPrecision = overViewEntryEntityDy.getInt("currency.amtprecision");
			String overViewValueResult = getOverViewValueResultByAmtPrecision(currencyAmtPrecision, overViewValue, scaleMap, tplOverViewEntryDy);
			String currencySign = overViewEntryEntityDy.getString("currency.sign");
			Map<String, String> resultMap = ApproveSettingHelper.getOverViewResultValueMap(null, currencySign,
					tplOverViewEntryDy.getString("valuetype"), tplOverViewEntryDy.getString("fieldtype"), overViewValueResult, "hsas_approvebill", tplOverViewEntryDy);
			String labelValue = resultMap.get("labelValue");
			String tipsContent = resultMap.get("tipsContent");
			int seq = overViewEntryEntityDy.getInt("seq");
			String displayName = tplOverViewEntryDy.getString("displayname");
			ApproveBillOverViewDTO approveBillOverViewDTO = new ApproveBillOverViewDTO(seq, displayName,
					labelValue, tipsContent);
			approveBillOverViewDTOList.add(approveBillOverViewDTO);
		}
		return approveBillOverViewDTOList;
	}

	/**
	 * Picks the rounding for a stored value. An empty selectfield uses the fixed task currency
	 * precision. An item field that is an amount total or average uses the row's own currency
	 * precision, and other item fields use the item's scale. A non-item field drops trailing
	 * zeros, e.g. 15.000 becomes "15".
	 */
	private static String getOverViewValueResultByAmtPrecision(int currencyAmtPrecision, BigDecimal overViewValue,
				Map<String, Integer> scaleMap, DynamicObject tplOverViewEntryDy) {
		String overViewValueResult;
		String selectField =tplOverViewEntryDy.getString("selectfield");
		if (SWCStringUtils.isEmpty(selectField)) {
			Integer netAndTotalSalaryAmtPrecision = scaleMap.get("netandtotalsalaryamtprecision");
			overViewValueResult = overViewValue.setScale(netAndTotalSalaryAmtPrecision, BigDecimal.ROUND_HALF_UP).toString();
		} else {
			String[] itemArr = selectField.split("item_");
			if (itemArr.length > 1) {
				String valueType = tplOverViewEntryDy.getString("valuetype");
				String fieldType =  tplOverViewEntryDy.getString("fieldtype");
				if(("2".equals(valueType) || "3".equals(valueType)) && "amount".equals(fieldType)){
					overViewValueResult = overViewValue.setScale(currencyAmtPrecision, BigDecimal.ROUND_HALF_UP).toString();
				}else{
					String[] itemArrSplit = itemArr[1].split("_");
					String salaryItemIdStr = itemArrSplit[0];
					Integer scale = scaleMap.get(salaryItemIdStr);
					overViewValueResult = overViewValue.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
				}
			} else {
				overViewValueResult = String.valueOf(overViewValue.stripTrailingZeros());
			}
		}
		return overViewValueResult;
	}

	/**
	 * 判断是否未修改审批单基本信息
	 *
	 * @param allAddCalPersons   新增人员
	 * @param deleteCalPersonMap 删除人员
	 * @param changeTpl          是否切换审批单模板
	 * @return 是否未修改
	 */
	public static boolean isNotModify(List<Long> allAddCalPersons,
									  Map<String, Integer> deleteCalPersonMap, String changeTpl) {
		// Returns true only when no persons were added or deleted and changeTpl is empty.
		return CollectionUtils.isEmpty(allAddCalPersons)
				&& CollectionUtils.isEmpty(deleteCalPersonMap)
				&& SWCStringUtils.isEmpty(changeTpl);
	}
}
