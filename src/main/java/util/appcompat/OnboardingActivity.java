/*
 * Builds the intro screen in code: a ViewPager turns each row of PAGES into a centred
 * title-and-text page, above a row with Skip and Next buttons. Next moves one page forward, and on
 * the last page it ends the intro through complete(), as Skip does. A page-change listener
 * relabels Next as Done on the last page, whether that page was reached by swiping or by the
 * button. Other screens call isCompleted to learn whether complete() has stored its flag.
 */
package util.appcompat;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralralor.appclones.R;

/**
 * The intro shown on first start: a few pages explaining the app. Finishing it (Done or Skip)
 * records that it was seen and returns RESULT_OK; back leaves it without recording.
 */
public class OnboardingActivity extends AppCompatActivity {
    /** Preference set once the intro has been finished or skipped. */
    public static final String PREF_COMPLETED = "onboarding_completed";

    /**
     * Each row is a title string and a text string; the row count sets the page count and which
     * index counts as the last page.
     */
    private static final int[][] PAGES = {
            {R.string.onboarding_title_clone, R.string.onboarding_text_clone},
            {R.string.onboarding_title_settings, R.string.onboarding_text_settings},
            {R.string.onboarding_title_install, R.string.onboarding_text_install},
    };

    /**
     * Read by the Next handler and by updateNextButton to find the current page.
     */
    private ViewPager pager;
    private Button nextButton;

    /**
     * Reads the same default preferences that complete() writes, so it stays false until Done or
     * Skip has been pressed.
     */
    public static boolean isCompleted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_COMPLETED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dp(16) scales with screen density: at density 2.0 this is 32 px, and the button row uses
        // half of it above and below.
        int padding = dp(16);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        // Views without an id are left out of saved instance state, so the id lets the pager keep
        // its page when the activity is recreated.
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagesAdapter());
        // Height 0 with weight 1 gives the pager all the height the button row leaves free.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(padding, padding / 2, padding, padding / 2);

        Button skipButton = new Button(this);
        skipButton.setText(R.string.onboarding_skip);
        skipButton.setOnClickListener(v -> complete());
        buttons.addView(skipButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View space = new View(this);
        // The weighted spacer takes the free width, which pushes Next to the far end from Skip.
        buttons.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));

        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> {
            // With 3 pages, on index 1 next is 2 and the pager moves; on index 2 next is 3, which
            // is not below 3, so the intro completes.
            int next = pager.getCurrentItem() + 1;
            if (next < PAGES.length) {
                pager.setCurrentItem(next);
            } else {
                complete();
            }
        });
        buttons.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The listener fires when the page changes, whether by swipe or by setCurrentItem.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton();
            }
        });
        // The listener does not fire for the starting page, so this call sets the first label.
        updateNextButton();

        setContentView(root);
    }

    private void updateNextButton() {
        // True only on the final index, e.g. 2 when there are 3 pages.
        boolean last = pager.getCurrentItem() == PAGES.length - 1;
        nextButton.setText(last ? R.string.onboarding_done : R.string.onboarding_next);
    }

    /**
     * Records that the intro was seen and closes it with RESULT_OK.
     */
    private void complete() {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // isCompleted in this process already sees true.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_COMPLETED, true).apply();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Rounds to the nearest pixel, so 16 dp at density 1.5 gives 24 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Each page view doubles as its own key object: instantiateItem returns the view it added,
     * isViewFromObject compares by identity, and destroyItem removes that same view.
     */
    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Pages get a 32 dp margin on every side, twice the button row's.
            int padding = dp(32);
            LinearLayout page = new LinearLayout(OnboardingActivity.this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            page.setPadding(padding, padding, padding, padding);

            TextView title = new TextView(OnboardingActivity.this);
            title.setText(PAGES[position][0]);
            // Sizes are in sp, so the title (24) and text (16) follow the user's font scale.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            title.setGravity(Gravity.CENTER);
            page.addView(title);

            TextView text = new TextView(OnboardingActivity.this);
            text.setText(PAGES[position][1]);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setGravity(Gravity.CENTER);
            // The top padding puts a 16 dp gap between title and text.
            text.setPadding(0, dp(16), 0, 0);
            page.addView(text);

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
