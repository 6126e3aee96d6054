/*
 * Parses three plans from JSON with Gson, through the same wrapper class the app uses. It renders
 * them in a RecyclerView and checks each card's original and selling price texts. The screen
 * qualifier gives a window large enough that all three cards are laid out, so
 * findViewHolderForAdapterPosition finds a holder for each position.
 */
package com.mitavio.payment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mitavio.newlife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class SubscriptionPlansAdapterTest {

    // A card shows the pre-discount price, floored and ending in .99, struck
    // through, and the selling price with at most two decimals.
    @Test
    public void cardShowsStruckThroughOriginalPriceAndSellingPrice() {
        ArrayList<SubscriptionPlan> plans = new Gson().fromJson("{\"plans\": ["
                + "{\"sku\": \"a\", \"currency\": \"USD\", \"sellingPrice\": 11.99, \"discountPercentage\": 40},"
                + "{\"sku\": \"b\", \"currency\": \"EUR\", \"sellingPrice\": 4, \"discountPercentage\": 0},"
                + "{\"sku\": \"c\", \"currency\": \"INR\", \"sellingPrice\": 7.456, \"discountPercentage\": 50}]}",
                SubscriptionListWrapper.class).getPlans();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The click callback does nothing, because only what the cards display is checked.
        list.setAdapter(new SubscriptionPlansAdapter(plans,
                activity, (position, sku, purchase) -> { }));
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView measure, lay out and bind its items after
        // setContentView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The original price is the selling price divided by one minus the discount. For 11.99 at
        // 40%, 11.99 / 0.6 = 19.98, floored to 19 and shown as 19.99. At 0%, 4 stays 4, shown as
        // 4.99, while the selling price prints as plain 4. For 7.456 at 50%, 14.912 floors to 14,
        // shown as 14.99, and the selling price rounds to 7.46.
        String[][] expected = {{"USD 19.99", "USD 11.99"}, {"EUR 4.99", "EUR 4"}, {"INR 14.99", "INR 7.46"}};
        for (int i = 0; i < expected.length; i++) {
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            TextView price = card.findViewById(R.id.tv_price);
            assertEquals(expected[i][0], price.getText().toString());
            // The original price's paint must carry the strike-through flag.
            assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
            assertEquals(expected[i][1], ((TextView) card.findViewById(R.id.tv_selling_price)).getText().toString());
        }
    }
}
