package app.core.main.option.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spanned;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.base.core.util.Logger;
import app.core.common.settings.AssetProvider;

import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.fragment.MyDetailFragment;

import common.PreferenceBuilder;
import common.PreferenceListFragment;
import common.preference.CustomEditTextPreference;

import helper.AppGlobals;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One clone-settings option: a CloneSettings field (the primary field, named by the subclass)
 * shown as a row built through {@link PreferenceBuilder} (check box for booleans, list for enums
 * and tri-state Booleans, text for strings and numbers, one entry per line for collections).
 * Further fields of the same feature are extra rows; an option with extra rows is shown as a small
 * group headed by its title.
 * <p>
 * The option reaches the settings through the fragment its rows are attached to
 * ({@link PreferenceListFragment#from}), so it always edits the fragment's current mCloneSettings.
 * A change is written there, turns off the enabled options in {@link #conflictingOptions}, updates
 * every row this option built (the starred copy too) and is reported through
 * {@link OptionCallback#onOptionChanged}.
 */
public abstract class Option {
    /** On a modding screen: cloning with it enabled needs the premium licence. */
    protected static final int PREMIUM = 1;
    /** Applied by the clone while it runs, so it can be sent to an installed clone. */
    protected static final int RUNTIME = 1 << 1;
    /** Needs method hooking in the clone (CloneSettings.useAndHook). */
    protected static final int HOOK = 1 << 2;
    /** Every field of the option, not only the primary one, counts for isEnabled(). */
    protected static final int ALL_FIELDS = 1 << 3;

    private static final String TAG = Option.class.getSimpleName();
    /**
     * The version name is cached once per process. A failed lookup is not cached and is tried
     * again on the next call.
     */
    private static String sAppVersionName;

    /**
     * May contain this option itself; onChanged skips it.
     */
    public final List<Option> conflictingOptions = new ArrayList<>();
    public int titleRes;
    /** Extra text shown after the title in lists of options: the current value, if not a flag. */
    public CharSequence details;
    /** The preferences createPreference returned. */
    public final List<Preference> preferences = new ArrayList<>();

    protected final String fieldName;
    protected OptionCallback callback;

    private final int flags;
    /**
     * Keeps addField order, which is row order. Adding the same path twice keeps its first
     * position and the last title.
     */
    private final Map<String, Integer> extraFields = new LinkedHashMap<>();
    /**
     * Grows on every createPreference call, so the rows of every copy are refreshed together.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * @param titleRes  title of the option
     * @param flags     PREMIUM, RUNTIME, HOOK, ALL_FIELDS
     * @param fieldName the CloneSettings field the option shows first
     */
    protected Option(int titleRes, int flags, String fieldName) {
        this.titleRes = titleRes;
        this.flags = flags;
        this.fieldName = fieldName;
    }

    /**
     * Adds an extra row for another field of the feature; a path "a.b" names field b of the
     * object in field a.
     */
    protected final void addField(String path, int titleRes) {
        extraFields.put(path, titleRes);
    }

    /**
     * Builds this option's preference: its row, or its group of rows. It can be called more than
     * once (the starred copy); every preference built is kept up to date.
     */
    public Preference createPreference(OptionCallback callback) {
        // Each call replaces the callback, so only the last copy's callback is told of changes.
        this.callback = callback;
        Context context = getContext();
        List<Preference> rowPreferences = createRows(context);
        Preference preference;
        if (rowPreferences.size() == 1) {
            preference = rowPreferences.get(0);
        } else {
            preference = new OptionGroup(context, rowPreferences);
            preference.setTitle(titleRes);
            // The "group_" prefix keeps the group's key apart from the row keys, which are field
            // paths.
            preference.setKey("group_" + getName());
        }
        preferences.add(preference);
        return preference;
    }

    /** The rows of one copy of the option: the primary field, then the extra fields. */
    protected List<Preference> createRows(Context context) {
        List<Preference> list = new ArrayList<>();
        // an object field (such as the notification lights) has no row itself, only its fields
        if (!isComposite(resolve(fieldName))) {
            list.add(createRow(context, fieldName, context.getText(titleRes)));
        }
        for (Map.Entry<String, Integer> entry : extraFields.entrySet()) {
            list.add(createRow(context, entry.getKey(), context.getText(entry.getValue())));
        }
        return list;
    }

    /** A row bound to the field at the path of the fragment's current settings. */
    protected Preference createRow(Context context, final String path, CharSequence title) {
        final Field[] chain = resolve(path);
        Field field = chain[chain.length - 1];
        Class<?> type = field.getType();

        final Row row = new Row(path);
        final RowBuilder builder = new RowBuilder(context, row);
        // The target is looked up on every access, so the row follows the fragment's settings
        // object even when it is replaced.
        builder.accessor = new PreferenceBuilder.FieldAccessor(null, field) {
            @Override
            public Object getTarget() {
                return getOwner(getCloneSettings(), chain);
            }
        };
        builder.type = type;
        builder.title = title;
        builder.key = path;
        // The default comes from a plain new CloneSettings, not from the package defaults that
        // isEnabled compares against.
        builder.defaultValue = getValue(new CloneSettings(), path);
        builder.singleLine = true;
        // The order of these checks matters: a Boolean becomes a three-way list before any other
        // test, and a path ending in "Color" gets text input even when its field is an int.
        if (type == Boolean.class) {
            // null keeps the device's state
            builder.values = Arrays.asList(null, Boolean.TRUE, Boolean.FALSE);
        } else if (type.isEnum()) {
            builder.values = Arrays.asList(type.getEnumConstants());
        } else if (isColor(path)) {
            builder.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
            builder.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            builder.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (type == String.class) {
            builder.inputType = isPassword(path)
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (type != boolean.class) {
            // collections, maps and objects: one entry per line
            builder.singleLine = false;
            builder.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        Preference preference = builder.build();
        row.builder = builder;
        row.preference = preference;
        // The builder's own listener, which stores the value, must be taken before it is replaced
        // here.
        final Preference.OnPreferenceChangeListener handler = preference.getOnPreferenceChangeListener();
        preference.setOnPreferenceChangeListener((changed, newValue) -> {
            // A row that is not attached to a fragment refuses every change.
            if (getCloneSettings() == null) {
                return false;
            }
            // A list row reports the index of the chosen entry as text, so "0" on a Boolean row
            // means null.
            Object value = builder.values != null ? builder.values.get(Integer.parseInt(String.valueOf(newValue))) : newValue;
            // onRowChange can refuse a value before the builder's listener stores it.
            if (!onRowChange(path, value) || !handler.onPreferenceChange(changed, newValue)) {
                return false;
            }
            // Runs only after the value has been stored.
            onChanged();
            return true;
        });
        rows.add(row);
        return preference;
    }

    /**
     * Called before a row's new value is stored: the listed value for list rows, the Boolean of
     * a check box, the entered text of a text row. Returning false keeps the old value.
     */
    protected boolean onRowChange(String path, Object value) {
        return true;
    }

    /**
     * Called when a text row is clicked. Returning true means the option handled it (for example
     * by opening another screen) and the text dialog is not shown.
     */
    protected boolean onEditorRequested(String path, EditTextPreference preference) {
        return false;
    }

    /** The summary of a row; passwords are not shown. */
    protected CharSequence getSummary(String path, Object value, CharSequence summary) {
        if (summary != null && isPassword(path)) {
            // Always six bullets, whatever the password's length; a null summary stays null.
            return "\u2022\u2022\u2022\u2022\u2022\u2022";
        }
        return summary;
    }

    /** Shows the current settings in every row this option built. */
    public void refresh() {
        if (getCloneSettings() == null) {
            return;
        }
        for (Row row : rows) {
            refreshRow(row);
            if (row.path.equals(fieldName)) {
                // details comes only from the primary field's row. A composite primary field has
                // no row, so details is never set from here.
                details = row.preference instanceof CheckBoxPreference ? null : row.preference.getSummary();
            }
        }
    }

    private void refreshRow(Row row) {
        PreferenceBuilder builder = row.builder;
        Object value = builder.accessor.get();
        Preference preference = row.preference;
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(Boolean.TRUE.equals(value));

        } else if (preference instanceof ListPreference) {
            // indexOf accepts null, which the Boolean list holds. A value missing from the list
            // clears both the selection and the summary.
            int index = builder.values.indexOf(value);
            ((ListPreference) preference).setValue(index >= 0 ? Integer.toString(index) : null);
            preference.setSummary(index >= 0 ? builder.getSummary(builder.getEntry(index)) : null);

        } else if (preference instanceof EditTextPreference) {
            // A null field shows the default value.
            Object shown = value != null ? value : builder.defaultValue;
            ((EditTextPreference) preference).setText(builder.toText(shown));
            preference.setSummary(builder.getSummary(shown));
        }
    }

    /**
     * After a change: turns off the enabled conflicting options, shows the new values and tells
     * the callback.
     */
    protected void onChanged() {
        // Conflicts are turned off only when this option ends up enabled; turning it off leaves
        // the others as they are.
        if (isEnabled()) {
            for (Option option : conflictingOptions) {
                if (option != this && option.isEnabled()) {
                    // The other option is refreshed, but its callback is not called; only this
                    // option is reported.
                    option.turnOff();
                    option.refresh();
                }
            }
        }
        refresh();
        if (callback != null) {
            callback.onOptionChanged(this);
        }
    }

    /** True when the option's field (or, with ALL_FIELDS, any of its fields) is not the default. */
    public boolean isEnabled() {
        CloneSettings settings = getCloneSettings();
        if (settings == null) {
            return false;
        }
        CloneSettings defaults = getDefaults();
        for (String path : getEnablingFields()) {
            // isSameValue treats null and empty text, collections and maps as equal, so an empty
            // string against a null default counts as off.
            if (!isSameValue(getValue(settings, path), getValue(defaults, path))) {
                return true;
            }
        }
        return false;
    }

    /** Sets the fields that make the option enabled back to their defaults. */
    protected void turnOff() {
        CloneSettings defaults = getDefaults();
        for (String path : getEnablingFields()) {
            // Fresh defaults on every call, so collection values placed here are not shared with
            // another settings object.
            setValue(path, getValue(defaults, path));
        }
    }

    private List<String> getEnablingFields() {
        if ((flags & ALL_FIELDS) == 0) {
            // Without ALL_FIELDS, only the primary field counts, and turnOff leaves the extra
            // fields as they are.
            return Collections.singletonList(fieldName);
        }
        List<String> paths = new ArrayList<>();
        paths.add(fieldName);
        paths.addAll(extraFields.keySet());
        return paths;
    }

    public boolean isRuntimeModdable() {
        return (flags & RUNTIME) != 0;
    }

    public boolean isPremium() {
        return (flags & PREMIUM) != 0;
    }

    public boolean requiresHook() {
        return (flags & HOOK) != 0;
    }

    /** An option is new in the app version its {@link MinVersion} names. */
    public boolean isNew() {
        MinVersion minVersion = getClass().getAnnotation(MinVersion.class);
        // False when the version name cannot be read.
        return minVersion != null && minVersion.value().equals(getAppVersionName(getContext()));
    }

    /** Stable identifier: the primary field's name. */
    public String getName() {
        return fieldName;
    }

    /** Permissions the clone needs for this option. */
    public Collection<String> getPermissions() {
        return Collections.emptyList();
    }

    public boolean isStandalone() {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + fieldName + "]";
    }

    /**
     * The title as plain text: styled parts (such as the "new" indicator) are left out, unless
     * the style covers the whole title.
     */
    public static String toPlainTitle(CharSequence title) {
        // Example: "Title NEW", with a span on "NEW" only, gives "Title"; the trim removes the
        // space left before it.
        if (title == null) {
            return "";
        }
        if (!(title instanceof Spanned)) {
            return title.toString();
        }
        Spanned spanned = (Spanned) title;
        int length = spanned.length();
        boolean[] styled = new boolean[length];
        for (Object span : spanned.getSpans(0, length, Object.class)) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            // A span that covers the whole title is ignored, so its text is kept.
            if (start <= 0 && end >= length) {
                continue;
            }
            for (int i = Math.max(start, 0); i < Math.min(end, length); i++) {
                styled[i] = true;
            }
        }
        StringBuilder plain = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            if (!styled[i]) {
                plain.append(spanned.charAt(i));
            }
        }
        return plain.toString().trim();
    }

    // --- access to the fragment and its settings

    /** The clone-settings fragment this option's rows are shown in, or null before that. */
    protected MyDetailFragment getFragment() {
        // The first attached copy wins; rows are searched too, because a group's rows are attached
        // on their own.
        for (Preference preference : preferences) {
            MyDetailFragment fragment = findFragment(preference);
            if (fragment != null) {
                return fragment;
            }
        }
        for (Row row : rows) {
            MyDetailFragment fragment = findFragment(row.preference);
            if (fragment != null) {
                return fragment;
            }
        }
        return null;
    }

    private static MyDetailFragment findFragment(Preference preference) {
        PreferenceManager preferenceManager = preference != null ? preference.getPreferenceManager() : null;
        if (preferenceManager == null) {
            return null;
        }
        PreferenceListFragment fragment = PreferenceListFragment.from(preferenceManager);
        return fragment instanceof MyDetailFragment ? (MyDetailFragment) fragment : null;
    }

    /** The fragment's current settings, or null when the option is not shown. */
    protected CloneSettings getCloneSettings() {
        MyDetailFragment fragment = getFragment();
        return fragment != null ? fragment.mCloneSettings : null;
    }

    /** New settings with the fragment's package defaults: what "off" means for every option. */
    protected CloneSettings getDefaults() {
        // A new instance on every call, so callers may change it freely.
        CloneSettings defaults = new CloneSettings();
        MyDetailFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setDefaults(defaults);
        }
        return defaults;
    }

    /**
     * The activity the rows are built in: the fragment's, else the main activity (the only host
     * of the clone-settings screen) before the rows are attached.
     */
    protected Context getContext() {
        MyDetailFragment fragment = getFragment();
        if (fragment != null && fragment.getActivity() != null) {
            return fragment.getActivity();
        }
        // Used while the rows are built, before they are attached to a fragment.
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            return activity;
        }
        return AppGlobals.get();
    }

    protected Object getValue(CloneSettings settings, String path) {
        Field[] chain = resolve(path);
        // When an object along the path is null, the value read is null.
        Object owner = getOwner(settings, chain);
        if (owner == null) {
            return null;
        }
        try {
            return chain[chain.length - 1].get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a value in the fragment's current settings. */
    protected void setValue(String path, Object value) {
        Field[] chain = resolve(path);
        Object owner = getOwner(getCloneSettings(), chain);
        // With the fragment detached, or an object along the path null, the value is dropped.
        if (owner == null) {
            return;
        }
        try {
            // The value must fit the field. Field.set rejects null for a primitive field with an
            // IllegalArgumentException, which is not caught here.
            chain[chain.length - 1].set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field[] resolve(String path) {
        // Only public fields are found, through getField. Each step looks in the declared type of
        // the field before it, and an unknown name throws IllegalArgumentException. The path is
        // resolved again on every call.
        String[] names = path.split("\\.");
        Field[] chain = new Field[names.length];
        Class<?> owner = CloneSettings.class;
        for (int i = 0; i < names.length; i++) {
            try {
                chain[i] = owner.getField(names[i]);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("No settings field: " + path, e);
            }
            owner = chain[i].getType();
        }
        return chain;
    }

    /** The object holding the last field of the chain. */
    private static Object getOwner(CloneSettings settings, Field[] chain) {
        Object owner = settings;
        try {
            // Stops at the first null object along the path and returns null.
            for (int i = 0; i < chain.length - 1 && owner != null; i++) {
                owner = chain[i].get(owner);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return owner;
    }

    private static boolean isComposite(Field[] chain) {
        Class<?> type = chain[chain.length - 1].getType();
        // Only types nested directly in CloneSettings count; an enum nested there is still shown
        // as a row.
        return !type.isPrimitive() && !type.isEnum() && type.getEnclosingClass() == CloneSettings.class;
    }

    private static boolean isSameValue(Object a, Object b) {
        return Objects.equals(a, b) || (isEmpty(a) && isEmpty(b));
    }

    private static boolean isEmpty(Object value) {
        return value == null
                || (value instanceof CharSequence && ((CharSequence) value).length() == 0)
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    private static boolean isColor(String path) {
        return path.endsWith("Color");
    }

    private static boolean isPassword(String path) {
        return path.endsWith("Password");
    }

    private static String getAppVersionName(Context context) {
        // With no context and no cached value, the result is null.
        if (sAppVersionName == null && context != null) {
            try {
                sAppVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return sAppVersionName;
    }

    // --- pickers and assets

    /**
     * Starts an activity from the fragment; its result arrives in MyDetailFragment's
     * onActivityResult, which hands it to the option.
     */
    protected boolean startActivityForResult(Intent intent, int requestCode) {
        MyDetailFragment fragment = getFragment();
        // A fragment that is not added gives false without a message.
        if (fragment == null || !fragment.isAdded()) {
            return false;
        }
        try {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, e);
            showMessage(R.string.option_no_app_to_pick);
            return false;
        }
    }

    /** Copies the content a picker returned into the fragment's asset of that type. */
    protected boolean copyToAsset(Intent data, AssetProvider.AssetType type) {
        Uri uri = data != null ? data.getData() : null;
        MyDetailFragment fragment = getFragment();
        Context context = fragment != null ? fragment.getContext() : null;
        if (uri == null || context == null) {
            return false;
        }
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                // A null stream is turned into an exception so that it shows the same failure
                // message.
                throw new FileNotFoundException(uri.toString());
            }
            try (OutputStream outputStream = fragment.getAssetProvider().getOutputStream(type)) {
                IOUtils.copy(inputStream, outputStream);
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e);
            showMessage(R.string.option_file_failed);
            return false;
        }
    }

    protected void deleteAsset(AssetProvider.AssetType type) {
        MyDetailFragment fragment = getFragment();
        if (fragment == null) {
            return;
        }
        try {
            fragment.getAssetProvider().deleteAsset(type);
        } catch (Exception e) {
            // read-only providers keep their assets
            Logger.error(TAG, e);
        }
    }

    protected void showMessage(int resId, Object... formatArgs) {
        Context context = getContext();
        if (context != null) {
            // formatArgs fill the placeholders of the resource string.
            Toast.makeText(context, context.getString(resId, formatArgs), Toast.LENGTH_LONG).show();
        }
    }

    /** Parses a color given as #RRGGBB or #AARRGGBB. */
    static Integer parseColor(String text) {
        // "FF0000" and "#FF0000" both give 0xFFFF0000. Text that is not a colour throws
        // IllegalArgumentException to the caller.
        return Color.parseColor(text.startsWith("#") ? text : "#" + text);
    }

    /**
     * One built row. A path has one Row per copy of the option.
     */
    private static final class Row {
        final String path;
        PreferenceBuilder builder;
        Preference preference;

        Row(String path) {
            this.path = path;
        }
    }

    /** Builds the rows of this option: they show the settings once attached to the screen. */
    private final class RowBuilder extends PreferenceBuilder {
        private final Row row;

        RowBuilder(Context context, Row row) {
            super(context);
            this.row = row;
        }

        @Override
        public CheckBoxPreference createCheckBoxPreference() {
            return new CheckBoxPreference(context) {
                @Override
                protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
                    super.onAttachedToHierarchy(preferenceManager);
                    // Before it is attached, a row has no fragment and so no settings to show; its
                    // values first appear here.
                    refresh();
                }
            };
        }

        @Override
        public ListPreference createListPreference() {
            return new ListPreference(context) {
                @Override
                protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
                    super.onAttachedToHierarchy(preferenceManager);
                    refresh();
                }
            };
        }

        @NonNull
        @Override
        public EditTextPreference createEditTextPreference() {
            return new CustomEditTextPreference(context) {
                @Override
                protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
                    super.onAttachedToHierarchy(preferenceManager);
                    refresh();
                }

                @Override
                public void showDialog(Bundle state) {
                    // An option may handle the click itself, and then no text dialog is shown.
                    if (!onEditorRequested(row.path, this)) {
                        super.showDialog(state);
                    }
                }
            };
        }

        @Override
        public CharSequence getSummary(Object value) {
            return Option.this.getSummary(row.path, value, super.getSummary(value));
        }

        @Override
        public String toText(Object value) {
            if (isColor(row.path) && value instanceof Integer) {
                // Always eight hex digits, alpha first: 0xFFFF0000 gives "#FFFF0000", which
                // parseColor reads back.
                return String.format(Locale.ROOT, "#%08X", value);
            }
            return super.toText(value);
        }

        @Override
        public Object fromText(String text) {
            // Blank text is left to the default conversion.
            if (isColor(row.path) && text != null && !text.trim().isEmpty()) {
                return parseColor(text.trim());
            }
            return super.fromText(text);
        }
    }

    /**
     * The rows of an option with several fields, shown in place under the option's title. The
     * rows are added once the group is attached, so that they share the screen's manager.
     */
    private static final class OptionGroup extends PreferenceGroup {
        private final List<Preference> children;

        OptionGroup(Context context, List<Preference> children) {
            super(context, null);
            this.children = children;
            // The group holds no value of its own, so nothing is stored for it.
            setLayoutResource(R.layout.preference_option_category);
            setSelectable(false);
            setPersistent(false);
        }

        @Override
        protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
            super.onAttachedToHierarchy(preferenceManager);
            // Children are added only on the first attach, so attaching again does not add them
            // twice.
            if (getPreferenceCount() == 0) {
                for (Preference child : children) {
                    addPreference(child);
                }
            }
        }
    }
}
