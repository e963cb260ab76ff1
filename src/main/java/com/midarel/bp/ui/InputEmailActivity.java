/*
 * Edits or adds one email address within a semicolon-separated list and returns the whole updated
 * list. The caller passes the current address as "input", its index as "position" (-1 for a new
 * one) and the full list as "user_info_email". On save the text is trimmed and checked by
 * isEmail(), then it either overwrites slot position or is appended. The rebuilt list goes back
 * under "result" with RESULT_OK. Back, empty text or an unchanged address return RESULT_CANCELED.
 */
package com.midarel.bp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.midarel.bp.R;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.MessageBox;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputEmailActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = InputActivity.class.getSimpleName();
    private String input = "";
    /**
     * -1 means add. Any larger value is the index of the edited address within user_info_email.
     */
    private int position = -1;
    private String user_info_email = "";

    @ViewInject(R.id.editText_content)
    private EditText editText_content;

    @ViewInject(R.id.img_back)
    private ImageButton img_back;

    @ViewInject(R.id.tv_save)
    private TextView tv_save;

    @ViewInject(R.id.tv_title)
    private TextView tv_title;

    @ViewInject(R.id.layout_input)
    private RelativeLayout layout_input;


    TextWatcher mTextWatcher  = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (s.toString().length() < 1) {
                tv_save.setTextColor(ContextCompat.getColor(InputEmailActivity.this,R.color.main_border_color));
                tv_save.setClickable(false);
            }else{
                tv_save.setTextColor(ContextCompat.getColor(InputEmailActivity.this,R.color.white));
                tv_save.setClickable(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        ViewUtils.inject(this);

        if(getIntent()!=null)
        {
            tv_title.setText(getIntent().getStringExtra("title"));

            input = getIntent().getStringExtra("input");
            position = getIntent().getIntExtra("position", -1);
            user_info_email = getIntent().getStringExtra("user_info_email");

            // Input is capped at 50 characters, shown on at most two lines.
            editText_content.setMaxLines(2);
            InputFilter[] filters = {new InputFilter.LengthFilter(50)};
            editText_content.setFilters(filters);

            editText_content.setText("" + input);
            editText_content.requestFocus();

            if (TextUtils.isEmpty(editText_content.getText().toString().trim())) {
                tv_save.setTextColor(ContextCompat.getColor(InputEmailActivity.this,R.color.main_border_color));
                tv_save.setClickable(false);
            }
            editText_content.addTextChangedListener(mTextWatcher);
        }

        //根据屏幕分辨率调整弹出窗口的宽度占屏幕宽度的比例
        double width = Common.getScreenWidth(this);
        // The panel is 90% of the screen width, so 1080 becomes 972.
        double percent = 0.9;
        double ww = width * percent;
        ViewGroup.LayoutParams layoutParams = layout_input.getLayoutParams();
        layoutParams.width = (int)ww;
    }



    @OnClick({R.id.img_back, R.id.tv_save})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
            case R.id.tv_save:

                // The checks run in order. Empty text cancels and closes. An invalid address shows
                // a message and keeps the screen open for correction. An unchanged address
                // cancels. Only after all three is the list changed.
                String new_input = editText_content.getText().toString().trim();
                if (TextUtils.isEmpty(new_input)){
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }

                if (!isEmail(new_input)) {
                    MessageBox.show(getApplicationContext(), R.string.user_email_invalid);
                    return;
                }

                if (input.equals(new_input)){
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }

                if (position > -1){
                    String[] infos = user_info_email.split(";");
                    infos[position] = new_input;
                    user_info_email = "";
                    for (String item:infos){
                        if (TextUtils.isEmpty(user_info_email)){
                            user_info_email = item;
                        }else {
                            user_info_email += ";" + item;
                        }
                    }
                    user_info_email.substring(0, user_info_email.length()-1);
                    Intent mmIntent = new Intent();
                    mmIntent.putExtra("result", user_info_email);
                    this.setResult(RESULT_OK, mmIntent);
                }else{
                    if (TextUtils.isEmpty(user_info_email)){
                        user_info_email = new_input;
                    }else{
                        user_info_email += ";" + new_input;
                    }
                    Intent mmIntent = new Intent();
                    mmIntent.putExtra("result", user_info_email);
                    this.setResult(RESULT_OK, mmIntent);
                }


                finish();
                break;
        }
    }

    public static boolean isEmail(String str) {
        if (str == null || "".equals(str))
            return false;
        Pattern p1 = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"); // 正则表达式
        Matcher m = p1.matcher(str);
        return m.matches();
    }

}
