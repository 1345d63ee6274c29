/*
 * Takes free-text feedback. A tap on the button rejects blank input with a toast; otherwise it
 * shows a thank-you toast and finishes the screen.
 */
package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.R;
import com.example.zuizhongban.util.Toast;

public class SuggestionActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et;
    private Button btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sug);

        initView();
    }

    private void initView(){
        et = findViewById(R.id.et);
        btn = findViewById(R.id.btn);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity is the click listener itself, so the view id decides which action runs.
        if (v.getId() == R.id.btn){
                submit();
        }
    }

    private void submit(){
        // Trimming makes whitespace-only input count as empty.
        String suggestion = et.getText().toString().trim();
        if(TextUtils.isEmpty(suggestion)){
            Toast.makeText(this,"请输入",Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this,"我们已收到，感谢您的反馈",Toast.LENGTH_SHORT).show();
        finish();
    }
}
