/*
 * Opens a single-field text editor for a result. It shows the title and starting text from the
 * "title" and "input" extras, and greys out the save label and makes it unclickable while the
 * field is empty. Saving returns the trimmed text under "input" with RESULT_OK. Back, an unchanged
 * value or an empty one end with RESULT_CANCELED, so the caller only gets data for a real change.
 */
package com.midarel.bp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class InputActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = InputActivity.class.getSimpleName();
    /**
     * The starting text, kept so that saving an unchanged value is reported as cancelled.
     */
    private String input = "";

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

        // Checks the raw length, so text of only spaces still enables save; the save handler then
        // trims it and treats it as empty.
        @Override
        public void afterTextChanged(Editable s) {

            if (s.toString().length() < 1) {
                tv_save.setTextColor(ContextCompat.getColor(InputActivity.this,R.color.main_border_color));
                tv_save.setClickable(false);
            }else{
                tv_save.setTextColor(ContextCompat.getColor(InputActivity.this,R.color.white));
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
            editText_content.setText("" + input);
            editText_content.requestFocus();

            // The keyboard switches to digits only when the title equals the phone label string;
            // every other title keeps the layout's input type.
            if (tv_title.getText().toString().equals(getResources().getString(R.string.user_info_phone))) {
                editText_content.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // Sets the save label's starting state once, because the watcher added next only
            // reacts to later edits.
            if (TextUtils.isEmpty(editText_content.getText().toString().trim())) {
                tv_save.setTextColor(ContextCompat.getColor(InputActivity.this,R.color.main_border_color));
                tv_save.setClickable(false);
            }
            editText_content.addTextChangedListener(mTextWatcher);
        }

        //根据屏幕分辨率调整弹出窗口的宽度占屏幕宽度的比例
        double width = Common.getScreenWidth(this);
        double percent = 0.8;
        // The panel becomes 80% of the screen width, so a width of 1080 gives 864.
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

                String new_input = editText_content.getText().toString().trim();
                // Compares trimmed text, so "abc" edited to " abc " counts as unchanged and
                // returns RESULT_CANCELED.
                if (input.equals(new_input) || TextUtils.isEmpty(new_input)){
                    setResult(Activity.RESULT_CANCELED);
                }else{
                    Intent mmIntent = new Intent();
                    mmIntent.putExtra("input", editText_content.getText().toString().trim());
                    this.setResult(RESULT_OK, mmIntent);
                }
                finish();
                break;
        }
    }

}
