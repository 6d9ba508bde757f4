/*
 * Inflates a panel of aspect-ratio choices into a parent view and forwards each tap to a
 * PreviewResizer as a ratio string. attach must run before any other method, because it looks up
 * every view and starts with the panel hidden and the default entry selected. The open button
 * collapses or expands the list and swaps the background between itself and the container, while
 * show restores the expanded look. Selection is tracked in selectedView, so exactly one ratio
 * label is marked at a time.
 */
package com.torrodor.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrodor.camare.PreviewResizer;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.MyImageView;

public class RatioPanel implements View.OnClickListener {
    private Context context;
    private ViewGroup parent;

    private HorizontalScrollView ratioList;
    private RelativeLayout ratioMain;
    private MyImageView openButton;
    private TextView defaultRatioView, ratio1View, ratio3View, ratio4View, ratio16View;
    private TextView selectedView;

    private PreviewResizer previewResizer;

    public RatioPanel(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    public void attach() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns the parent itself, so the lookups below search
        // the whole parent.
        View ratioPanel = inflater.inflate(R.layout.gw_ratio, this.parent, true);
        ratioList = (HorizontalScrollView) ratioPanel.findViewById(R.id.hslvItemGroup);
        openButton = (MyImageView) ratioPanel.findViewById(R.id.iv_ratio_open);
        defaultRatioView = (TextView) ratioPanel.findViewById(R.id.tvRatioDefault);
        ratio1View = (TextView) ratioPanel.findViewById(R.id.tvRatio1);
        ratio3View = (TextView) ratioPanel.findViewById(R.id.tvRatio3);
        ratio4View = (TextView) ratioPanel.findViewById(R.id.tvRatio4);
        ratio16View = (TextView) ratioPanel.findViewById(R.id.tvRatio16);
        ratioMain = (RelativeLayout) ratioPanel.findViewById(R.id.ratio_main);
        ratioMain.setVisibility(View.GONE);

        defaultRatioView.setOnClickListener(this);
        ratio1View.setOnClickListener(this);
        ratio3View.setOnClickListener(this);
        ratio4View.setOnClickListener(this);
        ratio16View.setOnClickListener(this);
        openButton.setOnClickListener(this);
        // Starts in step with selectedView so that the first selectView call has a view to clear.
        defaultRatioView.setSelected(true);
        selectedView = defaultRatioView;
    }

    /**
     * Moves the selected state from the previous view to the given one; it relies on attach having
     * set selectedView.
     */
    void selectView(TextView view) {
        selectedView.setSelected(false);
        selectedView = view;
        selectedView.setSelected(true);
    }

    public void setPreviewResizer(PreviewResizer previewResizer) {
        this.previewResizer = previewResizer;
    }

    /**
     * Always returns to the expanded look, with the list shown, a transparent button and the panel
     * background on the container, even if it was collapsed before hiding.
     */
    public void show() {
        openButton.setVisibility(View.VISIBLE);
        ratioList.setVisibility(View.VISIBLE);
        ratioMain.setVisibility(View.VISIBLE);
        openButton.setBackgroundColor(Color.parseColor("#00000000"));
        ratioMain.setBackgroundResource(R.drawable.gw_manual_bg);
    }

    public void hide() {
        ratioMain.setVisibility(View.GONE);
    }

    public void toggle() {
        if (ratioMain.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        // Until a resizer is set, every tap is ignored, including the open button.
        if (previewResizer == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tvRatioDefault) {
            previewResizer.setRatio("default");
        } else if (id == R.id.tvRatio1) {
            previewResizer.setRatio("1:1");
        } else if (id == R.id.tvRatio3) {
            previewResizer.setRatio("3:2");
        } else if (id == R.id.tvRatio4) {
            previewResizer.setRatio("4:3");
        } else if (id == R.id.tvRatio16) {
            previewResizer.setRatio("16:9");
        } else if (id == R.id.iv_ratio_open) {
            // Collapsing moves the background image onto the button; expanding moves it back to
            // the container, as show does.
            if (ratioList.getVisibility() == View.VISIBLE) {
                ratioList.setVisibility(View.GONE);
                openButton.setBackgroundResource(R.drawable.gw_manual_btn);
                ratioMain.setBackgroundColor(Color.parseColor("#00000000"));
            } else {
                ratioList.setVisibility(View.VISIBLE);
                openButton.setBackgroundColor(Color.parseColor("#00000000"));
                ratioMain.setBackgroundResource(R.drawable.gw_manual_bg);
            }
            // Returns early so that neither the open button nor an unknown view is ever marked as
            // the selected ratio.
            return;
        } else {
            return;
        }
        // Reached only for the five ratio labels, so the cast to TextView holds.
        selectView((TextView) v);
    }
}
