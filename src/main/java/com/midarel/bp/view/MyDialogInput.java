/*
 * A dialog that shows a title and a single-line text field filled with a given string, plus yes
 * and no buttons. The constructors only store the two strings. The views are looked up and filled
 * in onCreate, so the public EditText_Input, buttonYes and buttonNo fields stay null until the
 * dialog is first shown. The no button dismisses the dialog. The yes button gets no listener here,
 * so the caller has to attach one after show().
 */
package com.midarel.bp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.midarel.bp.R;

public class MyDialogInput extends Dialog {

    private TextView title=null;
    private String str_title = "";
    private String str_input = "";
    public EditText EditText_Input=null;

    public Button buttonYes=null;
    public Button buttonNo=null;

    public MyDialogInput(Context context,String str_title_t,String str_input_t) {
        super(context);
        str_title = str_title_t;
        str_input = str_input_t;
    }

    /**
     * The title is given as a string resource id and is resolved at once through the context.
     */
    public MyDialogInput(Context context, int str_title_t,String str_input_t) {
        super(context);
        str_title = context.getResources().getString(str_title_t);
        str_input = str_input_t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before setContentView; Android throws if the order is
        // reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题栏
        setContentView(R.layout.dialog_input);

        // With the title bar gone, the title is shown by the layout's own TextView, which is
        // filled below.
        setTitle(str_title);

        title=(TextView) findViewById(R.id.Dialog_Tittle);
        title.setText(str_title);

        EditText_Input=(EditText)findViewById(R.id.EditText_Input);
        EditText_Input.setSingleLine(true);
        EditText_Input.setText(str_input);


        buttonYes=(Button) findViewById(R.id.button_yes);
        buttonYes.setSingleLine(true);

        buttonNo=(Button) findViewById(R.id.button_close);
        buttonNo.setSingleLine(true);
        buttonNo.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                MyDialogInput.this.dismiss();
            }
        });
    }
}
