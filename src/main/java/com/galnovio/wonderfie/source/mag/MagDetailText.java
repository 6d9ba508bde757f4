/*
 * Holds one text box of a page: position, size, text, font name, font size, foreground and
 * background colours, and alpha. The class has no JSON conversion; it is filled through setters
 * and copied field by field through a Parcel.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

public class MagDetailText implements Parcelable {
    int left, top, width, height;
    String text;
    String font, color, bgColor;
    int fontSize, alpha;

    public MagDetailText() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public static final Parcelable.Creator<MagDetailText> CREATOR = new Parcelable.Creator<MagDetailText>() {
        public MagDetailText createFromParcel(Parcel in) {
            return new MagDetailText(in);
        }

        public MagDetailText[] newArray(int size) {
            return new MagDetailText[size];
        }
    };

    /**
     * Reads the ten fields in the order writeToParcel writes them, with fontSize between font and
     * color. Moving a line on only one side shifts every later value, for example so that a string
     * is read where an int was written.
     */
    private MagDetailText(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        width = in.readInt();
        height = in.readInt();
        text = in.readString();
        font = in.readString();
        fontSize = in.readInt();
        color = in.readString();
        bgColor = in.readString();
        alpha = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout that the private constructor, reached through CREATOR,
        // reads back.
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(text);
        dest.writeString(font);
        dest.writeInt(fontSize);
        dest.writeString(color);
        dest.writeString(bgColor);
        dest.writeInt(alpha);
    }
}
