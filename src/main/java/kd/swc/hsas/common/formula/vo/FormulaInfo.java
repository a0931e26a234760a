/*
 * Bundles one formula's text, identity, salary item, parsed statement nodes and ten lookup
 * catalogues so they can travel as a single serializable value. Every field starts as null or
 * false and changes only through its setter. No setter validates or copies its argument, and every
 * getter hands back the stored reference, so lists and maps stay shared with whoever set them.
 */
package kd.swc.hsas.common.formula.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 公式解析信息：公式文本、目标项目、语句节点及可引用的项目/函数目录（按名称）
 */
public class FormulaInfo implements Serializable {

    /**
     * Declared so the serialized form keeps a fixed version instead of one the JVM derives from
     * the class structure.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the formula text as given; nothing here keeps it in step with originalNodes, so
     * whoever parses the text must set both.
     */
    private String originalCode;
    private String uniqueKeyCode;
    private String id;
    private String name;
    /**
     * Primitive flag, so an instance on which it was never set reads false rather than null.
     */
    private boolean prorateItemFormula;
    private SalaryItem salaryItem;
    /**
     * Stays null until set; a caller that adds nodes to the returned list changes this object's
     * list too.
     */
    private List<OriginalNode> originalNodes;
    /**
     * Each catalogue maps a string key to a per-entry attribute map; an unset catalogue is null,
     * not empty, so lookups must check for null first.
     */
    private Map<String, Map<String, Object>> bsItemMap;
    private Map<String, Map<String, Object>> bsPropItemMap;
    private Map<String, Map<String, Object>> slItemMap;
    private Map<String, Map<String, Object>> spItemMap;
    private Map<String, Map<String, Object>> fcMap;
    private Map<String, Map<String, Object>> dmMap;
    private Map<String, Map<String, Object>> acMap;
    private Map<String, Map<String, Object>> ftMap;
    private Map<String, Map<String, Object>> sdItemMap;
    private Map<String, Map<String, Object>> sdPropertyMap;

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isProrateItemFormula() {
        return prorateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        this.prorateItemFormula = prorateItemFormula;
    }

    public SalaryItem getSalaryItem() {
        return salaryItem;
    }

    /**
     * Stored without checks, so the item may be null when it was never set.
     */
    public void setSalaryItem(SalaryItem salaryItem) {
        this.salaryItem = salaryItem;
    }

    public List<OriginalNode> getOriginalNodes() {
        return originalNodes;
    }

    public void setOriginalNodes(List<OriginalNode> originalNodes) {
        this.originalNodes = originalNodes;
    }

    public Map<String, Map<String, Object>> getBsItemMap() {
        return bsItemMap;
    }

    /**
     * Keeps the caller's reference, so later edits to that map show through this object.
     */
    public void setBsItemMap(Map<String, Map<String, Object>> bsItemMap) {
        this.bsItemMap = bsItemMap;
    }

    public Map<String, Map<String, Object>> getBsPropItemMap() {
        return bsPropItemMap;
    }

    public void setBsPropItemMap(Map<String, Map<String, Object>> bsPropItemMap) {
        this.bsPropItemMap = bsPropItemMap;
    }

    public Map<String, Map<String, Object>> getSlItemMap() {
        return slItemMap;
    }

    public void setSlItemMap(Map<String, Map<String, Object>> slItemMap) {
        this.slItemMap = slItemMap;
    }

    public Map<String, Map<String, Object>> getSpItemMap() {
        return spItemMap;
    }

    public void setSpItemMap(Map<String, Map<String, Object>> spItemMap) {
        this.spItemMap = spItemMap;
    }

    public Map<String, Map<String, Object>> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, Map<String, Object>> fcMap) {
        this.fcMap = fcMap;
    }

    public Map<String, Map<String, Object>> getDmMap() {
        return dmMap;
    }

    public void setDmMap(Map<String, Map<String, Object>> dmMap) {
        this.dmMap = dmMap;
    }

    public Map<String, Map<String, Object>> getAcMap() {
        return acMap;
    }

    public void setAcMap(Map<String, Map<String, Object>> acMap) {
        this.acMap = acMap;
    }

    public Map<String, Map<String, Object>> getFtMap() {
        return ftMap;
    }

    public void setFtMap(Map<String, Map<String, Object>> ftMap) {
        this.ftMap = ftMap;
    }

    public Map<String, Map<String, Object>> getSdItemMap() {
        return sdItemMap;
    }

    public void setSdItemMap(Map<String, Map<String, Object>> sdItemMap) {
        this.sdItemMap = sdItemMap;
    }

    public Map<String, Map<String, Object>> getSdPropertyMap() {
        return sdPropertyMap;
    }

    /**
     * Accepts null like every other setter, which puts the catalogue back in its unset state.
     */
    public void setSdPropertyMap(Map<String, Map<String, Object>> sdPropertyMap) {
        this.sdPropertyMap = sdPropertyMap;
    }
}
