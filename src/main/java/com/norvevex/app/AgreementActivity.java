/*
 * Shows a fixed summary of the rules. Tapping agree opens registration and closes this screen, so
 * the back key cannot return to it.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        ((TextView) findViewById(R.id.tv_agreement_brief)).setText("欢迎来到「晚风局」\n\n"
                + "1. 发布或参与一个局，需要先在钱包里放 20 个水蜜桃（1 元 1 个）作为底仓。\n"
                + "2. 参与后开一个聊天室，聊天室里不能发联系方式。\n"
                + "3. 聊够之后进行 30 秒视频核验，双方都同意才开 5 分钟自由交流。\n"
                + "4. 爽约、造假会扣信用分，扣到下限账号会被清退。\n\n"
                + "点「同意」表示你已满 18 岁，并同意以上规则。");

        // This button is the screen's only way forward; finish removes the rules page from the
        // back stack.
        findViewById(R.id.btn_agree).setOnClickListener(v -> {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        });
    }
}
