/*
 * Shows each plan as a card with title, description, a struck-through pre-discount price and the
 * selling price, both prefixed by the plan's currency code. Prices come from the plan objects,
 * which getLocalizedPriceAsync fills from the store. The row matching selectedSKU shows its check
 * image, set once when its holder is created. Taps report the position and SKU with isForPlanBuy
 * true.
 */
package com.mitavio.payment.google;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.newlife.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SubscriptionPlansAdapter extends RecyclerView.Adapter<SubscriptionPlansAdapter.CustomViewHolder> {

    static final int TYPE_NORMAL = 0, TYPE_SELECTED = 1;
    private Context context;

    /**
     * Capped at two fraction digits in the constructor and using the default locale, so 4.5 shows
     * as 4.5 and 4.999 as 5.
     */
    DecimalFormat df = new DecimalFormat();
    String selectedSKU="";
    ArrayList<SubscriptionPlan> plans;

    PlanSelectedListener planSelectedListener;

    public SubscriptionPlansAdapter(ArrayList<SubscriptionPlan> plans, Context context, PlanSelectedListener planSelectedListener) {
        this.plans = plans;
        this.context = context;
        this.planSelectedListener = planSelectedListener;
        df.setMaximumFractionDigits(2);
    }

    public String getSelectedSKU() {
        return selectedSKU;
    }

    public void setSelectedSKU(String selectedSKU) {
        this.selectedSKU = selectedSKU;
    }


    @Override
    public int getItemViewType(int position) {

        SubscriptionPlan plan = plans.get(position);
         if(selectedSKU.equals(plan.getSku().trim())){
             return TYPE_SELECTED;
         }
        return TYPE_NORMAL;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_item, parent, false);
        CustomViewHolder holder = new CustomViewHolder(view);

        if (viewType == TYPE_SELECTED) {
               holder.imgSelected.setVisibility(View.VISIBLE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {


        SubscriptionPlan plan = plans.get(position);
        holder.title.setText(plan.getTitle());
        holder.price.setText(""+ plan.getCurrency() + " " + getPrice(plans.get(position)));

        // ORs the strike-through flag into the existing flags so that other paint settings are
        // kept.
        holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.sellingPrice.setText(""+ plan.getCurrency() + " "+ df.format(plan.getSellingPrice()));

        holder.desc.setText(plan.getDescription());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // position was fixed when the row was bound, so the check covers a list that
                // shrank since then.
                if(plans.size()>position){
                    planSelectedListener.onPlanSelected(position, plans.get(position).getSku(), true);

                }else{
                    Toast.makeText(context, "Invalid operation, please retry", Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    // Original price before discount, rounded down and shown with .99
    private String getPrice(SubscriptionPlan plan) {
        // With a discount of 20 the factor is 0.8. A selling price of 7.99 divides to 9.9875, the
        // int cast truncates that to 9, and the result is "9.99". The factor is computed in float
        // before the double division.
        float discountpercent = ((100-plan.getDiscountPercentage()))/(float)100;
        double spPercentage = (plan.getSellingPrice())/discountpercent;
        int numericPart = (int)spPercentage;
        return ""+(numericPart + 0.99);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView desc;
        TextView price;
        TextView sellingPrice;
        ImageView imgSelected;
        CardView cvPlanCard;

        public CustomViewHolder(View view) {
            super(view);
            cvPlanCard = view.findViewById(R.id.cv_plan_card);
            imgSelected = view.findViewById(R.id.img_selected);
            title = view.findViewById(R.id.tv_validity_title);
            price = view.findViewById(R.id.tv_price);
            sellingPrice = view.findViewById(R.id.tv_selling_price);
            desc = view.findViewById(R.id.tv_plan_description);

        }
    }
}
