/*
 * Static helpers that turn font names or paths into Typeface objects and build local Font records
 * from the app's assets. Each loader starts from Typeface.DEFAULT and keeps it when the name is
 * empty or loading throws, so callers get the default typeface rather than an exception.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontHelper {
    public static Typeface loadAssetTypeface(String name) {
        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(name)) {
            Context context = WFApp.getInstance();
            AssetManager assetManager = context.getAssets();
            try {
                typeface = Typeface.createFromAsset(assetManager,
                        "fonts/" + ((name.endsWith(".ttf")) ? name : (name + ".ttf")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typeface;
    }

    public static Font createDefaultFont() {
        Font defaultFont = new Font();
        // Name and file stay unset, so loading this font's name as an asset falls back to
        // Typeface.DEFAULT through the empty-name check.
        defaultFont.setType(TemplateObject.TYPE_LOCAL);
        return defaultFont;
    }

    public static Typeface loadTypefaceFromPath(String filePath) {
        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                // A path that is not found on disk is retried as an asset name, so a local font
                // whose file is a bare asset name still loads.
                if (file.exists()) {
                    typeface = Typeface.createFromFile(filePath);
                } else {
                    typeface = loadAssetTypeface(filePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typeface;
    }

    public static List<TemplateObject> listAssetFonts() {
        final List<TemplateObject> results = new ArrayList<>();
        Context context = WFApp.getInstance();
        AssetManager assetManager = context.getAssets();
        try {
            final String[] fileNames = assetManager.list("fonts");
            for (String fileName : fileNames) {
                // Stripping ".ttf" leaves name and file as the bare asset name, which
                // loadAssetTypeface extends again; replace removes every occurrence, not only a
                // trailing one.
                fileName = fileName.replace(".ttf", "");
                Font font = new Font();
                font.setType(TemplateObject.TYPE_LOCAL);
                font.setName(fileName);
                font.setFile(fileName);
                results.add(font);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }
}
