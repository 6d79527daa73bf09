/*
 * Robolectric tests that open an app's clone-settings screen in MainActivity and follow two of its
 * options into child activities started for result: the HTML editor for the welcome message and
 * the map place picker for the spoofed location. Each test checks what ends up in the fragment's
 * CloneSettings and what the settings rows show afterwards. The helpers search view trees for list
 * rows by text and click them. They also take the intent MainActivity started, build the child
 * activity from that same intent, then finish the child and hand its result back through the
 * shadow activity. A test must pass that same intent to deliver, so the result is routed back to
 * the request that started the child.
 */
package com.ralralor.appclones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.ralralor.appclones.activity.HtmlEditorActivity;
import com.ralralor.appclones.activity.MainActivity;
import com.ralralor.appclones.activity.PlacePickerActivity;
import com.ralralor.appclones.fragment.MyDetailFragment;

import io.github.mthli.knife.KnifeText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Issue 12: the welcome-message HTML editor and the place picker, reached through their options. */
@RunWith(RobolectricTestRunner.class)
public class HtmlEditorAndPlacePickerTest extends AppTestCase {

    /**
     * Runs every task queued on the main looper, so posted clicks, dialogs and fragment changes
     * have taken effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Nested settings screens and the link prompt open as dialogs, so rows are searched from the
     * root view of the newest dialog.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Finds (and clicks) the enabled row of a list under root that shows the text. */
    private static boolean row(View root, String text, boolean click) {
        // Searches adapter rows first, because a ListView's rows may not be attached as children;
        // each row is inflated fresh through getView with no recycled view, and contentEquals lets
        // styled (Spanned) text match the plain string.
        ListAdapter adapter = root instanceof ListView ? ((ListView) root).getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ListView) root);
            // Disabled rows such as headers are skipped even when their text matches.
            if (adapter.isEnabled(i) && find(row, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null) {
                if (click) {
                    ((ListView) root).performItemClick(row, i, adapter.getItemId(i));
                    // Idles after the click so the activity start or dialog it triggers is queued
                    // before the caller looks for it.
                    idle();
                }
                return true;
            }
        }
        // Only descends into visible groups, so rows in hidden tabs or panes are never matched or
        // clicked.
        for (int i = 0; root instanceof ViewGroup && root.getVisibility() == View.VISIBLE && i < ((ViewGroup) root).getChildCount(); i++) {
            if (row(((ViewGroup) root).getChildAt(i), text, click)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first, pre-order search that can return the start view itself; the cast is unchecked,
     * so a wrong target type fails only where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** MainActivity, Apps tab, the Notes row: its clone-settings screen. */
    private static MainActivity openSettings() throws Exception {
        // The app is installed before MainActivity is built so that its loaded app list contains
        // the Notes row.
        Start.installApp("org.example.notes", "Notes", "2.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app list loads asynchronously, so the click is retried up to 100 times, 50 ms apart
        // (about five seconds); if the row never appears, main is still returned and the caller's
        // later assertions fail.
        for (int i = 0; i < 100 && !row(main.getWindow().getDecorView(), "Notes", true); i++) {
            idle();
            Thread.sleep(50);
        }
        return main;
    }

    private static CloneSettings settings(MainActivity main) {
        // Reads the settings object straight from the detail fragment, so tests check the stored
        // values and not just what the UI shows.
        return ((MyDetailFragment) main.getOriginalAppsTab().detail).mCloneSettings;
    }

    /** Opens a nested screen of the settings and clicks a row in it. */
    private static void openOption(MainActivity main, String screen, String row) {
        // The row texts serve as assertion messages, so a failure names the screen or row that was
        // not found.
        assertTrue(screen, row(main.getWindow().getDecorView(), screen, true));
        assertTrue(row, row(dialog(), row, true));
    }

    /**
     * Fires a toolbar menu item by id as if it were tapped, then idles so its effects are applied.
     */
    private static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The toolbar's close button. */
    private static void close(MainActivity main, Activity activity, Intent started) {
        ArrayList<View> buttons = new ArrayList<>();
        // The close button is found by its "Close" content description and the first match is
        // clicked; get(0) throws if the toolbar has none.
        activity.findViewById(R.id.toolbar).findViewsWithText(buttons, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        deliver(main, started, activity);
    }

    /** The finished activity's result back into MainActivity. */
    private static void deliver(MainActivity main, Intent started, Activity activity) {
        // Only a child that has really finished gets its result code and intent fed back into
        // MainActivity's result handling.
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
    }

    private static Intent started(MainActivity main, Class<?> type) {
        // Pops the next activity MainActivity started for result and checks its class; the
        // returned intent is reused to build the child, so the child receives the same extras.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void welcomeMessageWrittenInHtmlEditor() throws Exception {
        MainActivity main = openSettings();
        CloneSettings settings = settings(main);
        openOption(main, "Display options", "Welcome message");
        Intent intent = started(main, HtmlEditorActivity.class);
        assertEquals("Welcome message", intent.getStringExtra("title"));
        HtmlEditorActivity editor = Robolectric.buildActivity(HtmlEditorActivity.class, intent).setup().get();
        KnifeText text = editor.findViewById(R.id.editor);
        text.setText("Hello dear world");
        // In "Hello dear world", the range 0–5 is "Hello", 6–10 is "dear" and 11–16 is "world".
        text.setSelection(0, 5);
        editor.findViewById(R.id.bold).performClick();
        text.setSelection(6, 10);
        editor.findViewById(R.id.italic).performClick();
        editor.findViewById(R.id.underline).performClick();
        text.setSelection(11, 16);
        editor.findViewById(R.id.link).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(" example.org ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        close(main, editor, intent);

        String html = settings.welcomeMessageHtml;
        // Expected result: bold on the first word, italic and underline on the second, and a link
        // on the third.
        assertTrue(html, html.contains("<b>Hello</b> <i><u>dear</u></i> <a href=\"http://example.org\">world</a>"));
        // The reopened Display options dialog shows the message as plain text, with the markup
        // stripped.
        assertTrue(row(main.getWindow().getDecorView(), "Display options", true));
        assertTrue(row(dialog(), "Hello dear world", false));

        // the row opens the editor again with the stored message, which loads it
        assertTrue(row(dialog(), "Welcome message", true));
        // The second launch must carry the stored HTML unchanged in the html extra.
        intent = started(main, HtmlEditorActivity.class);
        assertEquals(html, intent.getStringExtra("html"));
        editor = Robolectric.buildActivity(HtmlEditorActivity.class, intent).setup().get();
        text = editor.findViewById(R.id.editor);
        assertEquals("Hello dear world", text.getText().toString());
        assertTrue(text.toHtml().contains("<b>Hello</b>"));
        // an emptied message removes it
        text.setText("");
        // Closing with empty text must clear the stored message to null, not store an empty
        // string.
        close(main, editor, intent);
        assertNull(settings.welcomeMessageHtml);
    }

    @Test
    public void editorTogglesParagraphFormatsClearsUndoesAndRedoes() {
        // Two paragraphs load as two lines joined by a newline, with the bold span kept.
        Intent intent = new Intent().putExtra("title", "T").putExtra("html", "<p><b>one</b></p><p>two</p>");
        HtmlEditorActivity editor = Robolectric.buildActivity(HtmlEditorActivity.class, intent).setup().get();
        KnifeText text = editor.findViewById(R.id.editor);
        assertEquals("one\ntwo", text.getText().toString());
        // In "one\ntwo", the range 1–5 crosses the line break, so the bullet applies to both
        // paragraphs; the split below counts one list item per opening tag, giving 2.
        text.setSelection(1, 5);
        editor.findViewById(R.id.bullet).performClick();
        String bullets = text.toHtml();
        assertEquals(bullets, 2, bullets.split("<li").length - 1);
        // A second bullet click on the same selection removes the list again.
        editor.findViewById(R.id.bullet).performClick();
        assertFalse(text.toHtml().contains("<li"));
        editor.findViewById(R.id.quote).performClick();
        String quoted = text.toHtml();
        assertTrue(quoted, quoted.contains("<blockquote") && quoted.contains("<b>one</b>"));
        // With the caret at the start and nothing selected, the checks below expect clear to strip
        // bold and quote formatting from the whole text.
        text.setSelection(0, 0);
        editor.findViewById(R.id.clear).performClick();
        idle();
        String cleared = text.toHtml();
        assertFalse(cleared, cleared.contains("<b>") || cleared.contains("<blockquote"));
        // Each toolbar action is one undo step: one undo restores the quote, two more undo the
        // quote and the bullet removal, and three redos reach the cleared state again.
        menu(editor, R.id.undo);
        assertEquals(quoted, text.toHtml());
        menu(editor, R.id.undo);
        menu(editor, R.id.undo);
        assertEquals(bullets, text.toHtml());
        menu(editor, R.id.redo);
        menu(editor, R.id.redo);
        menu(editor, R.id.redo);
        assertEquals(cleared, text.toHtml());
    }

    @Test
    public void spoofLocationPickedOnMapAtLastKnownLocation() throws Exception {
        MainActivity main = openSettings();
        CloneSettings settings = settings(main);
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The GPS provider is enabled and given a last-known fix before the picker opens, so a
        // granted permission has a location to move to.
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setLastKnownLocation(GPS_PROVIDER, location);

        openOption(main, "Privacy options", "Pick a place");
        Intent intent = started(main, PlacePickerActivity.class);
        // No lat_lng extra is sent because no point is stored yet.
        assertFalse(intent.hasExtra("lat_lng"));
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, intent).setup().get();
        idle();
        // the location is used once the user grants the permission
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Until permission is granted, the camera stays at 0,0.
        assertEquals(new LatLng(0, 0), picker.mMap.getCameraPosition().target);
        // The permission is granted in the shadow application before the callback runs, so both
        // the callback and any later permission check see it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        // OK returns the camera centre, which here must equal the last-known fix exactly (delta
        // 0).
        menu(picker, R.id.action_ok);
        deliver(main, intent, picker);
        assertEquals(48.8566, settings.spoofLocationLatitude, 0);
        assertEquals(2.3522, settings.spoofLocationLongitude, 0);
        assertTrue(row(main.getWindow().getDecorView(), "Privacy options", true));
        // The Privacy options row shows the stored point with six decimals, for example 48.856600.
        assertTrue(row(dialog(), "48.856600, 2.352200", false));
    }

    @Test
    public void pickerStartsAtStoredPointCancelKeepsItAndDraggedCentreIsReturned() throws Exception {
        MainActivity main = openSettings();
        CloneSettings settings = settings(main);
        // A point that is already stored should become the picker's starting position instead of
        // the device location.
        settings.spoofLocationLatitude = 10.0;
        settings.spoofLocationLongitude = 20.0;
        openOption(main, "Privacy options", "Pick a place");
        Intent intent = started(main, PlacePickerActivity.class);
        // OK before the map is ready does nothing
        PlacePickerActivity early = Robolectric.buildActivity(PlacePickerActivity.class, intent).create().get();
        assertNull(early.mMap);
        menu(early, R.id.action_ok);
        assertFalse(early.isFinishing());
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, intent).setup().get();
        idle();
        // With a stored point, no location permission is requested and the camera starts on that
        // point.
        assertNull(shadowOf(picker).getLastRequestedPermission());
        assertEquals(new LatLng(10, 20), picker.mMap.getCameraPosition().target);
        // closed without OK: the point stays and the row opens the map again
        close(main, picker, intent);
        assertEquals(10.0, settings.spoofLocationLatitude, 0);
        // The Privacy options dialog is still open after the cancel, so its row is clicked
        // directly.
        assertTrue(row(dialog(), "Pick a place", true));
        intent = started(main, PlacePickerActivity.class);
        picker = Robolectric.buildActivity(PlacePickerActivity.class, intent).setup().get();
        idle();
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Dragging from (100,100) to (50,150) moves the content left and down, which pans the
        // camera east and north; that is why both coordinates are expected to grow past 10 and 20.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 150, 0));
        LatLng centre = picker.mMap.getCameraPosition().target;
        assertTrue(centre.toString(), centre.latitude > 10 && centre.longitude > 20);
        menu(picker, R.id.action_ok);
        deliver(main, intent, picker);
        // The stored values must be exactly the camera centre read just before OK.
        assertEquals(centre.latitude, settings.spoofLocationLatitude, 0);
        assertEquals(centre.longitude, settings.spoofLocationLongitude, 0);
    }
}
