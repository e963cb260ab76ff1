/*
 * Manages the app's local user profiles: the current user is shown in a top panel with their
 * measurement count and last measurement time, and every other stored user appears in a swipeable
 * RecyclerView. getAllUser rebuilds all of this from AppContext and runs on each resume, so edits
 * made in ProfileActivity show up on return. Tapping a row swaps the Selected flags so that user
 * becomes current, and a row's delete action asks for confirmation before removing the user and
 * their photo. Leaving by the back arrow or the Back key always returns RESULT_OK.
 */
package com.midarel.bp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.model.RecordManage;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.model.UserManage;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.view.MyRecyclerViewAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.net.URI;
import java.util.List;

public class UserManageActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.layout_current)
    private LinearLayout layout_current;
    @ViewInject(R.id.layout_add)
    private RelativeLayout layout_add;
    @ViewInject(R.id.img_back)
    private ImageButton img_back;
    
    //当前正在使用用户
    @ViewInject(R.id.tvEditCurrent)
    private TextView EditCurrentUser;
    @ViewInject(R.id.tv_current_user_name)
    private TextView tv_current_user_name;
    @ViewInject(R.id.tv_measured_count)
    private TextView tv_measured_count;
    @ViewInject(R.id.tv_measured_last_time)
    private TextView tv_measured_last_time;

    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;
    private MyRecyclerViewAdapter mRecycleUserAdapter;

    private List<UserInfo> listUserInfo;
    private UserInfo currentUser;

    private UserManage mUserManage;//用户数据管理
    private RecordManage mRecordManage;//记录数据管理

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        ViewUtils.inject(this);
        // Both managers come from the shared AppContext singleton, so this screen works on the
        // same data as the rest of the app.
        mRecordManage = AppContext.getInstance().getRecordManage();
        mUserManage = AppContext.getInstance().getUserManage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAllUser();
    }


    /**
     * Rebuilds the whole screen from stored data, creating a new adapter and new listeners on each
     * call; it runs on resume and after every select or delete.
     */
    private void getAllUser() {
        currentUser = AppContext.getInstance().getCurrentUser();
        // With no current user the top panel is hidden and every stored user stays in the list.
        if(currentUser!=null){
            layout_current.setVisibility(View.VISIBLE);
            tv_current_user_name.setText(currentUser.Name);
            tv_measured_count.setText(mRecordManage.getTotalCount(currentUser.Index));
            tv_measured_last_time.setText(mRecordManage.getLastTime(currentUser.Index));
        }else{
            layout_current.setVisibility(View.GONE);
        }

        // Entries whose Index equals the current user's are removed below, so the current user
        // appears only in the top panel.
        listUserInfo = mUserManage.query();
        //去除当前用户
        if(listUserInfo.size()>0&&currentUser!=null){
            for (int i = 0; i < listUserInfo.size(); i++) {
                BPLog.d("listUserInfo", listUserInfo.get(i).Name + "----Photo=" + listUserInfo.get(i).Photo);
                if(listUserInfo.get(i).Index==currentUser.Index){
                    listUserInfo.remove(i);
                }
            }
        }

        // The adapter receives listUserInfo itself, so adapter positions index this same list in
        // the callbacks below.
        mRecycleUserAdapter = new MyRecyclerViewAdapter(this, listUserInfo);
        recyclerView.setAdapter(mRecycleUserAdapter);

        mRecycleUserAdapter.setOnContentClickListener(new MyRecyclerViewAdapter.OnContentClickListener() {
            @Override
            public void onContentClick(int position) {
                UserInfo tempUser = listUserInfo.get(position);
                if (tempUser != null) {
                    // Makes the tapped user current: it is marked selected and saved, the previous
                    // current user is cleared and saved, then the screen reloads and reads the
                    // current user again from AppContext.
                    tempUser.Selected = 1;
                    //更新状态
                    AppContext.getInstance().getUserManage().UpdateUser(tempUser);
                    if (currentUser != null) {
                        currentUser.Selected = 0;
                        AppContext.getInstance().getUserManage().UpdateUser(currentUser);
                    }
                    getAllUser();
                }
            }
        });
        mRecycleUserAdapter.setOnDeleteClickListener(new MyRecyclerViewAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                // Declared final so the dialog's click handler can delete this user after the list
                // has been rebuilt.
                final UserInfo tempUser = listUserInfo.get(position);
                if (tempUser != null) {
                    //删除人员
                    new AlertDialog.Builder(UserManageActivity.this)
                            .setMessage(getResources().getString(R.string.user_info_delete_tips))
                            .setPositiveButton(R.string.user_user_del,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int arg1) {
                                            //删除当前人员
                                            AppContext.getInstance().getUserManage().DeleteUser(tempUser);
                                            //删除文件
                                            DeleteFile(tempUser.Photo);
                                            getAllUser();
                                        }
                                    }).setNegativeButton(R.string.user_info_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0,
                                            int arg1) {

                            // Cancelling closes the row's swiped-open menu so the list looks as it
                            // did before the delete tap.
                            mRecycleUserAdapter.closeOpenMenu();
                            arg0.cancel();
                        }
                    }).create().show();
                }
            }
        });
        // Any scroll state change closes whichever row menu is open. Each reload replaces the
        // listener of the one before.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                final MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) recyclerView.getAdapter();
                // The adapter is read from the view at event time, so it is always the one the
                // latest reload installed.
                adapter.closeOpenMenu();
            }
        });
    }

    /***
     * 删除文件
     * @param filePath   图片路径
     */
    void DeleteFile(String filePath){
        // Photo holds a URI string: a file: URI, or the content: URI that the app's FileProvider
        // gives a crop, whose file the provider deletes. A failed delete is ignored.
        if(!TextUtils.isEmpty(filePath)){
            try{
                if (filePath.startsWith("content:")) {
                    getContentResolver().delete(Uri.parse(filePath), null, null);
                    return;
                }
                // A value without a file: scheme makes File(URI) throw IllegalArgumentException,
                // which the catch below absorbs, so nothing is deleted.
                URI u = URI.create(filePath);
                File f= new File(u);
                if (f.exists()) {
                    f.delete();
                }
            }catch (Exception e){
            }
        }
    }

    @Override
    @OnClick({R.id.layout_current, R.id.layout_add, R.id.img_back, R.id.tvEditCurrent})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_current:
            case R.id.tvEditCurrent:
                // Editing is offered only when a current user exists; that user is handed over
                // through AppContext, and the "edit" extra tells ProfileActivity to edit instead
                // of create.
                if (currentUser != null) {
                    AppContext.getInstance().setCurrentEditUser(currentUser);
                    Intent intent = new Intent(UserManageActivity.this, ProfileActivity.class);
                    intent.putExtra("edit", true);
                    startActivity(intent);
                }
                break;
            case R.id.layout_add:
                // Without the "edit" extra ProfileActivity is opened to create a new user.
                startActivity(new Intent(UserManageActivity.this, ProfileActivity.class));
                break;
            case R.id.img_back:
                Intent intent=new Intent();
                // The back arrow and the system Back key return the same result.
                setResult(RESULT_OK,intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result carries no data; RESULT_OK alone signals the caller that users may have
        // changed.
        Intent intent=new Intent();
        setResult(RESULT_OK,intent);
        finish();
    }
}
