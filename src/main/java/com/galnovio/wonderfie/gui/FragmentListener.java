package com.galnovio.wonderfie.gui;

import androidx.fragment.app.Fragment;

/**
 * Fragment切换监听器
 */
public interface FragmentListener
{
    /**
     * 任何子Fragment变化时调用
     * 
     * @param newFragment 新生成的Fragment
     */
    public void onFragmentChanged(Fragment newFragment);

    /**
     * 按back时父Fragment进行的处理
     */
    public void onBackPressed();

    /**
     * 启动页加载结束时调用
     */
    public void onLoadingFinished();
}
