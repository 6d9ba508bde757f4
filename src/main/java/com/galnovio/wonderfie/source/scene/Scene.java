/*
 * Holds one scene template. It is filled either from a server row by parseData or from a Parcel,
 * and it is written back to a Parcel to pass between screens. Local scenes keep their three images
 * as ints and other scenes keep them as strings. The type field picks which form goes into the
 * Parcel, so readFields and writeFields must stay in the same order. The bitmap and options
 * getters choose their image source with the same type check.
 */
package com.galnovio.wonderfie.source.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板场景的实体对象
 * 1⃣️场景名称：name
 * 2⃣️模板编号: SceneSeq
 * 3⃣️分类编号：CategorySeq
 * 4⃣️场景说明：desc
 * 5⃣️场景缩图：img
 * 6⃣️背景大图：img_bg
 * 7⃣️前景大图：img_front
 * 8⃣️圖片所占空间：fsize
 * 9⃣️给圖传入圖片相对于前景图的位置宽高：position
 */
public class Scene extends TemplateObject implements Parcelable {

	public Scene() {
	}

	private Scene(Parcel in) {
		readFields(in);
	}

	private void readFields(Parcel in) {
		// Fields must be read in exactly the order writeFields writes them. Type is read before
		// the images because it decides whether they are ints or strings.
		this.key = in.readInt();
		this.type = in.readInt();
		this.seq = in.readInt();
		this.categorySeq = in.readInt();
		this.name = in.readString();
		if (this.type == TYPE_LOCAL) {
			this.thumb = in.readInt();
			this.imgBg = in.readInt();
			this.imgFront = in.readInt();
		} else {
			this.thumb = in.readString();
			this.imgBg = in.readString();
			this.imgFront = in.readString();
		}
		this.fsize = in.readLong();
		// A fresh list is made so that readList has somewhere to add the positions.
		this.position = new ArrayList<ImagePosition>();
		in.readList(this.position, getClass().getClassLoader());
		this.desc = in.readString();
		this.price = in.readFloat();
		this.added = in.readString();
		this.coverYn = (in.readInt() == 1);
	}

	private void writeFields(Parcel out) {
		out.writeInt(this.key);
		out.writeInt(this.type);
		out.writeInt(this.seq);
		out.writeInt(this.categorySeq);
		out.writeString(this.name);
		if (this.type == TYPE_LOCAL) {
			// Local images are unboxed as Integer, so a local scene that holds a string image
			// throws ClassCastException here.
			out.writeInt((Integer)this.thumb);
			out.writeInt((Integer)this.imgBg);
			out.writeInt((Integer)this.imgFront);
		} else {
			out.writeString(String.valueOf(this.thumb));
			out.writeString(String.valueOf(this.imgBg));
			out.writeString(String.valueOf(this.imgFront));
		}
		out.writeLong(this.fsize);
		out.writeList(this.position);
		out.writeString(this.desc);
		out.writeFloat(this.price);
		out.writeString(this.added);
		// The boolean is written as 1 or 0 to match the == 1 test in readFields.
		out.writeInt((this.coverYn) ? 1 : 0);
	}

	public static final Parcelable.Creator<Scene> CREATOR = new Parcelable.Creator<Scene>() {
		public Scene createFromParcel(Parcel in) {
			return new Scene(in);
		}

		public Scene[] newArray(int size) {
			return new Scene[size];
		}
	};

	/**
	 * Shared statics: OnlineTemplateFragment's refresh uses plugin, parseData reads the seq under
	 * kSeq, and SceneShopActivity passes op.
	 */
	public static String plugin = "wftpl";
	public static String kSeq = "SceneSeq";
	public static String op = "sceneList";

	String added;
	boolean coverYn;
	String desc;
	long fsize;
	float price;
	int key;
	int categorySeq;
	List<ImagePosition> position;
	/**
	 * Image fields default to the Integer 0, which the bitmap getters treat as no image for local
	 * scenes.
	 */
	Object thumb = 0;
	Object imgBg = 0;
	Object imgFront = 0;

	public String getAdded() {
		return added;
	}

