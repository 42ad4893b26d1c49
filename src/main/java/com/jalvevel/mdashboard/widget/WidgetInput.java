/*
 * Control widget with a scrolling history above a one-line entry box. Pressing the keyboard's send
 * action appends the entry to the history. It then sends the entry through controlAction if it
 * passes a pattern check, or shows a toast if not, and finally hides the keyboard and clears the
 * box. showData writes incoming text into the entry box, not into the history.
 */
package com.jalvevel.mdashboard.widget;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

import java.util.regex.Pattern;

public class WidgetInput extends WidgetView {

    private EditText widget;

    /**
     * Field initialisers run after the super constructor returns, so mContext is already set here.
     */
    private final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);// 隐藏软键盘
    private TextView inputText;

    public WidgetInput(Context context, WidgetInfo data) {
        super(context, data, "Input");


        widget = new EditText(context);
        //显示信息布局
        inputText = new TextView(context);
        //整体布局
        LinearLayout view = new LinearLayout(context);
        //将线性布局设置为竖向布局,此代码必须加上
        view.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the history take the height left over after the entry box.
        lparams.weight = 1;
        //向显示信息布局中设置layoutParams
        inputText.setLayoutParams(lparams);

        //滚动条
        inputText.setMovementMethod(new ScrollingMovementMethod());
        // Bottom gravity keeps the newest appended lines in view as the history grows.
        inputText.setGravity(Gravity.BOTTOM);
        //将内容添加到布局中
        view.addView(inputText);
        //设置发送框的布局参数
        LinearLayout.LayoutParams lparams_wg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //向发送框布局中设置layoutParams
        widget.setLayoutParams(lparams_wg);
        //设置单行
        widget.setSingleLine();
        //设置为ImeOptions.IME_ACTION_SEND,必须设置
        widget.setImeOptions(EditorInfo.IME_ACTION_SEND);
        //设置字体颜色

        widget.setTextColor(getResources().getColor(R.color.colorButton));
        // Typing stops at 30 characters, the same upper bound the send pattern checks.
        widget.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        //将单行输入框添加到线性布局当中
        view.addView(widget);

        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(4, 1);
        addWidgetControl(view);

        widget.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                // Only the send action set on the box is handled. The keyboard-hiding step below
                // casts mContext to Activity, so the widget must be created with an Activity
                // context.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    //输出到显示文本中
                    //获得旧内容
                    inputText.setText(inputText.getText() + "\n" + v.getText());
                    // The entry is echoed to the history before it is checked, so rejected text
                    // appears there too.
                    String letters = v.getText().toString();
                    // Inside the brackets, \s* means whitespace or a literal asterisk. The whole
                    // text must be 1–30 letters, digits, whitespace or '*', so "led on" passes,
                    // while "led-on" and an empty entry fail.
                    String allowedText = "[a-zA-Z0-9\\s*]{1,30}";
                    boolean isAllowed = Pattern.compile(allowedText).matcher(letters).matches();
                    try {
                        if (isAllowed) {
                            //发送数据
                            controlAction(letters);
                        } else {
                            Toast.makeText(context, R.string.widgetinput_size, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.d("program", "onEditorAction: " + e.toString());
                    }
                    //隐藏软件盘
                    imm.hideSoftInputFromWindow(((Activity) mContext).getWindow().getDecorView().getWindowToken(), 0);
                    //清空发送框
                    v.setText("");
                    // Returning true marks the send action as handled; other actions return false
                    // and get default handling.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    void showData(Object value) {
        widget.setText((String) value);
    }
}
