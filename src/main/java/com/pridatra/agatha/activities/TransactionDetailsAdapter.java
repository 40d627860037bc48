/*
 * Shows the transaction details activity's labels and values as two-line rows. The adapter is
 * built over labels, so the row count follows labels, and each row pairs labels[i] with values[i].
 */
package com.pridatra.agatha.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridatra.agatha.R;

class TransactionDetailsAdapter extends ArrayAdapter<String> {
    final TransactionDetailsActivity activity;

    public TransactionDetailsAdapter(final TransactionDetailsActivity activity) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text2, activity.labels);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // convertView is not reused, so every call inflates a new row; values must be at least as
        // long as labels.
        final View rowView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);

        rowView.setBackgroundResource(R.drawable.table_row);

        final TextView text1 = rowView.findViewById(android.R.id.text1);
        final TextView text2 = rowView.findViewById(android.R.id.text2);

        text1.setText(activity.labels[position]);
        text2.setText(activity.values[position]);

        return rowView;
    }
}
