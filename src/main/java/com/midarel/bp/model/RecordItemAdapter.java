/*
 * Adapter that fills list rows with stored readings and lets the user delete a reading from both
 * the Firebase Realtime Database and the local Records table. getView fills a recycled row, shows
 * pressures in mmHg or converted to kPa, swaps out-of-range pulse values for text and highlights
 * the row chosen with setSelectPosition. The delete button asks for confirmation, checks for a
 * network, reads the user's BP_History node once and removes the first entry whose parsed dateTime
 * equals the reading's stamp. The local row and list item go only after such a remote match.
 */
package com.midarel.bp.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.ui.LoadingDialog;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.DateUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordItemAdapter extends BaseAdapter {

    private List<RecordInfo> itemlist;
    private Context context;
    /**
     * -1 means no row is highlighted, since positions start at 0.
     */
    private int selectPosition = -1;
    /**
     * Only "kPa" triggers conversion in getView; any other value shows the stored numbers as they
     * are.
     */
    private String Unit = "mmHg";
    LoadingDialog loadingDialog;
    private DatabaseReference mDatabase;
    /**
     * Shared by every row's delete listener: reset when a dialog opens, set on a remote match so
     * the outer loop stops.
     */
    boolean found = false;
    private FirebaseAuth mAuth;
    String FirebaseUserID;

    public RecordItemAdapter(Context context, List<RecordInfo> itemlist, String Unit) {
        this.context = context;
        this.itemlist = itemlist;
        this.Unit = Unit;

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        // Taken once here, so a Firebase user must be signed in when the adapter is built, or
        // getUid is called on null and throws.
        FirebaseUserID = mAuth.getCurrentUser().getUid();

        loadingDialog = new LoadingDialog(context);

    }

    @Override
    public int getCount() {
        return itemlist.size();
    }

    @Override
    public Object getItem(int position) {
        // Past the end gives null instead of throwing; a negative position still throws from the
        // list.
        if (position >= itemlist.size()) {
            return null;
        } else {
            return itemlist.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id shifts when an earlier item is removed.
        return position;
    }

    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    /**
     * Keeps a row's child views in the view tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView txt_datetime;
        TextView txt_sys;
        TextView txt_dia;
        TextView txt_pulse;
        ImageView img_ihb;
        ImageView btnDelete;
    }

    /**
     * The delete listener is set again on every call, so a recycled button always acts on the
     * reading the row now shows.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        //定义ViewHolder
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_record_item, null);

            //实例化Holder
            holder = new ViewHolder();
            holder.txt_datetime = (TextView) view.findViewById(R.id.txt_datetime);
            holder.txt_sys = (TextView) view.findViewById(R.id.txt_sys);
            holder.txt_dia = (TextView) view.findViewById(R.id.txt_dia);
            holder.txt_pulse = (TextView) view.findViewById(R.id.txt_pulse);
            holder.img_ihb = (ImageView) view.findViewById(R.id.img_ihb);
            holder.btnDelete = (ImageView) view.findViewById(R.id.btnDelete);

            //绑定Tag
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        final RecordInfo mInfo = itemlist.get(position);

        holder.txt_datetime.setText(DateUtil.stampToDate(mInfo.DateTime, "MM-dd HH:mm"));
        holder.txt_sys.setText("" + mInfo.Sys);
        holder.txt_dia.setText("" + mInfo.Dia);

        String pulseText = String.valueOf(mInfo.Pulse);
        // Values of 39 or below show the low text and above 199 the high text; 40 and 199 still
        // show as numbers.
        if (mInfo.Pulse <= 39) {
            pulseText = context.getString(R.string.measure_page_pulse_level_low);
        } else if (mInfo.Pulse > 199) {
            pulseText = context.getString(R.string.measure_page_pulse_level_high);
        }
        holder.txt_pulse.setText(pulseText);


        // Replaces the mmHg numbers set above with values from Common.mmHgTokPa.
        if (Unit.equals("kPa")) {
            holder.txt_sys.setText("" + Common.mmHgTokPa(mInfo.Sys));
            holder.txt_dia.setText("" + Common.mmHgTokPa(mInfo.Dia));
        }

        // Any nonzero Ihb shows the icon; INVISIBLE keeps its space so the row layout doesn't
        // shift.
        if (mInfo.Ihb == 0) {
            holder.img_ihb.setVisibility(View.INVISIBLE);
        } else {
            holder.img_ihb.setVisibility(View.VISIBLE);
        }

        // Both branches set the background so a recycled view never keeps the highlight of an
        // earlier row.
        if (position == selectPosition) {
            view.setBackgroundResource(R.color.listview_item_bg);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        //===============Delete============================
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset so a match left from an earlier delete doesn't stop the new search.
                found = false;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Dr Trust BP Connect");
                builder.setMessage("Are you sure you want to Delete this Record?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (isConnected(context)) {
                            loadingDialog.show();
                            // One-time read of this user's whole BP_History node; entries sit two
                            // levels below it, so the loops walk every group and entry until one
                            // matches.
                            mDatabase.child("BP_History").child(FirebaseUserID).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot userDataSnapshot : dataSnapshot.getChildren()) {
                                        for (DataSnapshot postSnapshot : userDataSnapshot.getChildren()) {

                                            // Every entry is expected to have a dateTime child.
                                            // The month names are English, as the app writes
                                            // them; the time zone is the default one.
                                            String strDate = postSnapshot.child("dateTime").getValue().toString();
                                            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

                                            // An entry whose text doesn't parse leaves date null
                                            // and is skipped. Because the parsed time has no
                                            // sub-second part, a match needs mInfo.DateTime to be
                                            // the same instant in milliseconds, as Date.getTime
                                            // gives.
                                            Date date = null;
                                            try {
                                                date = formatter.parse(strDate);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // Writing null removes the remote entry; then the
                                            // local row goes by Index and the list item by the
                                            // position bound when this row was last drawn, before
                                            // the list is redrawn.
                                            if (date != null && date.getTime() == mInfo.DateTime) {
                                                postSnapshot.getRef().setValue(null);
                                                found = true;
                                                AppContext.getInstance().getRecordManage().DeleteRecord(mInfo.Index);
                                                itemlist.remove(position);
                                                loadingDialog.dismiss();
                                                notifyDataSetChanged();
                                                // Ends only the inner loop; the found check below
                                                // ends the outer one.
                                                break;
                                            }
                                        }
                                        if (found) {
                                            break;
                                        }
                                    }
                                    // Closes the loading dialog when nothing matched as well; in
                                    // that case no message is shown and nothing is deleted.
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    // A failed or denied read leaves both copies in place and
                                    // shows the database's error text.
                                    loadingDialog.dismiss();
                                    Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                }

                            });
                        } else {
                            Toast.makeText(context, "Internet Not Connected", Toast.LENGTH_LONG).show();
                        }
                    }


                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });




        return view;
    }

    /**
     * True only when the active network is Wi-Fi or mobile; other types, or no active network,
     * give false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
            }
        }

        return false;
    }

}
