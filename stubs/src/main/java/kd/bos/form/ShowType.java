/*
 * Stand-in for the platform's ShowType: how a form or list is opened.
 */
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer
}
