/*
 * Subclasses BaseWXEntryActivity unchanged so the class exists under this package path.
 */
package com.galnovio.fiedora_cn.wxapi;

import com.galnovio.wonderfie.member.gui.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
