/*
 * Lists the filters offered as presets and defines every filter type as an enum.
 */
package com.galnovio.graphlibray.effect;

import java.util.ArrayList;
import java.util.List;

public class FilterPresets {

    /**
     * Builds a new list on each call, so callers may change it; the ten entries keep this order.
     */
    public static List<FilterType> getPresets() {
        List<FilterType> presets = new ArrayList<FilterType>();
        presets.add(FilterType.Original);
        presets.add(FilterType.Inkwell);
        presets.add(FilterType.F1977);
        presets.add(FilterType.Hudson);
        presets.add(FilterType.Walden);
        presets.add(FilterType.Earlybird);
        presets.add(FilterType.Amaro);
        presets.add(FilterType.LOMO);
        presets.add(FilterType.LordKelvin);
        presets.add(FilterType.Lightleaks);
        return presets;
    }


    /**
     * Callers send ordinal() to native code as the filter type, so reordering or inserting
     * constants changes which filter runs: Original is 0 and Inkwell is 18.
     */
    public enum FilterType {
        Original,
        Skin,
        Whiten,
        Sepia,
        BlackWhite,
        Sofina,
        Natural,
        Vintage,
        Film,
        Sketch,
        Highlight,
        LOMO,
        GradientLomo,
        F1977,
        Hudson,
        Walden,
        Earlybird,
        Amaro,
        Inkwell,
        LordKelvin,
        Lightleaks;
    }
}
