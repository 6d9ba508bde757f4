/*
 * Hosts a single OnlineTemplateFragment, set to the scene op and type 1, on an otherwise empty
 * layout.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiesource.R;

/**
 * 场景商城相关控制类
 */
public class SceneShopActivity extends BaseActivity {

	@Override
	protected String getPageName() {
		return getString(R.string.ga_template_scene);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.empty;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// On recreation the fragment manager restores the fragment already added, so a new one is
		// added only on first creation.
		if (savedInstanceState != null) {
			return;
		}
		OnlineTemplateFragment fragment = new OnlineTemplateFragment();
		fragment.setOp(Scene.op);
		fragment.setType(1);

		getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment).commit();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_source_scene);
	}

}
