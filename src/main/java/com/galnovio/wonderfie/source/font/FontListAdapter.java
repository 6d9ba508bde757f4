/*
 * Adapter for a horizontal list of fonts, with an arrow marking the selected position. Local fonts
 * show sample text in their own typeface and are selected on tap. Other fonts show an icon and a
 * download button whose DownloadButtonController downloads the file, saves the template when done,
 * and selects the font when it is used. Both paths set selectedPosition, call notifyDataSetChanged
 * so every arrow redraws, then notify the listener. setSelectedFile maps a stored path back to a
 * position, and cancelDownloads detaches the listeners of the shared DownloadManager.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.downloader.DownloadButtonController;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public class FontListAdapter extends BaseAdapter {
    public interface OnFontSelectedListener {
        void onFontSelected(Font font);
    }

    private Context context;
    private List<Font> fonts;
    private LayoutInflater inflater;
    private OnFontSelectedListener listener;
    private int itemWidth;
    private ImageDisplayer imageLoader;
    /**
     * One store is shared by every download button; onDownloaded saves into it.
     */
    private DownloadedTemplateStore templateHelper;
    /**
     * Starts at 0 and is reset to 0 for an empty path; a path that matches no font leaves it
     * unchanged.
     */
    private int selectedPosition = 0;

    public FontListAdapter(Context context, List<Font> fonts) {
        this.context = context;
        this.fonts = fonts;
        inflater = LayoutInflater.from(context);
        itemWidth = AppUtils.dpToPixels(context, 60.0F);
        imageLoader = new ImageDisplayer(true);
        templateHelper = new DownloadedTemplateStore();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * A file that is a valid URL is first mapped to its download path under the font directory,
     * the same way Font.getFinalPath maps server fonts; other files are compared as is. A stored
     * path equal to a URL font's download location therefore selects that font, but the raw URL
     * does not.
     */
    public void setSelectedFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            selectedPosition = 0;
            return;
        }
        int size = fonts.size();
        for (int i = 0; i < size; i++) {
            Font font = fonts.get(i);
            String fontFile = font.getFile();
            if (URLUtil.isValidUrl(fontFile)) {
                fontFile = FileStorage.buildUrlFilePath(FileStorage.getFontDir(), fontFile);
            }
            if (filePath.equals(fontFile)) {
                selectedPosition = i;
                return;
            }
        }
    }

    public void cancelDownloads() {
        // Calls detachListeners on the DownloadManager singleton; no adapter state changes.
        DownloadManager.getInstance().detachListeners();
    }

    @Override
    public int getCount() {
        return fonts != null ? fonts.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return fonts != null ? fonts.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        FontItemHolder holder = null;
        // Only inflated rows get the fixed 60 dp width and full height; a recycled row keeps its
        // params and takes its holder from the tag.
        if (view == null) {
            holder = new FontItemHolder();
            view = inflater.inflate(R.layout.template_font_item, null);
            holder.arrow = (ImageView) view.findViewById(R.id.iv_arrow);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.imageView = (ImageView) view.findViewById(R.id.iv_image);
            holder.downloadButton = (Button) view.findViewById(R.id.tv_dl);
            view.setTag(holder);
            ((LinearLayout) view).setLayoutParams(new AbsHListView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            holder = (FontItemHolder) view.getTag();
        }

        // INVISIBLE rather than GONE keeps the arrow's space, so rows do not shift when the
        // selection moves.
        if (selectedPosition == position) {
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setVisibility(View.INVISIBLE);
        }

        final Font font = fonts.get(position);
        // Type 1 is a built-in font shown as sample text
        if (font.getType() == TemplateObject.TYPE_LOCAL) {
            holder.nameView.setText(WFApp.getInstance().getString(R.string.font_display));
            holder.nameView.setTypeface(FontHelper.loadAssetTypeface(font.getName()));
            holder.nameView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
            // The button is hidden with INVISIBLE so a local row keeps the same layout as a
            // downloadable row.
            holder.downloadButton.setVisibility(View.INVISIBLE);
            // The click listener is replaced on each bind so a recycled row selects its current
            // position and font.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onFontSelected(font);
                    }
                }
            });
        } else {
            holder.nameView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            imageLoader.displayImage(font.getIcon(), holder.imageView);

            // A new controller is built on each bind and bound to this row's button, so a recycled
            // row drives the font it now shows.
            DownloadButtonController downloadButtonController = new DownloadButtonController(templateHelper, holder.downloadButton, null);
            // All three backgrounds use the same drawable, so the button looks the same in each of
            // the three states set here.
            downloadButtonController.setBackgrounds(
                    R.drawable.basic_btn_blue_bg,
                    R.drawable.basic_btn_blue_bg,
                    R.drawable.basic_btn_blue_bg);
            downloadButtonController.bind(font, new DownloadButtonController.Listener() {
                @Override
                public void onUse(TemplateObject template) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onFontSelected((Font) template);
                    }
                }

                @Override
                public DownloadManager.DownloadInfo getDownloadInfo() {
                    // The download info lists the font's file as its only URL and its fsize as the
                    // expected total size.
                    DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
                    info.totalSize = font.getFsize();
                    List<String> urls = new ArrayList<>();
                    urls.add(font.getFile());
                    info.urls = urls;
                    return info;
                }

                @Override
                public void onDownloaded(TemplateObject template) {
                    // This saves into the same store that was passed to the controller above.
                    templateHelper.saveTemplate(template);
                }

                @Override
                public boolean isHidden() {
                    return true;
                }
            });
            // A tap anywhere on the row does the same as the button's primary action.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadButtonController.onPrimaryClick();
                }
            });
        }

        return view;
    }

    /**
     * The holder is kept in the row's tag so findViewById runs only when a row is inflated.
     */
    class FontItemHolder {
        ImageView arrow;
        TextView nameView;
        ImageView imageView;
        Button downloadButton;
    }
}
