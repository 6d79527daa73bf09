package app.core.main.option;

import android.content.Context;

import app.core.main.option.api.Option;

import helper.AppGlobals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The options of one clone-settings screen, by the key of the category they are shown in, in
 * screen order.
 */
public class OptionRegistry {
    /**
     * Insertion order is screen order: categories as first added, options within each list as
     * added.
     */
    public final Map<String, List<Option>> optionsByCategory = new LinkedHashMap<>();

    public OptionRegistry() {
    }

    /** Every option, in screen order. */
    public List<Option> getAll() {
        // A new list on every call, so callers may sort or change it without touching the
        // registry.
        List<Option> all = new ArrayList<>();
        for (List<Option> options : optionsByCategory.values()) {
            all.addAll(options);
        }
        return all;
    }

    /** Every option, ordered by title, ignoring case. */
    public List<Option> getAllSorted() {
        List<Option> all = getAll();
        final Context context = AppGlobals.get();
        // Each title is loaded and stripped once, not on every comparison.
        final Map<Option, String> titles = new LinkedHashMap<>();
        for (Option option : all) {
            titles.put(option, Option.toPlainTitle(context.getText(option.titleRes)));
        }
        // The sort is stable, so options with the same title keep their screen order.
        Collections.sort(all, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(titles.get(a), titles.get(b)));
        return all;
    }
}
