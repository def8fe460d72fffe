/*
 * Lists havruta entries as cards and, when one is tapped, offers a way to contact its poster.
 * update copies the given entries into the adapter's own list and redraws all rows. Each holder
 * reports taps to the adapter through a weakly held ViewHolderCallback. onItemClicked looks up the
 * entry; if its id is positive, it asks for confirmation in an AlertDialog whose positive button
 * opens BaseWebViewActivity on a contact page built from that id, and otherwise it shows a toast.
 * The Context passed to the constructor is used for the dialog, the toast and starting the
 * activity.
 */
package com.quatatra.dafyomi.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Havruta;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HavrutaMsgAdapter extends RecyclerView.Adapter<HavrutaMsgAdapter.HavrutaMsgViewHolder> implements ViewHolderCallback {

    private static final String TAG = HavrutaMsgAdapter.class.getSimpleName();

    private ArrayList<Havruta> havrutaMsgs = new ArrayList<>();
    /**
     * Null only if null was passed in; in that case taps are logged and nothing is shown.
     */
    private Context context;

    public HavrutaMsgAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the elements, so later changes to the caller's list don't reach the adapter until the
     * next update; a null list throws after the old rows are cleared.
     */
    public void update(ArrayList<Havruta> havrutot) {
        havrutaMsgs.clear();
        havrutaMsgs.addAll(havrutot);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HavrutaMsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.havruta_msg_item, parent, false);
        HavrutaMsgViewHolder viewHolder = new HavrutaMsgViewHolder(view);
        // The holder keeps this behind a WeakReference, so a holder does not keep the adapter
        // reachable.
        viewHolder.setViewHolderCallback(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull HavrutaMsgViewHolder viewHolder, int i) {
        Havruta havruta = havrutaMsgs.get(i);
        viewHolder.nameTextView.setText(havruta.getName());
        viewHolder.dateTextView.setText(havruta.getDate());
        viewHolder.cityTextView.setText(havruta.getCity());
        viewHolder.contentTextView.setText(havruta.getContent());
    }

    @Override
    public int getItemCount() {
        return havrutaMsgs.size();
    }

    @Override
    public void onItemClicked(int position) {
        if (context != null) {
            // A click without an adapter position (NO_POSITION, -1) is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Held final so the dialog's button listener, which runs later, reads the id of this
            // entry.
            final Havruta havruta = havrutaMsgs.get(position);
            // A positive id means the entry can be contacted; an id of 0 or less only shows the
            // toast.
            if (havruta.getId() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.havruta_contact_alert_title);
                builder.setPositiveButton(R.string.havruta_contact_alert_pos_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, BaseWebViewActivity.class);
                        intent.putExtra("title", context.getString(R.string.lesson_request));
                        // The id goes into the query string as is, so an entry with id 57 gives a
                        // URL ending in id=57.
                        String url = "https://app.study-portal.example/ContactBoard.aspx?id=" + havruta.getId();
                        // The URL is passed through CompatUtils.urlFormatByPlatform before it is
                        // stored under the url extra, next to the title extra.
                        intent.putExtra("url", CompatUtils.urlFormatByPlatform(url));
                        context.startActivity(intent);
                    }
                });
                // A null listener means the negative button only dismisses the dialog.
                builder.setNegativeButton(R.string.havruta_contact_alert_neg_btn, null);
                builder.show();
            } else {
                Toast.makeText(context, R.string.havruta_no_contant_info_supplied, Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "No context to handle item clicked");
        }
    }

    static final class HavrutaMsgViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView;
        private TextView dateTextView;
        private TextView cityTextView;
        private TextView contentTextView;
        private CardView cardView;

        /**
         * Weak so the holder never keeps the adapter alive; once the adapter is collected, get()
         * returns null and taps are ignored.
         */
        private WeakReference<ViewHolderCallback> viewHolderCallbackWR;

        public HavrutaMsgViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.havruta_msg_item_cardview);
            nameTextView = v.findViewById(R.id.havruta_msg_item_name);
            cityTextView = v.findViewById(R.id.havruta_msg_item_city);
            dateTextView = v.findViewById(R.id.havruta_msg_item_date);
            contentTextView = v.findViewById(R.id.havruta_msg_item_content);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Covers both a holder whose callback was never set and one whose adapter was
                    // collected.
                    if (viewHolderCallbackWR != null && viewHolderCallbackWR.get() != null) {
                        Log.d(TAG, "Notify havruta view clicked");
                        // getAdapterPosition can return NO_POSITION here; onItemClicked returns
                        // early on it.
                        viewHolderCallbackWR.get().onItemClicked(getAdapterPosition());
                    }
                }
            });
        }

        public void setViewHolderCallback(ViewHolderCallback viewHolderCallback) {
            this.viewHolderCallbackWR = new WeakReference<>(viewHolderCallback);
        }
    }
}
