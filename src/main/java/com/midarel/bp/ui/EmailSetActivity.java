/*
 * Shows a user's email addresses, held as one semicolon-separated string, as a list whose entries
 * can be edited, deleted and added to, then hands the final string back to the caller. The string
 * arrives in the "user_info_email" extra. BindData() splits it into listEmail and rebuilds the
 * adapter and its listeners whenever the string changes. Edits and additions go to
 * InputEmailActivity under request code 0x102, which returns the whole rebuilt string. Deletes
 * rejoin the list in place. Either back path returns the current string under "input".
 */
package com.midarel.bp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.midarel.bp.R;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.MessageBox;
import com.midarel.bp.view.EmailRecyclerViewAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class EmailSetActivity  extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;

    @ViewInject(R.id.layout_add)
    private RelativeLayout layout_add;

    /**
     * Entries from splitting user_info_email on ";". This is null when the string is empty, and it
     * is replaced on each BindData() call, so positions match the adapter built from it.
     */
    private List<String> listEmail ;
    private EmailRecyclerViewAdapter mRecycleAdapter;
    /**
     * Every change updates this string first and then calls BindData(), so the list is always
     * derived from it.
     */
    private String user_info_email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_list);
        ViewUtils.inject(this);

        user_info_email = getIntent().getStringExtra("user_info_email");
        BindData();
    }

    private void BindData() {

        if (TextUtils.isEmpty(user_info_email)){
            listEmail = null;
        }else{
            listEmail = new ArrayList<>();
            String[] strs = user_info_email.split(";");
            for (String item:strs ){
                listEmail.add(item);
            }
            if (listEmail.size() > 2){
                layout_add.setVisibility(View.GONE);
            }else{
                layout_add.setVisibility(View.VISIBLE);
            }

            BPLog.d("BindData", "===================================================================================");
            BPLog.d("BindData", "listEmail==" + listEmail.toString());
        }


        // A new adapter is built on each call, so the listeners below are attached again and close
        // over the current listEmail.
        mRecycleAdapter = new EmailRecyclerViewAdapter(this, listEmail);
        recyclerView.setAdapter(mRecycleAdapter);


        mRecycleAdapter.setOnContentClickListener(new EmailRecyclerViewAdapter.OnContentClickListener(){
            @Override
            public void onContentClick(final int position) {
                // The tapped index is also sent as "position", so InputEmailActivity overwrites
                // that slot instead of appending.
                String email = listEmail.get(position);

                Intent intent = new Intent(EmailSetActivity.this, InputEmailActivity.class);
                intent.putExtra("title", getResources().getString(R.string.user_email));
                intent.putExtra("input", email);
                intent.putExtra("position", position);
                intent.putExtra("user_info_email", user_info_email);
                startActivityForResult(intent, 0x102);
            }
        });

        mRecycleAdapter.setOnDeleteClickListener(new EmailRecyclerViewAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(final int position) {
                String msg = getResources().getString(R.string.user_email_delete_tips);
                new AlertDialog.Builder(EmailSetActivity.this)
                        .setMessage(msg)
                        .setPositiveButton(R.string.user_user_del, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listEmail.remove(position);
                                user_info_email = "";
                                for (String item:listEmail){
                                    if (TextUtils.isEmpty(user_info_email)){
                                        user_info_email = item;
                                    }else {
                                        user_info_email += ";" + item;
                                    }
                                }

                                BindData();
                            }
                        })
                        .setNegativeButton(R.string.user_info_cancel, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling asks the adapter to close its open menu and leaves
                                // the list unchanged.
                                mRecycleAdapter.closeOpenMenu();
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        FinishAndSendResult();
    }

    /**
     * Reports RESULT_OK even when nothing changed, with the current string, possibly empty, under
     * "input".
     */
    void FinishAndSendResult() {
        Intent mmIntent = new Intent();
        mmIntent.putExtra("input", user_info_email);
        this.setResult(RESULT_OK, mmIntent);
        this.finish();
    }

    @OnClick({R.id.img_back, R.id.layout_add})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                FinishAndSendResult();
                break;
            case R.id.layout_add:
                // Java's split on an empty string yields one empty element, so an empty list
                // passes. Three entries give length 3 and show the limit message instead of
                // opening the editor.
                String[] strs = user_info_email.split(";");
                if (strs != null && strs.length > 2){
                    MessageBox.show(getApplicationContext(), R.string.user_email_count_limited);
                    return;
                }
                Intent intent = new Intent(EmailSetActivity.this, InputEmailActivity.class);
                intent.putExtra("title", getResources().getString(R.string.user_email_add));
                intent.putExtra("input", "");
                // -1 marks an addition, so the editor appends rather than replaces.
                intent.putExtra("position", -1);
                intent.putExtra("user_info_email", user_info_email);
                startActivityForResult(intent, 0x102);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the edit and add paths use 0x102. The returned "result" is the complete new string,
        // so it replaces user_info_email outright.
        if (requestCode == 0x102 && resultCode == RESULT_OK) {
            user_info_email = data.getStringExtra("result");
            BindData();
        }
    }

}
