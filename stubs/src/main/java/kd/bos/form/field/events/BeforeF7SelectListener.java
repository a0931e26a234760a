/*
 * Stand-in for the platform's BeforeF7SelectListener: told before a base data field opens its
 * selection list (BasedataEdit.addBeforeF7SelectListener).
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
