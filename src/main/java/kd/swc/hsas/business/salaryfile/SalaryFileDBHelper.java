/*
 * Direct SQL and ORM lookups for salary files. The SQL lookups find the ids of current-version pay
 * setting and item group config rows linked to given salary files; a separate check looks for a
 * duplicate file on the same employee, org, group and region. One instance is created lazily
 * through a holder class. Both SQL methods share row helpers that skip NULL columns coming from
 * LEFT JOINs and turn a SQLException into a KDBizException after logging it. Results are keyed by
 * entity numbers such as hsas_paysetting.
 */
package kd.swc.hsas.business.salaryfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 数据库查询帮助工具类
 */
public class SalaryFileDBHelper {
	
    /**
     * 单例模式
     */
	private SalaryFileDBHelper(){};
	
    /**
     * The holder's static field is initialized on the first getInstance call, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class load {
        private static SalaryFileDBHelper SALARY_FILE_DB = new SalaryFileDBHelper();
    }
    
    public static SalaryFileDBHelper getInstance() {
        return load.SALARY_FILE_DB;
    }
	
    private static final Log LOG = LogFactory.getLog(SalaryFileDBHelper.class);
    
    /**
     * 按照薪资档案ID 获取 此薪资档案 相关 PAYSETTING 关联PK， ITEMGRPCFG 关联表PK
     * 
     * @param salaryFileIds
     * @return
     */
    public Map<String, List<Long>> queryRelatedSalaryFileDataBySalaryFileIds(List<Long> salaryFileIds) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT");
        sql.append(" SALARYFILE.FID salaryfileid,  PAYSETTING.FID paysettingid, ITEMGRPCFG.FID itemgrpcfgid");
        sql.append(" FROM T_HSAS_SALARYFILE SALARYFILE");

        // The LEFT JOINs keep salary files that have no related rows; their columns come back NULL
        // and the helpers skip them. Only rows flagged as current version ('1') are joined.
        sql.append(
            " LEFT JOIN T_HSAS_PAYSETTING PAYSETTING ON PAYSETTING.FSALARYFILEID = SALARYFILE.FID  AND PAYSETTING.FISCURRENTVERSION  = '1' ");
        sql.append(" LEFT JOIN T_HSAS_ITEMGRPCFG ITEMGRPCFG ON ITEMGRPCFG.FSALARYFILEID = SALARYFILE.FID "
            + " AND ITEMGRPCFG.FISCURRENTVERSION  = '1'");

        // One placeholder plus one more for each further id: three ids give "IN (?, ?, ? )". An
        // empty list still yields one placeholder with no parameter, so callers must pass a
        // non-empty list.
        sql.append(" WHERE SALARYFILE.FID IN (?");
        int size = salaryFileIds.size();
        for (int i = 1; i < size; i++) {
            sql.append(", ?");
        }
        sql.append(" )");
        
        // Parameters keep the list order, matching the placeholders one to one.
        List<Object> paramList = new ArrayList<>(10);
        paramList.addAll(salaryFileIds);
        Object[] params = paramList.toArray();

