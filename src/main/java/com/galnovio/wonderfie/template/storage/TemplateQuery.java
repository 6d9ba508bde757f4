/*
 * Reads the template list cached for one plugin and operation, builds a template object of a
 * single fixed type from each row, and drops rows whose seq was already seen. isAvailable asks the
 * plugin loader whether that plugin is ready, and clearCache deletes it.
 */
package com.galnovio.wonderfie.template.storage;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.object.TemplateObjectFactory;

import java.util.ArrayList;
import java.util.List;

public class TemplateQuery {
    private String op = "";
    private String plugin = "";
    private int type;
    private Object lock = new Object();

    public TemplateQuery(String op, String plugin, int type){
        super();
        this.op = op;
        this.type = type;
        this.plugin = plugin;
    }

    private List<TemplateObject> readTemplates(CacheResult result) {
        List<TemplateObject> contents = new ArrayList<TemplateObject>();
        if (result != null) {
            List<Integer> seqs = new ArrayList<Integer>();
            while (result.moveNext()) {
                TemplateObject postItem = readTemplate(result);
                // The first occurrence wins: rows with seq 5, 7, 5 give a list holding 5 and 7 in
                // that order.
                if (!seqs.contains(postItem.getSeq())) {
                    contents.add(postItem);
                    seqs.add(postItem.getSeq());
                }
            }
        }
        return contents;
    }

    protected TemplateObject readTemplate(CacheResult result){
        // Every row is built as this.type, whatever the row holds.
        TemplateObject template = TemplateObjectFactory.create(this.type);
        template.setRowData(result.toMap());
        template.parseData();
        return template;
    }

    public List<TemplateObject> queryTemplates(String keyword){
        // 1=1 matches every row, so the filter only sorts; keyword is inserted as the column to
        // sort by in descending order.
        String filter = "1=1 order by " + keyword + " desc";
        CacheResult result = CacheResult.forList(filter, op, plugin, false, 0, 0, null);
        return readTemplates(result);
    }

    public void clearCache(){
        PluginLoader.deletePlugin(this.plugin , this.op, true);
    }

    public boolean isAvailable(BaseActivity activity){
        // The lock belongs to this query object, so it only orders calls made on the same
        // instance.
        synchronized(lock){
            return PluginLoader.isPluginReady(activity, this.op, this.plugin) ;
        }
    }

}
