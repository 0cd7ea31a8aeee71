/*
 * Scans a barcode or QR code, or accepts a typed code, and returns it to the caller through
 * setResult. A zxing CaptureFragment fills the container and reports through analyzeCallback. The
 * optional hint extra replaces the on-screen prompt, and the callback extra is copied unchanged
 * into every result so the caller knows which page function to call. Results carry result_type 1
 * with the text, or 2 with an empty string, always with RESULT_OK; the cancel button finishes
 * without a result.
 */
package cc.dormerex.purchaser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class QrCaptureActivity extends AppCompatActivity {
    
    public static final String EXTRA_HINT = "hint";
    public static final String EXTRA_CALLBACK = "callback";
    
    /**
     * Torch state, which starts off. Each tap flips it, updates the icon and passes it to
     * CodeUtils.
     */
    boolean lightEnabled = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_capture);
        
        CaptureFragment captureFragment = new CaptureFragment();
        // Gives the camera preview the custom fragment layout.
        CodeUtils.setFragmentArgs(captureFragment, R.layout.fragment_qr_capture);
        // analyzeCallback is a field set when the activity is constructed, so it already exists
        // when onCreate runs.
        captureFragment.setAnalyzeCallback(analyzeCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_zxing_container, captureFragment).commit();

        Intent intent = getIntent();
        if (intent != null) {
            String hint = intent.getStringExtra(EXTRA_HINT);
            // Without the hint extra, the layout keeps its own prompt text.
            if (hint != null) {
                TextView textViewHint = findViewById(R.id.textViewHint);
                textViewHint.setText(hint);
            }
        }

        // Finishing without setResult gives the caller a null result intent, which MainActivity
        // ignores.
        findViewById(R.id.textViewCancel).setOnClickListener(v -> finish());
        findViewById(R.id.layout_manual).setOnClickListener(v -> {
            EditText editText = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle("手动输入条码内容")
                    .setView(editText)
                    .setPositiveButton("确定", (dialog, which) -> {
                        // Typed input is reported as type 1, the same as a successful scan, so the
                        // caller cannot tell the two apart. Empty input is still sent.
                        Intent result = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_type", 1);
                        bundle.putString("result_string", editText.getText().toString());
                        String callbackJsName = getIntent().getStringExtra(EXTRA_CALLBACK);
                        if (callbackJsName != null)
                            bundle.putString(EXTRA_CALLBACK, callbackJsName);
                        result.putExtras(bundle);
                        setResult(RESULT_OK, result);
                        finish();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
        findViewById(R.id.layout_torch).setOnClickListener(v -> {
            lightEnabled = !lightEnabled;
            // Looks up the icon inside the clicked torch layout, not the whole activity.
            ImageView torch = v.findViewById(R.id.imageViewTorch);
            torch.setImageResource(lightEnabled ? R.mipmap.ic_torch_on : R.mipmap.ic_torch_off);
            CodeUtils.isLightEnable(lightEnabled);
        });
    }
    
    /**
     * Both outcomes finish the activity. A failed analysis still reports RESULT_OK and differs
     * only by result_type 2 with an empty string.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            String callbackJsName = getIntent().getStringExtra(EXTRA_CALLBACK);
            if (callbackJsName != null)
                bundle.putString(EXTRA_CALLBACK, callbackJsName);
            resultIntent.putExtras(bundle);
            QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
            finish();
        }
        
        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            String callbackJsName = getIntent().getStringExtra(EXTRA_CALLBACK);
            if (callbackJsName != null)
                bundle.putString(EXTRA_CALLBACK, callbackJsName);
            resultIntent.putExtras(bundle);
            QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
            finish();
        }
    };
}
