/*
 * Builds and shows a full-screen dialog offering a free, an advert and a subscribe option. Its
 * text depends on ModulesOpt, and mode decides which button is highlighted and which one, when
 * clicked, counts as ignored. Mode 10 marks the advert button, 20 the subscribe button, and 100 or
 * 101 the free button. Mode 0 highlights nothing, and every button then selects its option.
 * Cancelling the dialog, or clicking the marked button, reports onIgnored to the
 * TransitionListener. Link taps in the description go to the DismissCallback instead.
 */
package com.norreren.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class OptInDialog {

    static Object lastInstance;

    public interface DismissCallback {
        void onLinkClicked();
    }

    /**
     * Must be called with a live Activity, since it inflates views and shows a Dialog against it.
     * If the dialog has no window, it is dismissed and nothing is reported to either callback.
     */
    static void showOptInDialog(final Activity activity, final TransitionListener listener,
                                final DismissCallback dismissCallback,
                                final ModulesOpt options, final int mode) {

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = activity.getLayoutInflater().inflate(R.layout.soax_optin, null);

		((TextView) view.findViewById(R.id.soax_app_name)).setText(AppResources.getAppName(activity));
		((ImageView) view.findViewById(R.id.soax_app_icon)).setImageDrawable(AppResources.getAppIcon(activity));
		
		Resources resources = activity.getResources();
		String descriptionTemplate = resources.getString(R.string.soax_free_description);
		boolean partlyFree = options.showPartlyFreeBtn;
		FullSdk$Marker.mark("");
		// Fills the description template with the free or partly-free wording and the EULA link
		// string, then renders it as HTML so the link markup becomes tappable.
		String detailText = String.format(descriptionTemplate,
												resources.getString(partlyFree ? R.string.soax_partly_free_text : R.string.soax_free_text), 
												resources.getString(R.string.soax_sdk_eula_link));
		TextView descriptionTextView = view.findViewById(R.id.soax_free_description);
		descriptionTextView.setText(Html.fromHtml(detailText));
		// Both tap and long tap on a link report through dismissCallback; the dialog itself is not
		// dismissed here.
		descriptionTextView.setMovementMethod(LinkTouchHandler.create()
                .withTapListener(new LinkTouchHandler.OnLinkTapListener() {
                    @Override
                    public boolean onLinkTap() {
                        dismissCallback.onLinkClicked();
                        return false;
                    }
                })
                .withLongTapListener(new LinkTouchHandler.OnLinkLongTapListener() {
            @Override
            public boolean onLinkLongTap() {
                dismissCallback.onLinkClicked();
                return false;
            }
        }));

		LinearLayout freeBtn = view.findViewById(R.id.soax_free_btn);
		LinearLayout advBtn = view.findViewById(R.id.soax_adv_btn);
		LinearLayout subBtn = view.findViewById(R.id.soax_sub_btn);

		// In partly-free mode both the free and advert buttons switch to alternate titles and
		// descriptions.
		if (options.showPartlyFreeBtn) {
			((TextView) freeBtn.findViewById(R.id.soax_free_btn_title)).setText(R.string.soax_partly_free_btn_title);
			((TextView) freeBtn.findViewById(R.id.soax_free_btn_desc)).setText(R.string.soax_partly_free_btn_desc);
			lastInstance = null;
			((TextView) advBtn.findViewById(R.id.soax_adv_btn_title)).setText(R.string.soax_adv_btn_title_full);
			((TextView) advBtn.findViewById(R.id.soax_adv_btn_desc)).setText(R.string.soax_adv_btn_desc_full);
		}

		if (!options.showAdvertBtn) {
			advBtn.setVisibility(View.GONE);
		}

		if (!options.showSubscribeBtn) {
			subBtn.setVisibility(View.GONE);
		}

		// Runs when either optional button is hidden. The view is freshly inflated on each call,
		// so the margins grow only once per dialog rather than accumulating.
		if (!options.showSubscribeBtn || !options.showAdvertBtn) { // if 1 of the 2 buttons is hidden
			LinearLayout buttonContainer = view.findViewById(R.id.soax_btn_container);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();

			int orientation = activity.getResources().getConfiguration().orientation;
			// extra margins in pixels: 60 in portrait, 82 otherwise
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				lp.setMargins(lp.leftMargin, lp.topMargin + 60, lp.rightMargin, lp.bottomMargin + 60);
			} else {
				lp.setMargins(lp.leftMargin, lp.topMargin + 82, lp.rightMargin, lp.bottomMargin + 82);
			}
			buttonContainer.setLayoutParams(lp);
		}

		LinearLayout activeBtn = null;

		// Any mode other than 10, 20, 100 or 101 leaves activeBtn null, so no button is
		// highlighted.
		switch (mode) {
			case 20:
				activeBtn = subBtn;
				break;

			case 10:
				activeBtn = advBtn;
				break;

			case 100:
			case 101:
				activeBtn = freeBtn;
				break;
		}
		
		if (activeBtn != null) {
			// The title and description TextViews are found by decoded tags, so each button layout
			// must carry both tags or the cast call will fail.
			setBackgroundKeepPadding(activeBtn, R.drawable.soax_bg_button_active );
			((TextView) activeBtn.findViewWithTag(FullSdk$StringDecoder.decode("", 1494033183))).setTextColor(activity.getResources().getColor(R.color.soax_active_btn_title));
			((TextView) activeBtn.findViewWithTag(FullSdk$StringDecoder.decode("", 1262150246))).setTextColor(activity.getResources().getColor(R.color.soax_active_btn_desc));
		}

		// Receives the same mode, and treats 100 and above as the marked free button.
		freeBtn.setOnClickListener(new FreeButtonClickListener(dialog, mode, listener, options, activity));

		advBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Only mode 10 turns this click into onIgnored. Any other mode, including 0,
				// selects advert and shows a toast chosen by showPartlyFreeBtn.
				if (mode != 0) {
					FullSdk$Marker.mark("");
					if (mode == 10) {
						listener.onIgnored();
						return;
					}
				}
				listener.onSelectAdvert();
				AppResources.makeToast(activity, options.showPartlyFreeBtn ? R.string.soax_select_toast_adv_full : R.string.soax_select_toast_adv)
						.show();
			}
		});
		
		subBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only mode 20 turns this click into onIgnored; every other mode selects
				// subscribe.
				if (mode != 0 && mode == 20) {
                    listener.onIgnored();
					return;
				}
				listener.onSelectSubscribe();
				AppResources.makeToast(activity, R.string.soax_select_toast_sub).show();
			}
		});
		
		dialog.setContentView(view);

		// Whether this can fire depends on options.cancelableDialog, set just below.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                listener.onIgnored();
            }
        });
		dialog.setCancelable(options.cancelableDialog);
		
		Window dialogWindow = dialog.getWindow();
		if (dialogWindow == null) {
			dialog.dismiss();
			return;
		}

		dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.show();
	}

	/**
	 * setBackgroundResource can replace the view's padding with the drawable's own, so the four
	 * padding values are saved first and restored afterwards.
	 */
	private static void setBackgroundKeepPadding(View view, int resId) {
		int paddingLeft = view.getPaddingLeft();
		int paddingTop = view.getPaddingTop();
		int paddingRight = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();
		view.setBackgroundResource(resId);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
}
