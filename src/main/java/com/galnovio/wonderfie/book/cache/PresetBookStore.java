/*
 * Builds the built-in books once per process from the bundled home_localbook asset JSON, keeps
 * them in static collections, and serves them by seq and as lists. The config values myLocalBook
 * and homeLocalBook list comma-separated seqs that pick two subsets; a subset that matches nothing
 * falls back to all books. Deleted presets are recorded as comma-separated seqs in the book_preset
 * SharedPreferences and are filtered out by getVisibleLocalBooks. Every public reader calls
 * loadBooks first except the two preference methods, which touch only SharedPreferences.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetBookStore {
    /**
     * Null until the first load; it is assigned before parsing. A JSON error therefore keeps
     * whatever entries were read before it, and later calls do not try again.
     */
    private static SparseArray<MyBook> bookById;
    private static ArrayList<MyBook> allBooks = new ArrayList<>();
    private static ArrayList<MyBook> myLocalBooks = new ArrayList<>();
    private static ArrayList<MyBook> homeLocalBooks = new ArrayList<>();
    /**
     * Seq of the first entry in the asset; it stays -1 until loadBooks has parsed at least one
     * entry.
     */
    public static int firstSeq = -1;

    /**
     * 使用懒加载，在使用时加载资源
     *
     */
    protected synchronized static void loadBooks() {
        if (bookById == null) {
            bookById = new SparseArray<>();

            String jsonString = AssetReader.readAsset("home_localbook");

            // Config entries are matched as strings against String.valueOf(seq), so "3" matches
            // seq 3 while " 3", with a space, does not.
            List<String> localList = Arrays.asList(ConfigManager.getInstance().getConfig("WonderfieBook", "myLocalBook").split(","));
            List<String> homeList = Arrays.asList(ConfigManager.getInstance().getConfig("WonderfieBook", "homeLocalBook").split(","));

            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int seq = jsonObject.getInt("seq");

                    if (i == 0) {
                        firstSeq = seq;
                    }

                    String name = jsonObject.getString("name");
                    String frontPic = jsonObject.getString("front_pic");

                    MyBook book = new MyBook();
                    book.setSeq(seq);
                    // The asset's name and image fields are resource names that are resolved to a
                    // localized string and to drawable ids here.
                    book.setTitle(WFApp.getInstance().getStringByName(name));
                    // The front picture holds the drawable resource id as text, and the pages JSON
                    // holds resource ids rather than names.
                    book.setFrontPic(String.valueOf(WFApp.getInstance().getResId("drawable", frontPic)));
                    JSONArray imagesJsonArray = new JSONArray();
                    JSONArray imagesPlistJsonArray = jsonObject.getJSONArray("images");
                    int imagesCount = imagesPlistJsonArray.length();

                    for (int j = 0; j < imagesCount; j++) {
                        imagesJsonArray.put(WFApp.getInstance().getResId("drawable", imagesPlistJsonArray.getString(j)));
                    }

                    book.setPagesJson(imagesJsonArray);
                    // Preset books are marked as not public and as already downloaded, because
                    // their images ship with the app.
                    book.setPublicAllowed(false);
                    book.setDownloaded(true);

                    bookById.put(seq, book);
                    allBooks.add(book);

                    if (localList.contains(String.valueOf(seq))) {
                        myLocalBooks.add(book);
                    }

                    if (homeList.contains(String.valueOf(seq))) {
                        homeLocalBooks.add(book);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If no seq from the config matched, the subset becomes a copy of every loaded book.
            if (myLocalBooks.size() == 0) {
                myLocalBooks = new ArrayList<>(allBooks);
            }

            if (homeLocalBooks.size() == 0) {
                homeLocalBooks = new ArrayList<>(allBooks);
            }
        }
    }

    public MyBook getBook(int book_seq) {
        loadBooks();
        return bookById.get(book_seq);
    }

    public ArrayList<Integer> getDeletedSeqs() {
        ArrayList<Integer> array = null;
        SharedPreferences p = WFApp.getInstance().getSharedPreferences("book_preset", Context.MODE_PRIVATE);
        String deleted = p.getString("deleted", "");
        String[] list = deleted.split(",");
        if (list.length > 0) {
            array = new ArrayList<>();
            for (String item : list) {
                array.add(AppUtils.parseIntOrDefault(item, 0));
            }
        }
        return array;
    }

    public void markDeleted(int book_seq) {
        SharedPreferences p = WFApp.getInstance().getSharedPreferences("book_preset", Context.MODE_PRIVATE);
        String str = p.getString("deleted", "");
        // Appends with a comma separator and does not check for duplicates: marking 5 and then 7
        // stores "5,7", and marking 5 again stores "5,7,5".
        str = TextUtils.isEmpty(str) ? "" : str + ",";
        str += book_seq;
        // apply writes in the background, though later reads in the same process already see the
        // new value.
        p.edit().putString("deleted", str).apply();
    }

    public ArrayList<MyBook> getVisibleLocalBooks() {
        loadBooks();
        ArrayList<MyBook> presetBooks = null;
        if (myLocalBooks != null) {
            // Returns a new list without the seqs marked deleted, so callers may change it without
            // touching myLocalBooks.
            List<Integer> deletedSeqs = getDeletedSeqs();
            if (deletedSeqs == null) {
                presetBooks = new ArrayList<>(myLocalBooks);
            } else {
                presetBooks = new ArrayList<>();
                for (MyBook book : myLocalBooks) {
                    if (!deletedSeqs.contains(book.getSeq())) {
                        presetBooks.add(book);
                    }
                }
            }
        }
        return presetBooks;
    }

    public ArrayList<MyBook> getAllBooks() {
        loadBooks();
        // Returns the shared static list itself, so changes a caller makes are seen by every later
        // caller; getHomeLocalBooks behaves the same way.
        return allBooks;
    }

    public ArrayList<MyBook> getHomeLocalBooks() {
        loadBooks();
        return homeLocalBooks;
    }
}
