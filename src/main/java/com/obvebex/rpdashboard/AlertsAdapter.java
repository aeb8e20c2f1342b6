package com.obvebex.rpdashboard;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvebex.rpdashboard.recyclerhelper.ItemTouchHelperAdapter;
import com.obvebex.rpdashboard.recyclerhelper.ItemTouchHelperViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter over the activity's alert list, footer row included. Each item's key doubles as its view
 * type.
 */
public class AlertsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter  {

    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Theme's selectable background, resolved once and applied to every inflated row.
     */
    private int mBackground;
    private ArrayList<Alert> mDataset;
    /**
     * Position and object of the last removed row, kept for undo. They become -1 and null once an
     * undo is used.
     */
    private int mLastDeletedPos;
    private Alert mLastDeletedObj;
    /**
     * Must be an AlertsActivity, because listeners cast it to call back into the screen.
     */
    private Context mContext;
    // Provide a reference to the views for each data item
    public static class AlertHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public View mView;
        public ImageView mAlertIcon;
        public TextView mAlertId;
        public TextView mAlertDesc;
        public EditText mAlertAmount;

        public AlertHolder(View v) {
            super(v);
            mView = v;
            mAlertIcon = (ImageView) v.findViewById(R.id.alertRowIcon);
            mAlertId = (TextView) v.findViewById(R.id.alertRowPriKey);
            mAlertDesc = (TextView) v.findViewById(R.id.alertRowName);
            mAlertAmount = (EditText) v.findViewById(R.id.alertRowAmount);
        }

        @Override
        public void onItemSelected() {
            Context c = itemView.getContext();

            // Highlight shown while the row is being dragged or swiped.
            itemView.setBackgroundColor(ContextCompat.getColor(c, R.color.listItemSelected));
        }

