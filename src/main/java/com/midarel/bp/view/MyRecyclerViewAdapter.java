/*
 * Shows a list of UserInfo entries as rows with a sliding menu, each with a name, a delete action,
 * an edit action and a content area. The adapter remembers at most one open menu: holdOpenMenu
 * closes the previous menu when a different one opens, and closeOpenMenu shuts the held menu.
 * Delete and content taps go to listeners set from outside, by position. The edit tap is handled
 * here: it stores the user as the current edit user in the AppContext singleton and starts
 * ProfileActivity with the "edit" extra set to true.
 */
package com.midarel.bp.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.deskclock.DontPressWithParentLayout;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.ui.ProfileActivity;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.MyViewHolder> {
    private Context mContext;
    private List<UserInfo> listUserInfo;

    private SlidingMenu mOpenMenu;

    public MyRecyclerViewAdapter(Context mContext, List<UserInfo> list) {
        this.listUserInfo = list;
        this.mContext = mContext;
    }

    /**
     * If a different menu is held, it is closed before the new one replaces it, so at most one row
     * shows its menu. Passing the menu already held does nothing.
     */
    public void holdOpenMenu(SlidingMenu menu) {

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
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_sliding_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // A recycled row may have its menu left open from an earlier item, so it is closed without
        // animation before rebinding.
        holder.slidingMenu.closeMenuFast();

        final UserInfo userInfo = listUserInfo.get(position);
        // A null entry in the list leaves the name text as the recycled row last had it.
        if (null != userInfo) {
            holder.tv_name.setText(userInfo.Name);
        }

        holder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnDeleteClickListener) {
                    mOnDeleteClickListener.onDeleteClick(position);
                }
            }
        });

        holder.layout_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read again from the list when the tap happens, rather than taken
                // from the bind, and a null entry makes the tap do nothing.
                UserInfo info = listUserInfo.get(position);
                if (null != info) {
                    // The user must be stored in the singleton before the activity starts, since
                    // only the boolean "edit" flag travels in the intent.
                    AppContext.getInstance().setCurrentEditUser(info);
                    Intent i = new Intent(mContext, ProfileActivity.class);
                    i.putExtra("edit", true);
                    mContext.startActivity(i);
                }
            }
        });

        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete and content taps report the position captured when the row was bound, and
                // do nothing when no listener is set.
                if (null != mOnContentClickListener) {
                    mOnContentClickListener.onContentClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (listUserInfo == null) {
            return 0;
        } else {
            return listUserInfo.size();
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        SlidingMenu slidingMenu;
        RelativeLayout layout_content;
        DontPressWithParentLayout layout_edit;
        TextView tv_name;
        TextView tv_delete;

        MyViewHolder(View v) {
            super(v);
            slidingMenu = (SlidingMenu) v.findViewById(R.id.slidingMenu);
            layout_content = (RelativeLayout) v.findViewById(R.id.layout_content);
            layout_edit = (DontPressWithParentLayout) v.findViewById(R.id.layout_edit);
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_delete = (TextView) v.findViewById(R.id.tv_delete);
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
