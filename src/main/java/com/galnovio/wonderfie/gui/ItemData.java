/*
 * Holds one list item's id, label and type, all set by the constructor.
 */
package com.galnovio.wonderfie.gui;

/**
 * 列表项数据对象
 */
public class ItemData
{
    int id;
    String label;
    int type;

    public ItemData(int id, String label, int type)
    {
        this.id = id;
        this.label = label;
        this.type = type;
    }

}
