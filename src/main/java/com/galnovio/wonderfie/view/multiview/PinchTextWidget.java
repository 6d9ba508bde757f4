/*
 * A pinch widget that shows text, sizing its box from the measured text plus padding and wrapping
 * it at the view's width. Setting the text, size or font remeasures through updateLayout. That
 * method builds the TextPaint on first use, then recomputes the box from the current centre, scale
 * and rotation, so the box stays centred where it was. While active, drawing adds a border and
 * both handles, then lays the text out with a StaticLayout. The parcel fields follow the
 * superclass's, in the same order for reading and writing.
 */
package com.galnovio.wonderfie.view.multiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppUtils;

import java.io.File;

public class PinchTextWidget extends PinchWidget {

    private float textHeight;
    private float textWidth;
    private String text;
    private int color;
    private String fontName;
    private float textSize;
    private TextPaint paint;

    public PinchTextWidget(String text) {
        activeBorderColor = Color.WHITE;
        color = Color.WHITE;
        textSize = 20f;

        setText(text);
    }

    /**
     * Measures with the unscaled textSize and adds 10dp to each dimension; scaling comes later in
     * updateTransform. The paint's colour and stroke width are set only when the paint is first
     * made.
     */
    private void updateLayout() {
        if (paint == null) {
            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            int txStrokeWidth = AppUtils.dpToPixels(WFApp.getInstance(), 2.0F);
            paint.setStrokeWidth(txStrokeWidth);
        }
        paint.setTextSize(textSize);
        float lineHeight = AppUtils.getTextHeight(paint);
        textHeight = lineHeight + AppUtils.dpToPixels(WFApp.getInstance(), 10.0F);
        textWidth = AppUtils.getTextWidth(paint, text) + AppUtils.dpToPixels(WFApp.getInstance(), 10.0F);
        updateTransform(centerX, centerY, scale, scale, rotation);
    }

    @Override
    public void draw(Canvas canvas) {
        prepareCanvas(canvas);

        if (active) {
            Rect border = new Rect((int) left, (int) top, (int) right, (int) bottom);
            // The border uses the paint's 2dp stroke; style and colour are switched back to fill
            // and the text colour before the text is drawn.
            paint.setColor(activeBorderColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(border, paint);

            drawUnderlay(canvas);

            drawOverlay(canvas);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Leaves the paint at the scaled size until the next updateLayout resets it to textSize.
        paint.setTextSize(textSize * scale);

        StaticLayout tl;
        int padding = AppUtils.dpToPixels(WFApp.getInstance(), 5.0F);
        // The 5dp offset is half of the 10dp padding added to each dimension, which centres the
        // text in its box.
        canvas.translate((int) left + padding, (int) top + padding);
        // Wraps at viewWidth with a line spacing multiplier of 1 and no extra spacing.
        tl = new StaticLayout(text, paint, viewWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, true);
        tl.draw(canvas);

        canvas.restore();
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        text = parcel.readString();
        color = parcel.readInt();
        fontName = parcel.readString();
        textSize = parcel.readFloat();
    }

    private Typeface typeface;

    @Override
    protected boolean updateTransform(float x, float y, float scaleX, float scaleY, float angle) {
        // Width is scaled by scaleX before the wrap check, and height by scaleY after the line count.
        float w2 = textWidth * scaleX;
        float h2 = textHeight;
        float ww = w2 / 2;
        float hh;
        // Text wider than the view wraps, so the box grows by whole lines
        if (w2 > viewWidth) {
            // The factor rounds the width ratio up: with w2 300 and viewWidth 200, 300 % 200 is
            // 100, so (int)(1.5 + 1) gives 2 lines; with w2 400 the remainder is 0 and 400 / 200
            // gives 2.
            h2 = h2 * (int) (w2 % viewWidth == 0 ? w2 / viewWidth : w2 / viewWidth + 1);
            // The box is clamped to the view's width; viewWidth / 2 is integer division.
            ww = viewWidth / 2;
        }
        hh = h2 / 2 * scaleY;

        float l = x - ww;
        float t = y - hh;
        float r2 = x + ww;
        float b = y + hh;

        centerX = x;
        centerY = y;

        // Only scaleX is kept as the widget's scale; scaleY affects just the height of this box.
        scale = scaleX;

        rotation = angle;

        left = l;
        top = t;
        right = r2;
        bottom = b;

        return true;
    }

    public void setText(String text) {
        this.text = text;
        updateLayout();
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        typeface = null;
        // A name that is an existing file path is loaded from disk; any other name is taken as an
        // asset under fonts/, with .ttf added if missing. Only the local copy gets the suffix, so
        // the field keeps the name as given, and any failure leaves the default typeface.
        if (!TextUtils.isEmpty(fontName)) {
            try {
                File f = new File(fontName);
                if (f.exists()) {
                    typeface = Typeface.createFromFile(fontName);
                } else {
                    if (!fontName.endsWith(".ttf")) {
                        fontName += ".ttf";
                    }
                    typeface = Typeface.createFromAsset(WFApp.getInstance().getAssets(), "fonts/" + fontName);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The paint exists here because both constructors call setText first.
        if (typeface != null) {
            paint.setTypeface(typeface);
        }else{
            paint.setTypeface(Typeface.DEFAULT);
        }
        updateLayout();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        updateLayout();
    }

    /**
     * Does not remeasure; draw sets the paint colour from this field each time.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    public String getFontName() {
        return fontName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(color);
        dest.writeString(fontName);
        dest.writeFloat(textSize);
    }

    public static final Parcelable.Creator<PinchTextWidget> CREATOR = new Parcelable.Creator<PinchTextWidget>() {
        @Override
        public PinchTextWidget createFromParcel(Parcel in) {
            return new PinchTextWidget(in);
        }

        @Override
        public PinchTextWidget[] newArray(int size) {
            return new PinchTextWidget[size];
        }
    };

    /**
     * setText must run before setFontName, since it builds the paint the font is set on. This path
     * does not set activeBorderColor, unlike the String constructor.
     */
    public PinchTextWidget(Parcel parcel) {
        super();
        readFromParcel(parcel);
        setText(text);
        setFontName(fontName);
    }
}
