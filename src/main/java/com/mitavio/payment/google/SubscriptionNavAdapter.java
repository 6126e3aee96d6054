/*
 * Lists plan titles in a RecyclerView and reports taps to a PlanSelectedListener with isForPlanBuy
 * false. The row whose trimmed SKU equals selectedSKU gets its own view type. Its rounded
 * background is applied once, when its holder is created. A new selection therefore shows only
 * after the adapter is refreshed and the view types are recomputed.
 */
package com.mitavio.payment.google;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.newlife.R;

import java.util.ArrayList;

public class SubscriptionNavAdapter extends RecyclerView.Adapter<SubscriptionNavAdapter.CustomViewHolder> {

    static final int TYPE_NORMAL = 0, TYPE_SELECTED = 1;
    private Context context;
    /**
     * This starting value selects no row unless some plan's SKU is exactly that string.
     */
    String selectedSKU="0";
    ArrayList<SubscriptionPlan> plans;

    PlanSelectedListener planSelectedListener;

    public SubscriptionNavAdapter(ArrayList<SubscriptionPlan> plans, Context context, PlanSelectedListener planSelectedListener) {
        this.plans = plans;
        this.context = context;
        this.planSelectedListener = planSelectedListener;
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
         // Only the plan SKU is trimmed, so selectedSKU must already be free of surrounding spaces
         // to match.
         if(selectedSKU.equals(plan.getSku().trim())){
             return TYPE_SELECTED;
         }
        return TYPE_NORMAL;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_plan_nav_item, parent, false);
        CustomViewHolder holder = new CustomViewHolder(view);

        if (viewType == TYPE_SELECTED) {
            holder.title.setBackground(context.getResources().getDrawable(R.drawable.bg_rec_round_corner));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {


        holder.title.setText(plans.get(position).getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // position is captured at bind time, so the size check guards against the list
                // having shrunk since then. An out-of-range tap only shows a toast.
                if(plans.size()>position){
                    planSelectedListener.onPlanSelected(position, plans.get(position).getSku(), false);

                }else{
                    Toast.makeText(context, "Invalid operation, please retry", Toast.LENGTH_SHORT).show();
                }

            }
        });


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

        public CustomViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_subs_nav_title_);


        }
    }
}
