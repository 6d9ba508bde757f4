/*
 * Adds nothing to BaseDeviceActivity; subclasses inherit its behavior unchanged.
 */
package com.torrodor.lib;

public abstract class BaseActivity extends BaseDeviceActivity {
}