	public Bitmap getBgBitmap(ImageDisplayer loader, int w, int h) {
		if (this.type == TYPE_LOCAL &&
				(this.imgBg == null || this.imgBg.equals(0))) {
			return null;
		}
		return loader.loadBitmapWithOptions(this.imgBg, new com.nostra13.universalimageloader.core.assist.ImageSize(w, h));
	}

	public int getCategorySeq() {
		return categorySeq;
	}

	public String getDesc() {
		return desc;
	}

	public List<String> getDownloadImages() {
		List<String> images = new ArrayList<String>();
		// Background comes before front. Both go through toString, so a local scene gives its ints
		// as text.
		images.add(this.imgBg.toString());
		images.add(this.imgFront.toString());
		return images;
	}

	public Bitmap getFrontBitmap(ImageDisplayer loader, int w, int h) {
		if (this.type == TYPE_LOCAL &&
				(this.imgFront == null || this.imgFront.equals(0))) {
			return null;
		}
		return loader.loadBitmapWithOptions(this.imgFront, new com.nostra13.universalimageloader.core.assist.ImageSize(w, h));
	}

	public long getFsize() {
		return fsize;
	}

	public Object getImg_bg() {
		return imgBg;
	}

	public Object getImg_front() {
		return imgFront;
	}

	public int getKey() {
		return key;
	}

	public BitmapFactory.Options getOptions() {
		if (type == TYPE_LOCAL) {
			// Local scenes read options from the int value. Other scenes read them from the front
			// image file under the portrait temp dir, and a missing file gives null.
			int imgId = (Integer) this.imgFront;
			return BitmapUtils.getBitmapOptions(imgId);
		} else {
			String path = FileStorage.buildUrlFilePath(FileStorage.getPortraitTempDir(), (String) this.imgFront);
			try {
				return BitmapUtils.getImageOptions(new File(path));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public List<ImagePosition> getPosition() {
		return position;
	}

	public float getPrice() {
		return price;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int getTempType() {
		// Type 1 is also the type SceneShopActivity gives its fragment.
		return 1;
	}

	@Override
	public String getTempTypeName() {
		return "scene";
	}

	public Object getThumb() {
		return thumb;
	}

	public boolean isCoverYn() {
		return coverYn;
	}

	@Override
	public void parseData() {
		// Missing keys fall back to 0 or an empty string. The images are set as strings, and type
		// is not set here.
		key = AppUtils.getInt(rowData, "key", 0);
		seq = AppUtils.getInt(rowData, kSeq, 0);
		categorySeq = AppUtils.getInt(rowData, "CategorySeq", 0);
		name = AppUtils.getString(rowData, "name", "");
		desc = AppUtils.getString(rowData, "desc", "");
		price = AppUtils.getFloat(rowData, "price", 0);
		thumb = AppUtils.getString(rowData, "img", "");
		imgFront = AppUtils.getString(rowData, "img_front", "");
		imgBg = AppUtils.getString(rowData, "img_bg", "");
		added = AppUtils.getString(rowData, "added", "");
		fsize = AppUtils.getLong(rowData, "fsize", 0);
		// CoverYn counts as true only when it is exactly 1; any other number, or a missing key,
		// gives false.
		if (AppUtils.getInt(rowData, "CoverYn", 0) == 1) {
			coverYn = true;
		} else {
			coverYn = false;
		}
		// position arrives as a string, which parseImagePostion turns into the list.
		position = TemplateObject.parseImagePostion(AppUtils.getString(rowData, "position", ""));
	}

	public void setAdded(String added) {
		this.added = added;
	}

	public void setCategorySeq(int categorySeq) {
		this.categorySeq = categorySeq;
	}

	public void setCoverYn(boolean coverYn) {
		this.coverYn = coverYn;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setFsize(long fsize) {
		this.fsize = fsize;
	}

	public void setImg_bg(Object imgBg) {
		this.imgBg = imgBg;
	}

	public void setImg_front(Object imgFront) {
		this.imgFront = imgFront;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public void setPosition(List<ImagePosition> position) {
		this.position = position;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setThumb(Object thumb) {
		this.thumb = thumb;
	}

	@Override
	public String dlBasePath() {
		return FileStorage.getPortraitTempDir();
	}

	/**
	 * @see Parcelable
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeFields(dest);
	}

}
