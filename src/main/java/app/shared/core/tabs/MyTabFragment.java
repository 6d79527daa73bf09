/*
 * Builds the premium screen in code rather than from a layout: a scrollable, centred column with a
 * title, a status line and a purchase button. Each time the fragment resumes, the status line and
 * the button's visibility are refreshed from Licensing, so the screen shows the current purchase
 * state after the user returns to it.
 */
package app.shared.core.tabs;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralralor.appclones.R;
import com.ralralor.appclones.activity.MainActivity;

import app.shared.core.billing.Licensing;
import app.shared.core.billing.products.PremiumFeature;

/**
 * The "My" tab: the premium status, with a purchase button while premium is not owned.
 */
public class MyTabFragment extends Fragment {
    /**
     * Both views are created in onCreateView and stay null until it has run; updateStatus relies
     * on this.
     */
    private TextView statusText;
    private Button purchaseButton;

    public MyTabFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The 24 dp margin is converted to pixels, so at a density of 2.0 it is 48 px. The status
        // line's top margin is half of that (24 px), and the button's top margin is the full 48
        // px.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.app_cloner_premium);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusText = new TextView(context);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = padding / 2;
        layout.addView(statusText, statusParams);

        purchaseButton = new Button(context);
        purchaseButton.setText(R.string.purchase);
        // A tap does nothing when the fragment is detached or hosted by another activity, because
        // getActivity() is then null or not a MainActivity.
        purchaseButton.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).startPurchase();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        layout.addView(purchaseButton, buttonParams);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    /**
     * Shows whether premium is owned; the purchase button only while it is not.
     */
    private void updateStatus() {
        Context context = getContext();
        // This returns early when the view has not been built yet or the fragment is detached.
        // Both views are assigned together in onCreateView, so checking statusText covers
        // purchaseButton too.
        if (context == null || statusText == null) {
            return;
        }
        boolean premium = Licensing.getInstance(context).isPurchased(PremiumFeature.class, false);
        statusText.setText(premium ? R.string.my_tab_premium_active : R.string.please_purchase_app_cloner_premium);
        purchaseButton.setVisibility(premium ? View.GONE : View.VISIBLE);
    }
}
