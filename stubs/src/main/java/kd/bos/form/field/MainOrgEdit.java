/*
 * Stand-in for the platform's MainOrgEdit: the editor control of a form's main organization field
 * (a base data field).
 */
package kd.bos.form.field;

public class MainOrgEdit extends BasedataEdit {
}
