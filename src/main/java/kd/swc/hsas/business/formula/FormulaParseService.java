/*
 * Builds a FormulaInfo from a formula record. setFormulaInfo copies the record's expression, id,
 * name, target salary item and the lookup maps from dataMap. The expression is then split into
 * OriginalNode tokens and handed to FormulaParseHelper.parse. Finally the tokens are rejoined into
 * the original and unique-key texts. The order is fixed: splitting reads the code that
 * setFormulaInfo stored, and the rejoin reads the tokens as they stand after parsing. Each call
 * creates its own FormulaInfo, splitter and parser.
 */
package kd.swc.hsas.business.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.helper.FormulaParseHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsas.common.utils.FormulaUtils;

public class FormulaParseService {

    /**
     * 获取公式信息
     * @param formula
     * @param dataMap
     * @return
     * @throws Exception
     */
    public FormulaInfo parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap)
        throws Exception {
        FormulaInfo formulaInfo = new FormulaInfo();
        // 设置一些传入的公式信息，用于后期使用，业务代码中禁止对其变量进行变更
        setFormulaInfo(formula, formulaInfo, dataMap);
        // 分割公式内容
        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        // 分割公式内容
        List<OriginalNode> nodes = splitHelper.getOriginalNodes(formulaInfo.getOriginalCode());
        // An expression that yields no tokens is rejected before any parsing, with a plain checked
        // Exception carrying a localized message.
        if (nodes == null || nodes.size() == 0) {
            throw new Exception(ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseService_1", "swc-hsas-business"));
        }

        formulaInfo.setOriginalNodes(nodes);

        // 语法转换
        FormulaParseHelper parseHelper = new FormulaParseHelper();
        // 把各种内容转换为表达式的格式，用于后期解析
        parseHelper.parse(formulaInfo);
        // 替换原始公式内容
        replaceOriginalExp(formulaInfo);

        return formulaInfo;
    }

    /**
     * 解析完成后，按节点行号重新拼接原始公式内容及唯一键公式内容
     * @param formulaInfo
     */
    private void replaceOriginalExp(FormulaInfo formulaInfo) {
        List<OriginalNode> nodes = formulaInfo.getOriginalNodes();
        StringBuilder originalExp = new StringBuilder();
        StringBuilder uniqueKeyExp = new StringBuilder();
        int preLineIndex = 0;
        OriginalNode node = null;
        for (int index = 0; index < nodes.size(); index++) {
            node = nodes.get(index);
            if (index == 0) {
                // The formatted text is used when present, otherwise the raw token text. The
                // unique-key text uses the same separators, so both outputs keep matching token
                // positions.
                originalExp.append(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                uniqueKeyExp.append(node.getUniqueKey());
            } else if (preLineIndex != node.getLineIndex()) {
                originalExp.append('\n')
                    .append(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                uniqueKeyExp.append('\n').append(node.getUniqueKey());
            } else {
                originalExp.append(' ')
                    .append(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
                uniqueKeyExp.append(' ').append(node.getUniqueKey());
            }
            preLineIndex = node.getLineIndex();
        }
        // This overwrites the code that was split, so after parseFormula the info holds the
        // rejoined text, not the record's raw expression.
        formulaInfo.setOriginalCode(originalExp.toString());
        formulaInfo.setUniqueKeyCode(uniqueKeyExp.toString());
    }

    /**
     * 设置公式基本对象内容
     * @param formula
     * @param formulaInfo
     * @param dataMap
     * @throws KDBizException
     */
    private void setFormulaInfo(DynamicObject formula, FormulaInfo formulaInfo,
        Map<String, Map<String, Map<String, Object>>> dataMap) throws KDBizException {
        formulaInfo.setOriginalCode(formula.getString("originalexp"));
        // When boid reads as 0, the record's own id is used instead, stored as a string.
        long formulaBoId = formula.getLong("boid");
        if (formulaBoId == 0) {
            formulaBoId = formula.getLong("id");
        }
        formulaInfo.setId(String.valueOf(formulaBoId));
        // 是否批量公式
        formulaInfo.setProrateItemFormula(false);
        // The bsattitemkey entries are merged into the very map held under bsitemkey, so the
        // caller's dataMap entry grows too. On a duplicate key the bsattitemkey value replaces the
        // earlier one.
        Map<String, Map<String, Object>> bsItemMap = dataMap.get("bsitemkey");
        bsItemMap.putAll(dataMap.get("bsattitemkey"));
        formulaInfo.setBsItemMap(bsItemMap);
        formulaInfo.setBsPropItemMap(dataMap.get("bspropitemkey"));
        formulaInfo.setSlItemMap(dataMap.get("salaryitemkey"));
        formulaInfo.setSpItemMap(dataMap.get("spitemkey"));
        formulaInfo.setFcMap(dataMap.get("funcKey"));
        formulaInfo.setDmMap(dataMap.get("dmkey"));
        formulaInfo.setAcMap(dataMap.get("ackey"));
        formulaInfo.setFtMap(dataMap.get("ftitemkey"));
        // Only these two lookups fall back to an empty map when the key is absent. The ones above
        // take whatever get returns.
        formulaInfo.setSdItemMap(dataMap.getOrDefault("sditemkey", new HashMap<>(0)));
        formulaInfo.setSdPropertyMap(dataMap.getOrDefault("sdpropertyitemkey", new HashMap<>(0)));

        formulaInfo.setName(formula.getString("name"));

        // Any other value, null included, takes the else branch, which needs a referenced salary
        // item. The true or false set there replaces the flag set above.
        String useType = formula.getString("usetype");
        // 如果是薪资核算批次公式，目标项取“数字”定长编码
        if ("1".equals(useType)
            || "2".equals(useType)) {
            formulaInfo.setProrateItemFormula(true);
            SalaryItem item = new SalaryItem();
            item.setType("num");
            formulaInfo.setSalaryItem(item);
        } else {
            formulaInfo.setProrateItemFormula(false);
            DynamicObject salaryItemObj = formula.getDynamicObject("salaryitem");
            // Without a referenced item the build stops with a KDBizException, so no FormulaInfo
            // with a nameless target is returned for these use types.
            if (salaryItemObj == null) {
                String msg = ResManager.loadKDString("公式基本信息中的薪酬项目不可用，请检查审核状态或是否删除。",
                        "FormulaParseService_0",
                        "swc-hsas-business");
                throw new KDBizException(msg);
            }
            String salaryItemName = salaryItemObj.getString("name");
            SalaryItem item = new SalaryItem();
            item.setName(salaryItemName);
            item.setUniquecode(salaryItemObj.getString("uniquecode"));
            // The type comes from the item's datatype id mapped through
            // FormulaUtils.getShowTypeById, whereas the prorate branch always uses num.
            item.setType(FormulaUtils.getShowTypeById(salaryItemObj.getLong("datatype.id")));
            formulaInfo.setSalaryItem(item);
        }

    }

}
