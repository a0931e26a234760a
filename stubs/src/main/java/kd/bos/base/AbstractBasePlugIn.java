/*
 * Stand-in for the platform's AbstractBasePlugIn: the plugin of a base data form, a form plugin
 * bound to its page.
 */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
