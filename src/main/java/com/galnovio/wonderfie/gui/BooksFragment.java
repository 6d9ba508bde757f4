/*
 * Home tab that shows a grid of locally stored preset books above three shortcut rows, which open
 * the bookshelf list, the photo screen and the magazine template screen and record a tracking
 * event for each. onCreateView inflates the layout only once and keeps it in rootView, so later
 * calls return the same view without rebuilding the grid. Click listeners are bound again on every
 * call. Tapping a grid cell packs the book's seq into a PageState bundle and opens BookActivity.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galnovio.common.util.ScreenUtil;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.shelf.BookGridAdapter;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiehome.R;

import java.util.List;

public class BooksFragment extends BaseFragment
{
    /**
     * Null until the first onCreateView; after that it holds the one inflated tree, which is
     * reused.
     */
    private View rootView;
    private GridView gridView;
    
    private void bindClickListeners()
    {
        rootView.findViewById(R.id.ll_my_books).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launch(BookListMainActivity.class);
                trackEventById(R.string.ga_bookbasic_bookshelf);
            }
        });
        rootView.findViewById(R.id.ll_my_photos).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launch(PhotoActivity.class);
                trackEventById(R.string.ga_photo);
            }
        });
        rootView.findViewById(R.id.ll_make).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launch(MagazineTemplateActivity.class);
                trackEventById(R.string.ga_make);
            }
        });
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                // The cast assumes the grid adapter hands back MyBook items; any other item type
                // throws ClassCastException here.
                MyBook myBook = (MyBook) parent.getItemAtPosition(position);
                
                Bundle bundle = new Bundle();
                // Only the book's seq travels to BookActivity, under the "album_seq" key.
                bundle.putInt("album_seq", myBook.getSeq());
                
                PageState pageState = new PageState();
                pageState.setSavedState(bundle);
                
                launchClassWithParams(pageState, BookActivity.class);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Setup runs only on first creation, so the status-bar padding below is added once rather
        // than again on each call.
        if (null == rootView)
        {
            rootView = inflater.inflate(R.layout.home_tab_books, container, false);
            // Adds the status bar height to the existing top padding so the content starts below
            // the status bar.
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop() + ScreenUtil.getStatusBarHeight(getResources()),
                    rootView.getPaddingRight(), rootView.getPaddingBottom());
            
            gridView = (GridView) rootView.findViewById(R.id.gv_books);
            PresetBookStore store = new PresetBookStore();
            List<MyBook> list = store.getHomeLocalBooks();
            
            int pageGap;
            int count = list.size();
            int columns = 1;
            // Example: one book (or none) gives a single column with 24dp side padding; three
            // books give two columns with 12dp.
            if (count > 1)
            {
                columns = 2;
                pageGap = AppUtils.dpToPixels(inflater.getContext(), 12.0F);
            }
            else
            {
                pageGap = AppUtils.dpToPixels(inflater.getContext(), 24.0F);
            }
            
            gridView.setNumColumns(columns);
            gridView.setPadding(pageGap, gridView.getPaddingTop(), pageGap, gridView.getPaddingBottom());
            
            // Column count and gap go to the adapter along with the list, so it can size its cells
            // to match the grid padding set above.
            BookGridAdapter adapter = new BookGridAdapter(getContext(), list, columns, pageGap);
            gridView.setAdapter(adapter);
        }
        
        // Runs on every call, even when the view is reused; setOnClickListener replaces any
        // earlier listener, so handlers do not pile up.
        bindClickListeners();
        
        return rootView;
    }
    
}