        @Override
        public void onItemClear() {
            Context c = itemView.getContext();
            TypedValue mTypedValue = new TypedValue();

            // Restores the theme's selectable background when the gesture ends.
            c.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            itemView.setBackgroundResource(mTypedValue.resourceId);
        }
    }


    // Provide a reference to the views for each footer item (last row for accordion spacing)
    public static class AlertFooter extends RecyclerView.ViewHolder {
        public View mView;

        public AlertFooter(View v) {
            super(v);
            mView = v;
        }

    }




    public AlertsAdapter(Context context, ArrayList<Alert> items) {
        this.mContext = context;
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        this.mBackground = mTypedValue.resourceId;
        this.mDataset = items;

        // Sort alerts by key and amount
        sortItems();
    }

    protected void sortItems() {
        Collections.sort(mDataset, Alert.SortByKeyAndAmt);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // create a new view
        RecyclerView.ViewHolder vh;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // The header and footer keys both inflate the blank footer layout, and onBindViewHolder
            // binds nothing to them.
            case Alert.KEY_HEADER:
                // Header rows are currently not used
                v = inflater.inflate(R.layout.listview_alerts_footer, parent, false);
                v.setBackgroundResource(mBackground);
                vh = new AlertFooter(v);
                break;
            case Alert.KEY_FOOTER:
                // this is a kluge to avoid the scrollview to extend past screen with fab overlay
                v = inflater.inflate(R.layout.listview_alerts_footer, parent, false);
                v.setBackgroundResource(mBackground);
                vh = new AlertFooter(v);
                break;
            default:
                // Every other key, including unknown ones, gets a full alert row.
                v = inflater.inflate(R.layout.listview_alerts_row, parent, false);
                v.setBackgroundResource(mBackground);
                vh = new AlertHolder(v);
                break;
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // - get element from your data set at this position
        // - replace the contents of the view with that element

        if ((holder.getItemViewType() == Alert.KEY_HEADER) || (holder.getItemViewType() == Alert.KEY_FOOTER)) {
            // do nothing, this is just dummy kluge to adjust for actions button
        } else {

            final AlertHolder alertHolder = (AlertHolder) holder;
            // Holders are recycled, so every listener below is replaced on each bind to capture
            // the alert at this position.
            final Alert alert = mDataset.get(position);

            // Update fake primary key and title
            alertHolder.mAlertId.setText(String.valueOf(alert.id));
            alertHolder.mAlertDesc.setText(String.valueOf(alert.desc));
            alertHolder.mAlertAmount.setText(String.valueOf(alert.trigger));

            // Set color and icon to represent alert type and status
            updateAlertIcon(alertHolder, alert);

            // Set click handler for modal dialog to select type
            alertHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AlertsActivity) mContext).selectAlertTypeDialog(alert);
                }
            });

            // Set change handler on trigger entry to save new value, close keyboard, and reorder list
            alertHolder.mAlertAmount.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus hides the fab. Losing focus saves the trigger and shows the
                    // fab again.
                    if (hasFocus) {
                        ((AlertsActivity) mContext).hideFab();
                    } else {
                        String temp = ((TextView) v).getText().toString();
                        // Empty text is stored as 0. Any other text must parse as an int, or
                        // parseInt throws.
                        alert.trigger = Integer.parseInt((temp.equals("")) ? "0" : temp);
                        ((AlertsActivity) mContext).updateAlert(alert);
                        ((AlertsActivity) mContext).showFab();
                    }
                }
            });

            // Grab the soft keyboard "done" action and lose focus which triggers the onfocuschange
            alertHolder.mAlertAmount.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Clearing focus fires the focus listener above, which performs the save.
                    v.clearFocus();
                    return true;
                }
            });

            // Remove focus if "back" button is pressed
            alertHolder.mAlertAmount.setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result;
                    // Back is consumed while the field has focus, on both key down and key up, so
                    // it ends the edit instead of leaving the screen.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        v.clearFocus();
                        result = true;
                    } else {
                        result = false;
                    }
                    return result;
                }
            });

        }
    }

    protected void updateAlertIcon(AlertHolder holder, Alert item) {
        // Set color and icon to represent alert type and status
        int icon, hollowIcon, color;
        int grayDark = ContextCompat.getColor(mContext, R.color.gray);
        int grayLight = ContextCompat.getColor(mContext, R.color.grayLight);
        int colorAccent = ContextCompat.getColor(mContext, R.color.orangeAccent);

        // Pick the right icon for alert type first
        switch (item.key) {
            case Alert.KEY_CELL:
                icon = R.drawable.ic_usage_minutes;
                hollowIcon = R.drawable.ic_usage_minutes_blank;
                break;
            case Alert.KEY_WIFI:
                icon = R.drawable.ic_usage_wifi;
                hollowIcon = R.drawable.ic_usage_wifi_blank;
                break;
            case Alert.KEY_SMS:
                icon = R.drawable.ic_usage_sms;
                hollowIcon = R.drawable.ic_usage_sms_blank;
                break;
            case Alert.KEY_MMS:
                icon = R.drawable.ic_usage_mms;
                hollowIcon = R.drawable.ic_usage_mms_blank;
                break;
            case Alert.KEY_DATA:
                icon = R.drawable.ic_usage_data;
                hollowIcon = R.drawable.ic_usage_data_blank;
                break;
            // Balance and renewal types have no hollow variant, so both states use the same icon.
            case Alert.KEY_BALANCE:
                icon = R.drawable.ic_alert_balance;
                hollowIcon = R.drawable.ic_alert_balance;
                break;
            case Alert.KEY_OVERAGE:
                icon = R.drawable.ic_alert_balance;
                hollowIcon = R.drawable.ic_alert_balance;
                break;
            case Alert.KEY_RENEW:
                icon = R.drawable.ic_alert_renewal;
                hollowIcon = R.drawable.ic_alert_renewal;
                break;
            default:
                icon = R.drawable.ic_question_mark;
                hollowIcon = R.drawable.ic_question_mark;
                break;
        }

        // Change color and appearance of icon based on alert status
        // if active [1] --> color, solid milestone
        // if sleeping [0] --> gray out, hollow milestone
        // if just added [-1] --> orange and hollow milestone
        switch(item.status) {
            case Alert.STATUS_NEW:
                icon = hollowIcon;
                color = colorAccent;
                break;
            case Alert.STATUS_INACTIVE:
                icon = hollowIcon;
                color = grayLight;
                break;
            case Alert.STATUS_ACTIVE:
                color = grayDark;
                break;
            default:
                // An unrecognized status shows no icon, because resource id 0 clears the image.
                icon = 0;
                color = grayDark;
                break;
        }

        // Set icon color and image
        holder.mAlertIcon.setImageResource(icon);
        holder.mAlertDesc.setTextColor(color);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    protected int getPosition(Alert item) {
        int result = -1;
        if (item != null) {
            // Both contains and indexOf match through Alert.equals. A null or absent alert
            // gives -1.
            if (mDataset.contains(item)) {
                result = mDataset.indexOf(item);
            }
        }
        return result;
    }

    protected Alert getItemById(int id) {
        Alert result = null;
        for (int i=0; i<mDataset.size(); i++) {
            Alert temp = mDataset.get(i);
            // Returns the first alert with this id, or null if none matches.
            if (temp.id == id) {
                result = temp;
                break;
            }
        }
        return result;
    }

    protected Alert getItemByPosition(int pos) {
        return mDataset.get(pos);
    }

    @Override
    public int getItemViewType(int position) {
        Alert item = getItemByPosition(position);
        // Because the key is the view type, the footer's key selects the footer holder.
        return item.key;
    }

    @Override
    public void onItemDismiss(final View v, final int position) {

        ((AlertsActivity) mContext).deleteAlert(position, getItemByPosition(position));

        // Notify about removal of item with undo action
        String snackText = mLastDeletedObj.type + " alert deleted";
        // mLastDeletedObj was just set by removeItem, called inside deleteAlert above.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore item and move to it's old position.
                boolean allowed = true;
                if (((AlertsActivity) mContext).restricted) {
                    // Same limit as the activity's featureAllowed check. The count includes the
                    // footer.
                    if (getItemCount() >= 2) {
                        allowed = false;
                    }
                }
                if (allowed) {
                    // Both fields are cleared after a restore, so one deletion can be undone only
                    // once.
                    if (mLastDeletedPos >= 0) {
                        // deleteAlert reset the id to 0, so addAlert writes the alert back to the
                        // database under a new id.
                        if (mLastDeletedObj != null) {
                            ((AlertsActivity) mContext).addAlert(mLastDeletedPos, mLastDeletedObj);
                            ((AlertsActivity) mContext).scrollToPosition(mLastDeletedPos);
                            mLastDeletedPos = -1;
                            mLastDeletedObj = null;
                        }
                    }
                }
            }
        };


        Snackbar.make(v, snackText, Snackbar.LENGTH_LONG)
                .setAction("Undo", clickListener)
                .show();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Only the in-memory order changes here. Nothing is written to the database.
        Collections.swap(mDataset, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }


    protected void addItem(int position, Alert item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    protected void removeItem(final int position, Alert item) {
        // Recorded before removal so the undo action can restore the row to the same place.
        mLastDeletedPos = position;
        mLastDeletedObj = item;
        mDataset.remove(position);
        notifyItemRemoved(position);
    }


}
