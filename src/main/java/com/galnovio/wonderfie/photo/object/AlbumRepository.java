/*
 * Scans the device media store for photos and, optionally, videos, and groups them by bucket into
 * AlbumItem lists. It can also turn one album's images into date sections for a grid. getAlbums
 * runs image loading and then video loading against a shared bucket map and list, so a bucket
 * holding both kinds becomes one album. It then puts a combined album with id 0 first and sorts
 * every album newest first. Two static lists, one with video and one without, act as a cache
 * guarded by cacheLock; only reloadCache fills them and only clearCache empties them.
 */
package com.galnovio.wonderfie.photo.object;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.UrlUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AlbumRepository {

    private static List<AlbumItem> albumsWithVideo;
    private static List<AlbumItem> albumsWithoutVideo;
    private static final Object cacheLock = new Object();

    /**
     * Joins the external cache directory with AppUtils.md5 of the key's bytes in the platform
     * default charset; a null key throws NullPointerException.
     */
    public static String getCacheFilePath(String key) {
        return FileStorage.getExternalCacheDir() + AppUtils.md5(key.getBytes());
    }
    
    /**
     * Holding cacheLock for the whole scan makes a caller wait while a reload runs. When a cache
     * exists, the cached list itself is returned, not a copy. Without one, a fresh list is built
     * and returned but not stored.
     */
    public static List<AlbumItem> getAlbums(boolean hasVideo) {
    	synchronized (cacheLock) {
			Logger.verbose(AlbumRepository.class, "hasVideo:"+hasVideo);
	    	if (hasVideo && albumsWithVideo != null) {
	    		return albumsWithVideo;
	    	}
	    	if (!hasVideo && albumsWithoutVideo != null) {
	    		return albumsWithoutVideo;
	    	}
			Logger.info(AlbumRepository.class, "start getAlbumData ");
			List<AlbumItem> albums = new ArrayList<AlbumItem>();
			SparseArray<AlbumItem> bucketMap = new SparseArray<AlbumItem>();
			// Image loading starts with no combined album and creates one on the first valid file,
			// or an empty one when the image query returns no rows.
			AlbumItem albumAll = loadImageAlbums(albums, bucketMap, null);
	        if (hasVideo)
	            albumAll = loadVideoAlbums(albums, bucketMap, albumAll);
	        if (albumAll != null) {
	            // The combined album goes to index 0 and holds the same image objects as the
	            // bucket albums.
	            albums.add(0, albumAll);
	        }
			// event time sort
	        for(AlbumItem album : albums){
	            List<ImageItem> images = album.getImages();
	            if (images != null) {
	                // Sorts each list in place, newest first; the combined album's list is sorted
	                // separately from the bucket albums that share its items.
	                Collections.sort(images, new ImageDateComparator());
	            }
	        }
	        Logger.info(AlbumRepository.class, "end getAlbumData");
	        return albums;
		}
    }
    
    /**
     * getAlbums hands back an existing cache unchanged, so call clearCache first to force a
     * rescan. Both scans and assignments happen inside the lock.
     */
    public static void reloadCache(){
    	synchronized (cacheLock) {
    		albumsWithVideo = getAlbums(true);
    		albumsWithoutVideo = getAlbums(false);
    	}
    }

    public static void clearCache() {
    	synchronized (cacheLock) {
    		albumsWithVideo = null;
    		albumsWithoutVideo = null;
		}
    }

    private static class ImageDateComparator implements Comparator<ImageItem> {

        @Override
        public int compare(ImageItem imageItem1, ImageItem imageItem2) {
            // Negates the ascending comparison to order by dateModified descending; items with
            // equal dates keep their insertion order because Collections.sort is stable.
            return -Long.valueOf(imageItem1.getDateModified()).compareTo(imageItem2.getDateModified());
        }
    }
    
    private static AlbumItem loadImageAlbums(List<AlbumItem> albums, SparseArray<AlbumItem> bucketMap, AlbumItem albumAll) {
    	// Maps media id to thumbnail file path; an image with no row here gets a null thumbnail
    	// path.
    	LongSparseArray<String> thumbMap = new LongSparseArray<String>();
        String[] projThumbnail = new String[] {
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA };
        Cursor cursorThumb = WFApp.getInstance().getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projThumbnail, null, null, null);
        if (cursorThumb != null) {
        	if (cursorThumb.getCount()>0) {
        		while (cursorThumb.moveToNext()) {
                     long imageId = cursorThumb.getLong(cursorThumb.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                     String thumbPath = cursorThumb.getString(cursorThumb.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                     thumbMap.put(imageId, thumbPath);
                 }
			}
            cursorThumb.close();
        }

        String [] proj = {
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
        // Rows come newest first by the media store's modified date, so the first file added to
        // each album becomes its cover path.
        Cursor cursor = MediaStore.Images.Media.query(WFApp.getInstance().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
        	if (cursor.getCount()>0) {
        		while (cursor.moveToNext()) {
        			String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        			// Rows with an empty path, or a path rejected by UrlUtils.isValidPath, are
        			// skipped.
        			if (!TextUtils.isEmpty(filePath) && UrlUtils.isValidPath(filePath)) {
        				File file = new File(filePath);
                        // Paths that are not existing regular files, including directories and
                        // deleted files, are left out.
                        if (file.isFile()) {// remove the dir
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            int bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                            String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            AlbumItem album = bucketMap.get(bucketId);
                            if (album == null) {
                                album = new AlbumItem(bucketId, bucketName, filePath, "", null);
                                bucketMap.put(bucketId, album);
                                albums.add(album);
                            }
                            ImageItem image = new ImageItem(id, filePath, thumbMap.get(id));
                            // The date comes from the file system, not the media store, and is
                            // what later sorting and sectioning use.
                            image.setDateModified(file.lastModified());
                            album.addImage(image);
                            if (albumAll == null) {
                                albumAll = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), filePath, "", null);
                            }
                            // The same object is added to the bucket album and then to the
                            // combined album, so addImage leaves its album id at 0.
                            albumAll.addImage(image);
				       }
        			}
                }
			}else if(albumAll==null) {
				// With a cursor but zero rows, an empty combined album with a null path is still
				// created; a null cursor leaves albumAll null.
				albumAll = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), null, "", null);
			}
        	cursor.close();
        }
        return albumAll;
    }
    
    /**
     * Mirrors loadImageAlbums for videos, but builds items with the duration constructor so they
     * are flagged as video, and creates no empty combined album when there are no rows.
     */
    private static AlbumItem loadVideoAlbums(List<AlbumItem> albums, SparseArray<AlbumItem> bucketMap, AlbumItem albumAll) {
    	LongSparseArray<String> thumbMap = new LongSparseArray<String>();
        String[] projThumbnail = new String[] {
                MediaStore.Video.Thumbnails.VIDEO_ID,
                MediaStore.Video.Thumbnails.DATA };
        Cursor cursorThumb = WFApp.getInstance().getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projThumbnail, null, null, null);
        if (cursorThumb != null) {
        	if (cursorThumb.getCount()>0) {
        		while (cursorThumb.moveToNext()) {
                     long videoId = cursorThumb.getLong(cursorThumb.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
                     String thumbPath = cursorThumb.getString(cursorThumb.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                     thumbMap.put(videoId, thumbPath);
                 }
			}
            cursorThumb.close();
        }
        
        
        String [] proj = {
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION
        };
        Cursor cursor = WFApp.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, MediaStore.Video.Media.DURATION + ">0", null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
        	if (cursor.getCount()>0) {
        		while (cursor.moveToNext()) {
        			String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        			if (!TextUtils.isEmpty(filePath)) {
        				File file = new File(filePath);
                        if (file.isFile()) {// remove the dir    
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                            int bucketId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                            String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                            AlbumItem album = bucketMap.get(bucketId);
                            if (album == null) {
                                album = new AlbumItem(bucketId, bucketName, filePath, "", null);
                                bucketMap.put(bucketId, album);
                                albums.add(album);
                            }
                            ImageItem image = new ImageItem(id, filePath, thumbMap.get(id), duration);
                            image.setDateModified(file.lastModified());
                            album.addImage(image);
                            if (albumAll == null) {
                                albumAll = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), filePath, "", null);
                            }
                            albumAll.addImage(image);
				       }
        			}
                }
			}
        	cursor.close();
        }
        return albumAll;
    }
    

    /**
     * Shifts the timestamp by the default time zone's offset at that instant and counts whole
     * days, so local midnight is the boundary. Example: with a +8 h offset, 16:00 UTC on one day
     * plus 8 h reaches 00:00 local on the next day, which gives the next index.
     */
    private static long dayIndex(long timestamp) {
        //计算时区所在的毫秒数
        long offset = TimeZone.getDefault().getOffset(timestamp);
        return (timestamp + offset) / MILLISECONDS_IN_DAY;
    }

    private static boolean isSameDay(long timestamp1, long timestamp2) {
        long diff = timestamp1 - timestamp2;
        // A gap of a full day or more can never fall on the same local day, so this check runs
        // before the offset arithmetic. Within it, 23:00 and 01:00 the next morning are two hours
        // apart but still get different indices.
        if (diff < MILLISECONDS_IN_DAY && diff > -MILLISECONDS_IN_DAY) {
            return dayIndex(timestamp1) == dayIndex(timestamp2);
        }
        return false;
    }

    /**
     * One row of the flattened section list: either a date header or a photo, with the other field
     * null.
     */
    public static class SectionItem {
        private ImageItem image;
        private SectionInfo section;

        public SectionItem(ImageItem image) {
            this.image = image;
        }

        public SectionItem(SectionInfo section) {
            this.section = section;
        }

        public SectionInfo getSection() {
            return section;
        }

        public ImageItem getImage() {
            return image;
        }
    }

    /**
     * Header data for one day: year, localized month name, day of month, weekday name, the first
     * image's timestamp, and how many images follow it.
     */
    public static class SectionInfo {
        int count;
        String year;
        String month;
        String day;
        String weekday;
        long timestamp;

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }

        public String getDay() {
            return day;
        }

        public String getWeekday() {
            return weekday;
        }

        public int getCount() {
            return count;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Entry in the per-year index: a month-day title, the first image's timestamp, and position,
     * the grid cell offset of that day's header.
     */
    public static class PhotoEntry {
        String title;
        int position;
        long timestamp;
        
        public String getTitle() {
            return title;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Finds the album with the given id in the list from getAlbums and returns a copy of its
     * images under imagelist. Under index it returns the position of the last image whose path
     * equals imagePath and still exists as a file. The index stays 0 when nothing matches or the
     * album is absent.
     */
    public static Map<String, Object> getAlbumImages(String imagePath, final int albumId, boolean hasVideo) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<AlbumItem> albums = getAlbums(hasVideo);
        List<ImageItem> images = new ArrayList<ImageItem>();
        out:
        if (albums != null) {
            for (AlbumItem album : albums) {
                if (album.getId() == albumId) {
                    images.addAll(album.getImages());
                    // The labeled break leaves the whole if block once the first matching album is
                    // copied.
                    break out;
                }
            }
        }
        int index = 0;
        int imageCount = images.size();
        for (int i=0; i<imageCount; ++i) {
            ImageItem image = images.get(i);
            String path = image.getPath();
            // imagePath must not be null when the album has images, because equals is called on
            // it.
            if(new File(path).isFile() && imagePath.equals(path)) {
                index = i;
            }
        }
        result.put("imagelist", images);
        result.put("index", index);
        return result;
    }

    /**
     * Walks images that must already be sorted newest first and splits them into one section per
     * local day. The result holds sections, a flat list of each header SectionItem followed by its
     * images. It also holds times, a map from year to its PhotoEntry list in first-seen order.
     * columnCount must be positive once a second day appears, or the division throws.
     */
    public static Map<String, Object> buildSections(List<ImageItem> albumImages,int columnCount) {
        Logger.info(AlbumRepository.class, "start sequence list");
        //Contain year, month, day info
        List<SectionItem> sections = new ArrayList<SectionItem>();
        //Contain year map Locate sections
        Map<String, List<PhotoEntry>> times = new LinkedHashMap<String, List<PhotoEntry>>();
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("times",times);
        result.put("sections",sections);
        
        // The pattern yields eight digits and then the weekday name in the default locale, which
        // the substrings below split apart; the year slice assumes a four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddEEEE", Locale.getDefault());
        Date date = new Date(0);
        int imageCount = albumImages.size();
        //Year,month,day timestamp to judge message interval
        //Position calculate from album total top to the bottom which used for positioning photo item in sequence fragment
        int position = 0;
        /**
         * Group by date(year-month-day), use position to calculate the top total count.
         * Group by count, the top is like below:
         *
         * ----------------------------------------------------------------------------------------------------------
         *      section    | 2015        |May          |18           | +(sections.count / columnCount + (sections.count % columnCount == 0 ? 1 : 2)
         *      photo      | columnCount | *(sections.count / columnCount  + (sections.count % columnCount == 0 ? 0 : 1))
         * ----------------------------------------------------------------------------------------------------------
         *
         * top(section) is always equal to top(last section) + (sections.count / columnCount + (sections.count % columnCount == 0 ? 1 : 2)
         * sections.count / columnCount used for photo section count in a line
         * (sections.count % columnCount == 0 ? 1 : 2) used for last line , if the surplus photo count equals to 0,
         * it will be one line whose count is columnCount. or it will be two lines whose count may be the surplus photo count and 0
         */
        SectionInfo sectionInfo = null;
        // Zero means no previous day; an image dated 0 keeps this value at 0, so the next image
        // always opens a new section.
        long preTimestamp = 0;
        for (int i = 0; i < imageCount; ++i) {
            ImageItem image = albumImages.get(i);
            long timestamp = image.getDateModified();
            // Each image is compared with the first image of the current section, not with the
            // image just before it.
            if (preTimestamp == 0 || !isSameDay(preTimestamp,timestamp)) {
                if (sectionInfo != null) {
                    // Adds the previous section's size in grid cells: one header row plus its
                    // photo rows, times columnCount. Example: with columnCount 4, 5 photos give
                    // 5/4 = 1, plus 2 for the remainder, so three rows and 12 cells; 8 photos give
                    // 2 plus 1, also 12 cells.
                    position += (sectionInfo.count / columnCount + (sectionInfo.count % columnCount == 0 ? 1 : 2)) * columnCount;
                }
                sectionInfo = new SectionInfo();
                date.setTime(timestamp);
                String yearMonthDay = format.format(date);
                sectionInfo.timestamp = timestamp;
                sectionInfo.year = yearMonthDay.substring(0, 4);
                // The month text is looked up by resource name, such as month_05, rather than
                // taken from the formatter.
                sectionInfo.month = WFApp.getInstance().getStringByName("month_"+yearMonthDay.substring(4, 6));
                sectionInfo.day = yearMonthDay.substring(6, 8);
                sectionInfo.weekday = yearMonthDay.substring(8);

                // The header goes in before its images, and its count keeps growing through the
                // shared reference as images follow.
                sections.add(new SectionItem(sectionInfo));
                List<PhotoEntry> yearSections = times.get(sectionInfo.year);
                if (yearSections == null) {
                    yearSections = new ArrayList<PhotoEntry>();
                    times.put(sectionInfo.year, yearSections);
                }
                PhotoEntry entry = new PhotoEntry();
                // The title is the formatted month-and-day resource string; position is the cell
                // offset of this header.
                entry.title = WFApp.getInstance().getString(R.string.wf_myphoto_date_month_day, sectionInfo.month, sectionInfo.day);
                entry.position = position;
                entry.timestamp = timestamp;
                yearSections.add(entry);
                preTimestamp = timestamp;
            }
            sections.add(new SectionItem(image));
            sectionInfo.count++;
        }
        Logger.info(AlbumRepository.class, "end sequence list");
        return result;
    }

    private static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Runs reloadCache on a new thread and returns at once; callers of getAlbums block on
     * cacheLock until it finishes.
     */
    public static void preloadAlbums() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reloadCache();
            }
        }).start();
    }

}
