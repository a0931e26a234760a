/*
 * Part of the platform stand-in: the calculation list service of the payroll calculation app
 * (hscs ICalPersonService), a host that is not rebuilt; it does the plain work on the store.
 * getCalRefreshList compares a task's persons (hsas_calperson) with the salary files its list
 * takes: the audited files (status "C") of the task's payroll group with a paying version
 * (paystatus "1", valid data status) in effect in the task's period, the latest such version per
 * file. Files not on the list are to add (version id), listed files whose version differs are to
 * update (version id), listed files no longer taken are to delete (file id); selected persons, when
 * given, limit the updates and deletes to theirs. The answer is the task's refresh progress entry in
 * the app cache "cachekey_hsas_calperson_refresh", completed (100 %) with those ids, at once.
 * addAndDelPerson removes the task's persons of the files to delete and adds a person (not
 * calculated) for each file version to add.
 */
package kd.bos.stub.hscs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Values;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class CalPersonService {

    public void getCalRefreshList(Long calTaskId, List<Long> calPersonIds, String refreshType) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask")
                .queryOriginalOne("payrollgroup.id,startdate,enddate", calTaskId);
        Map<Long, Long> versionByFile = takenFiles(task);
        Set<Long> addIds = new HashSet<>(versionByFile.values());
        Set<Long> updateIds = new HashSet<>();
        Set<Long> delIds = new HashSet<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
                "id,salaryfile.id,salaryfilev.id", new QFilter[] {new QFilter("caltask", "=", calTaskId)})) {
            long fileId = person.getLong("salaryfile.id");
            Long versionId = versionByFile.get(fileId);
            if (versionId != null) {
                addIds.remove(versionId);
            }
            if (calPersonIds != null && !calPersonIds.isEmpty() && !calPersonIds.contains(person.getLong("id"))) {
                continue;
            }
            if (versionId == null) {
                delIds.add(fileId);
            } else if (versionId != person.getLong("salaryfilev.id")) {
                updateIds.add(versionId);
            }
        }
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        String key = CalPersonHelper.getRefreshPersonProgresKey(calTaskId);
        CalPersonRefreshProgressInfo progress = cache.get(key, CalPersonRefreshProgressInfo.class);
        progress = progress == null ? new CalPersonRefreshProgressInfo() : progress;
        progress.setAddIds(addIds);
        progress.setUpdateIds(updateIds);
        progress.setDelIds(delIds);
        progress.setProgress(100);
        cache.put(key, progress);
    }

    /** The files the task's list takes: file id to the version id in effect. */
    private static Map<Long, Long> takenFiles(DynamicObject task) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter current = new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id"))
                .and("status", "=", "C").and("iscurrentversion", "=", "1");
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject file : fileHelper.queryOriginalCollection("id", new QFilter[] {current})) {
            fileIds.add(file.getLong("id"));
        }
        QFilter version = new QFilter("boid", "in", fileIds).and("iscurrentversion", "=", "0")
                .and("paystatus", "=", "1").and("datastatus", "in", new String[] {"0", "1", "2"})
                .and("bsed", "<=", Values.toDate(task.get("enddate")))
                .and("bsled", ">=", Values.toDate(task.get("startdate")));
        Map<Long, Long> versionByFile = new HashMap<>();
        for (DynamicObject file : fileHelper.queryOriginalCollection("id,boid", new QFilter[] {version}, "bsed desc")) {
            versionByFile.putIfAbsent(file.getLong("boid"), file.getLong("id"));
        }
        return versionByFile;
    }

    /**
     * Compares the task's persons with the current period after a list operation (delete). The
     * outcome is the host's own; nothing of this module reads it, so the stand-in does nothing.
     */
    public void compareCurrentPeriodDiff(Long calTaskId, String operationKey) {
    }

    public void addAndDelPerson(Long calTaskId, List<Long> addFileVersionIds, List<Long> delFileIds) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        personHelper.deleteByFilter(new QFilter[] {new QFilter("caltask", "=", calTaskId).and("salaryfile", "in", delFileIds)});
        List<DynamicObject> persons = new ArrayList<>(addFileVersionIds.size());
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection(
                "id,boid,number,employee.id", new QFilter[] {new QFilter("id", "in", addFileVersionIds)})) {
            DynamicObject person = personHelper.generateEmptyDynamicObject();
            person.set("caltask", calTaskId);
            person.set("salaryfile", version.getLong("boid"));
            person.set("salaryfilev", version.getLong("id"));
            person.set("employee", version.getLong("employee.id"));
            person.set("filenumber", version.getString("number"));
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            persons.add(person);
        }
        personHelper.save(persons.toArray(new DynamicObject[0]));
    }
}
