/*
 * Stand-in for the platform's EntryGrid: the grid control of an entry. Row states (such as a
 * cell's enable state) are set through its view, getView().setEnable(value, row, keys).
 */
package kd.bos.form.control;

public class EntryGrid extends Control {
}
