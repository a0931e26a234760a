package kd.swc.hsas.common.enums;

/**
 * The preset columns of a migration template: each is a preset fixed field (hsbs_fixedfield) whose
 * id is the item id. One constant per scene (ordinary write task, history data, history data of
 * several runs in one period). Ids chosen here; the preset rows ship with the same ids.
 */
public enum PresetItemEnum {

    CALTASK_COMMON_AND_ADD(1001L),
    EMP_NUMBER_COMMON_AND_ADD(1002L),
    NAME_COMMON_AND_ADD(1003L),
    SALARYFILE_NUMBER_COMMON_AND_ADD(1004L),

    CALTASK(1011L),
    PAYROLLGROUP(1012L),
    PAYROLLSCENE(1013L),
    CALPERIOD_TYPE(1014L),
    CALPERIOD(1015L),
    PAYTIME(1016L),
    EMP_NUMBER(1017L),
    NAME(1018L),
    SALARYFILE_NUMBER(1019L),
    ADMINORG(1020L),
    EMPGROUP(1021L),
    WORKSTARTDATE(1022L),

    CALCOUNT_MULTIME(1031L),
    PAYTIME_MULTIME(1032L),
    EMP_NUMBER_MULTIME(1033L),
    NAME_MULTIME(1034L),
    SALARYFILE_NUMBER_MULTIME(1035L),
    ADMINORG_MULTIME(1036L),
    EMPGROUP_MULTIME(1037L),
    WORKSTARTDATE_MULTIME(1038L);

    private final Long itemId;

    PresetItemEnum(Long itemId) {
        this.itemId = itemId;
    }

    public Long getItemId() {
        return itemId;
    }
}
