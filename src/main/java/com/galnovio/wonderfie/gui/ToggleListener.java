/*
 * Callbacks to switch display style by a flag and to reset it.
 */
package com.galnovio.wonderfie.gui;

public interface ToggleListener
{
    /**
     * 需要切换样式时调用
     */
    public void onToggle(boolean sharedMode);
    
    /**重置到默认显示模式时调用*/
    public void onReset();
}
