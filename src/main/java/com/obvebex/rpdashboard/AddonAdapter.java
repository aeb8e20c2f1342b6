/*
 * Turns a list of Allotment add-ons into cards, one per entry. getView builds each card from
 * scratch: it fills in the name, a renew or expiry countdown, and a category-specific icon and
 * usage line. It also attaches a click listener that shows or hides the card's detail area.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class AddonAdapter extends ArrayAdapter<Allotment> {

	private final Context context;
	private final ArrayList<Allotment> mDataset;

	public AddonAdapter(Context context, ArrayList<Allotment> data) {
		// The resource ID is -1 because getView inflates its own card layout and never uses the
		// superclass's default item view.
		super(context, -1, data);
		this.context = context;
		mDataset = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// A new card is inflated on every call; convertView is not reused.
		ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.card_addon, parent, false);

		final View mDetails = itemView.findViewById(R.id.cardAddonDetails);
		final TextView mName = (TextView) itemView.findViewById(R.id.cardAddonName);
		ImageView mIcon = (ImageView) itemView.findViewById(R.id.cardAddonImage);
		TextView mUsage = (TextView) itemView.findViewById(R.id.cardAddonUsage);
		TextView mExpires = (TextView) itemView.findViewById(R.id.cardAddonExpires);

		Allotment allot = mDataset.get(position);

		// populate data elements
		mName.setText(allot.getName().trim());

		String expiresIn = allot.getExpiration();
		// A null or empty expiration gives "unknown". Otherwise the gap from now to the expiry is
		// formatted, giving e.g. "Expires\nin ..." for a one-off add-on and "Renews\nin ..." for a
		// recurring one.
		if(expiresIn != null && !expiresIn.isEmpty()) {
			Calendar nextCal = NthUtils.toCalendar(allot.getExpiration());
			Calendar nowCal = Calendar.getInstance();
			expiresIn = "in " + NthUtils.timeBetweenStr(nowCal, nextCal);
		} else {
			expiresIn = "unknown";
		}
		mExpires.setText((allot.isRecurring() ? "Renews" : "Expires") + "\n" + expiresIn);

		// A category matching none of the cases leaves the icon and usage text as the layout sets
		// them.
		switch(allot.getCategory()) {
			case RpSub.CATEGORY_MINUTES:
				mIcon.setImageResource(R.drawable.ic_usage_minutes_white);
				mIcon.setBackgroundResource(R.drawable.circle_blue);
				mUsage.setText("Min used\n" + allot.getUsedAmount() + " / "+ allot.getAllotAmount());
				break;

			case RpSub.CATEGORY_TEXTS:
				mIcon.setImageResource(R.drawable.ic_usage_sms_white);
				mIcon.setBackgroundResource(R.drawable.circle_green);
				mUsage.setText("SMS used\n" + allot.getUsedAmount() + " / "+ allot.getAllotAmount());
				break;

			case RpSub.CATEGORY_DATA:
				mIcon.setImageResource(R.drawable.ic_usage_data_white);
				mIcon.setBackgroundResource(R.drawable.circle_orange);
				// Only the used amount goes through toMBRounded; the allotted amount is printed as
				// stored.
				mUsage.setText("MB used\n" + NthUtils.toMBRounded(allot.getUsedAmount()) + " / "+ allot.getAllotAmount());
				break;
		}

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips both the details block and the name between visible and gone.
				mDetails.setVisibility(mDetails.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
				mName.setVisibility(mName.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
			}
		});

		return itemView;
	}
}
