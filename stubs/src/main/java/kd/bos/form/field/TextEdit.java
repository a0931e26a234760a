/*
 * Stand-in for the platform's TextEdit: the editor control of a text field.
 */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