        Map<String, List<Long>> datas = SWCDbUtil.query(SWCConstants.SWC_ROUETE,
            sql.toString(), params, new ResultSetHandler<Map<String, List<Long>>>() {
                @Override
                public Map<String, List<Long>> handle(ResultSet rs) throws Exception {
                    Map<String, List<Long>> datas = new HashMap<>();

                    List<Long> paySettingIds = new ArrayList<>(10);
                    List<Long> itemgrpcfgIds = new ArrayList<>(10);
                    // A file with several current pay settings and several item configs yields
                    // their cross product, so the same id can be added to a list more than once.
                    while (rs.next()) {
                        addInputPkIdList(paySettingIds, "paysettingid", rs);
                        addInputPkIdList(itemgrpcfgIds, "itemgrpcfgid", rs);
                    }
                    // The salary file entry is the input list itself, not read from the result, so
                    // ids with no table row still appear. Lists that end up empty get no key at
                    // all, so get returns null for them.
                    inputIntoDatasMap("hsas_salaryfile", datas, salaryFileIds);
                    inputIntoDatasMap("hsas_paysetting", datas, paySettingIds);
                    inputIntoDatasMap("hsas_itemgrpcfg", datas, itemgrpcfgIds);
                    return datas;
                }
            });
        return datas;
    }

    /**
     * 按照薪资档案ID 获取 与此薪资档案相关联的 PAYSETTING 和 ITEMGRPCFG 表ID
     * @param salaryFileId
     * @return
     */
    public Map<String, Long> queryAllSalaryFileRelatedPkId(Long salaryFileId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(" PAYSETTING.FID paysettingid,  ITEMGRPCFG.FID itemgrpcfgid ");
        sql.append(" FROM T_HSAS_SALARYFILE SALARYFILE");
        // 通过薪资档案ID 去关联 PAYSETTING ，ITEMGRPCFG
        sql.append(
            " LEFT JOIN T_HSAS_PAYSETTING PAYSETTING ON PAYSETTING.FSALARYFILEID = SALARYFILE.FID  AND PAYSETTING.FISCURRENTVERSION  = '1' ");
        sql.append(" LEFT JOIN T_HSAS_ITEMGRPCFG ITEMGRPCFG ON ITEMGRPCFG.FSALARYFILEID = SALARYFILE.FID "
            + " AND ITEMGRPCFG.FISCURRENTVERSION  = '1' ");

        sql.append(" WHERE SALARYFILE.FID = ?");

        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(), new Object[] {salaryFileId},
            new ResultSetHandler<Map<String, Long>>() {
                @Override
                public Map<String, Long> handle(ResultSet rs) throws Exception {
                    Map<String, Long> result = new HashMap<>();
                    // If several rows come back, later non-null values overwrite earlier ones for
                    // the same key; a missing salary file gives an empty map.
                    while (rs.next()) {
                        putValueIfNotEmpty(result, rs, "paysettingid", "hsas_paysetting");
                        putValueIfNotEmpty(result, rs, "itemgrpcfgid", "hsas_itemgrpcfg");
                    }
                    return result;
                }
            });
    }

    /**
     * 如果非空才添加到结果集中
     * 
     * @param result
     *            结果对象
     * @param rs
     *            表示行级别的对象
     * @param fieldKey
     *            数据库查询返回的字段名
     * @param mapKey
     *            返回的Map结果集Key值
     */
    private void putValueIfNotEmpty(Map<String, Long> result, ResultSet rs, String fieldKey, String mapKey) {
        try {
            // The null check is needed because ResultSet.getLong returns 0 for SQL NULL, which
            // would otherwise be stored as a real id.
            if (null != rs.getObject(fieldKey)) {
                result.put(mapKey, rs.getLong(fieldKey));
            }
        } catch (SQLException e) {
            LOG.error(e);
            // The full stack trace becomes the business exception's message, and the query stops
            // at the first failing row.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }

    /**
     * 按照不同的情况将数据添加到表PK临时集合中。
     * @param pkIds 添加的PK集合对象
     * @param dbFieldId 查询数据库指定的列字段
     * @param rs
     */
    private void addInputPkIdList(List<Long> pkIds, String dbFieldId, ResultSet rs){
        try {
            if (null != rs.getObject(dbFieldId)) {
                pkIds.add(rs.getLong(dbFieldId));
            }
        } catch (SQLException e) {
            LOG.error(e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }
    
    private void inputIntoDatasMap(String entityId, Map<String, List<Long>> datas, List<Long> pkIds) {
        // An empty list leaves no key for its entity, so the map only ever holds non-empty lists.
        if (!pkIds.isEmpty()) {
            datas.put(entityId, pkIds);
        }
    }

    /**
     * 判断员工是否已用于创建薪资档案
     *
     * @param employeeId
     *            人员ID (员工)
     * @param orgId
     *            组织ID（薪酬组织）
     * @param payRollGroupId
     *            薪资组
     * @param payRollRegionId
     *            薪酬地区
     * @param salaryFileId
     *            排除的薪资档案ID
     */
    public DynamicObject validateSalaryfileUnique(Long employeeId, Long orgId, Long payRollGroupId,
        Long payRollRegionId, Long salaryFileId) {
        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // f1 matches the employee and excludes the file being checked; the org, group and region
        // must also match, and files with status "E" never count.
        QFilter f1 = new QFilter("employee.id", "=", employeeId);
        f1.and("id", "!=", salaryFileId);
        QFilter f2 = new QFilter("org.id", "=", orgId);
        QFilter f3 = new QFilter("payrollgroup.id", "=", payRollGroupId);
        QFilter f4 = new QFilter("payrollregion", "=", payRollRegionId);
        QFilter f5 = new QFilter("status", "!=", "E");
        // f1 is passed to the history helper before the query, so whatever that helper adds to f1
        // applies to the whole search.
        BaseDataHisHelper.addHisCurrFilter(f1);
        DynamicObject[] dynamicObjects = salaryFileDataServiceHelper.query("number", new QFilter[] {f1, f2, f3, f5, f4});
        // Returns null when nothing matches; otherwise only the first row, with just its number
        // loaded. The query sets no ordering, so which match comes first is not fixed.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        return dynamicObjects[0];
    }

}
