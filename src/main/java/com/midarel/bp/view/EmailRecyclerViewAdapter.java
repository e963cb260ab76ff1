/*
 * Shows a list of email strings as rows with a sliding menu, and passes row taps and delete taps
 * to outside listeners by position. The adapter remembers at most one open menu: holdOpenMenu
 * swaps in a newly opened menu and closes the one held before, and closeOpenMenu shuts the held
 * menu if it is still open. Each bind snaps the recycled row's menu shut before setting its text.
 * Taps are forwarded only when the matching listener has been set.
 */
package com.midarel.bp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midarel.bp.R;

import java.util.List;

public class EmailRecyclerViewAdapter extends RecyclerView.Adapter<EmailRecyclerViewAdapter.MyViewHolder> {
    private Context mContext;
    private List<String> listEmail;

    private SlidingMenuEmail mOpenMenu;

    public EmailRecyclerViewAdapter(Context mContext, List<String> list) {
        this.listEmail = list;
        this.mContext = mContext;
    }

    /**
     * If a different menu is held, it is closed before the new one replaces it, so only one row
     * shows its menu. Passing the menu already held changes nothing, and a null argument only
     * replaces the held menu.
     */
    public void holdOpenMenu(SlidingMenuEmail menu) {

        if (null == mOpenMenu) {
            mOpenMenu = menu;
        } else if (mOpenMenu != menu) {
            closeOpenMenu();
            mOpenMenu = menu;
        }
    }

    public void closeOpenMenu() {
        if (null != mOpenMenu && mOpenMenu.isOpen()) {
            mOpenMenu.closeMenu();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.email_sliding_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // A recycled holder may still carry a menu slid open for an earlier row, so it is closed
        // without animation before the new email is shown.
        holder.slidingMenu.closeMenuFast();
        String name = listEmail.get(position);
        holder.tv_email.setText(name);

        // Both listeners report the position this holder was bound with, captured by the final
        // parameter.
        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnContentClickListener) {
                    mOnContentClickListener.onContentClick(position);
                }
            }
        });

        holder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnDeleteClickListener) {
                    mOnDeleteClickListener.onDeleteClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (listEmail == null) {
            return 0;
        } else {
            return listEmail.size();
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        SlidingMenuEmail slidingMenu;
        RelativeLayout layout_content;
        TextView tv_delete;
        TextView tv_email;

        MyViewHolder(View v) {
            super(v);
            slidingMenu = (SlidingMenuEmail) v.findViewById(R.id.slidingMenu);
            layout_content = (RelativeLayout) v.findViewById(R.id.layout_content);
            tv_delete = (TextView) v.findViewById(R.id.tv_delete);
            tv_email = (TextView) v.findViewById(R.id.tv_email);
        }
    }

    private OnContentClickListener mOnContentClickListener;

    public void setOnContentClickListener(OnContentClickListener listener) {
        this.mOnContentClickListener = listener;
    }

    public interface OnContentClickListener {
        void onContentClick(int position);
    }

    private OnDeleteClickListener mOnDeleteClickListener;

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.mOnDeleteClickListener = listener;
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }
}
