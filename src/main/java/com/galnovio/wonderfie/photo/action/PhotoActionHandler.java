/*
 * Runs photo-album work off the UI thread. loadInBackground dispatches each task id to a handler
 * that unpacks the request payload, calls AlbumRepository, FileStorage or PhotoUtils, and returns
 * a LoadResult. Album pages are built from AlbumRepository.getAlbums, filtered by the
 * showAllAlbums flag. The album shown first is the one whose id switchAlbum last stored under the
 * preference key album_last_selected_id. Deletions remove each file through FileStorage together
 * with its AlbumRepository cache file, then either rebuild the page or call
 * PhotoUtils.notifyPhotosChanged.
 */
package com.galnovio.wonderfie.photo.action;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PhotoActionHandler extends AsyncLoader {

    /**
     * Read by buildAlbumPage and getImageDetail on the background thread; it stays false until
     * setShowAllAlbums is called.
     */
    private boolean showAllAlbums;

    public PhotoActionHandler(Activity context) {
        super(context);
    }

    /**
     * Handle background processes.
     */
    @Override
    public LoadResult loadInBackground(int taskId, LoadRequest request) {
        LoadResult result = null;

        // A task id with no matching case leaves result null, and that null is returned as is.
        switch (taskId) {
            case 2014101502:
                result = loadAlbumPage(request);
                break;
            case 2014101503:
                result = switchAlbum(request);
                break;
            case 2015031001:
                result = deleteSelectedPhotos(request);
                break;
            case 2014120501:
                result = getImageDetail(request);
                break;
            case 2014121501:
                result = handleDeleteFiles(request);
                break;
        }

        return result;
    }

    private LoadResult handleDeleteFiles(LoadRequest request) {
        LoadResult result = new LoadResult();

        // The payload must be a List of path strings; a null list makes deleteFiles return without
        // notifying anyone.
        List<String> paths = (List<String>) request.getPayload();
        deleteFiles(paths);
        return result;
    }

    private LoadResult loadAlbumPage(LoadRequest request) {
        // The payload is the grid column count; a null Integer throws on unboxing.
        int columns = (Integer) request.getPayload();
        return buildAlbumPage(columns);
    }

    private LoadResult buildAlbumPage(int columns) {
        LoadResult result = new LoadResult();
        List<AlbumItem> albums = AlbumRepository.getAlbums(showAllAlbums);
        // Album keep current directory.
        if (albums != null && albums.size() != 0) {
            // Example: album ids 3, 7, 9 with stored id 7 select index 1, while a stored id that
            // no longer matches, or the default -1, keeps index 0. The loop does not stop at a
            // match, so with repeated ids the last one wins.
            int lastSelectedAlbumId = getLastSelectedAlbumId();

            // Note that last selected folder might have been removed.
            int selected = 0;
            if (lastSelectedAlbumId != -1) {
                for (int i = 0, size = albums.size(); i < size; i++) {
                    if (albums.get(i).getId() == lastSelectedAlbumId) {
                        selected = i;
                    }
                }
            }

			Map<String, Object> resultMap = buildImageMap(albums.get(selected).getImages(), columns);
            resultMap.put("index", selected);
            resultMap.put("list", albums);

            result.setPayload(resultMap);
        } else {
            // A null or empty album list yields a failed result with no payload.
            result.setFailed(true);
        }

        return result;
    }

    private Map<String, Object> buildImageMap(List<ImageItem> filteredItems, int columns) {
        return AlbumRepository.buildSections(filteredItems, columns);
    }

    private LoadResult switchAlbum(LoadRequest request) {
        Map<String, Object> payload = (Map<String, Object>) request.getPayload();
        // The chosen album is read under the key albums and the column count under cols.
        AlbumItem album = (AlbumItem)payload.get("albums");

        // Keep current directory.
        saveLastSelectedAlbum(album);

        int columns = (Integer)payload.get("cols");
        List<ImageItem> filteredItems = album.getImages();
        Map<String, Object> resultMap = buildImageMap(filteredItems, columns);

        return new LoadResult(resultMap);
    }

    /**
     * Persists the id that buildAlbumPage later looks up; commit writes synchronously, before the
     * page is built.
     */
    private void saveLastSelectedAlbum(AlbumItem album) {
        int id = album.getId();
        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
        editor.putInt("album_last_selected_id", id);
        editor.commit();
    }

    private LoadResult deleteSelectedPhotos(LoadRequest request) {
        Map<String, Object> payload = (Map<String, Object>) request.getPayload();

        List<String> filepathsSelectedInAlbum = (List<String>)payload.get("selected");
        if (filepathsSelectedInAlbum != null) {
            for (int j = 0, length = filepathsSelectedInAlbum.size(); j < length; j++) {
                String path = filepathsSelectedInAlbum.get(j);
                // Removes the photo itself, then deleteFile removes its cached copy if one exists.
                FileStorage.deleteFile(path);
                deleteFile(path);
            }
        }

        // Cache should be updated when one of folders changes
        AlbumRepository.clearCache();

        // The cache is cleared above before the page is rebuilt from AlbumRepository.getAlbums;
        // unlike deleteFiles, this path does not call PhotoUtils.notifyPhotosChanged.
        int columns = (Integer)payload.get("cols");

        return buildAlbumPage(columns);
    }

    private void deleteFiles(List<String> paths) {
        if (paths == null) {
            return;
        }

        for (int i = 0, size = paths.size(); i < size; i++) {
            String path = paths.get(i);
            FileStorage.deleteFile(path);
            deleteFile(path);
        }

        // Clears and reloads the album cache and broadcasts the refresh action, once for the whole
        // batch.
        PhotoUtils.notifyPhotosChanged();
    }

    private int getLastSelectedAlbumId() {
        int id = WFApp.getInstance().getPreferences().getInt("album_last_selected_id", -1);
        return id;
    }

    private void deleteFile(String path) {
        // Maps the photo path to its cache file. A missing cache file is skipped, and the boolean
        // returned by delete is ignored.
        File f = new File(AlbumRepository.getCacheFilePath(path));
        if (f.exists()) {
            f.delete();
        }
    }

    private LoadResult getImageDetail(LoadRequest request) {
        Bundle data = (Bundle)request.getPayload();
        String filepath = data.getString("filepath");
        // Bundle.getInt returns 0 when album_id is absent.
        int albumId = data.getInt("album_id");

        Map<String, Object> result = AlbumRepository.getAlbumImages(filepath, albumId, showAllAlbums);

        return new LoadResult(result);
    }

    public void setShowAllAlbums(boolean showAllAlbums) {
        this.showAllAlbums = showAllAlbums;
    }

}
