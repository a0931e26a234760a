package kd.swc.hsas.common.constants;

/**
 * Constants of the import tasks (hsas_importtask).
 */
public final class ImportTaskConstants {

    /** Employee group given to salary files created by an import; the id is chosen (no caller reveals it). */
    public static final Long DEFAULT_EMPGROUPID = 1010L;

    private ImportTaskConstants() {
    }
}
