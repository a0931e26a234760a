/*
 * Stand-in for the platform's IFormPlugin: a plugin of a form page, to which the page delivers
 * callbacks (such as a confirm's answer).
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
