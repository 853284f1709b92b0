/* Stand-in for the uni-app host (not the real host): io.dcloud.PandoraEntry, the host's main screen.
 * Its content is the page's root view; it owns the page's UniSDKInstance and passes its pause,
 * resume and destroy to the modules created for it. */
package io.dcloud;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class PandoraEntry extends AppCompatActivity {
    private UniSDKInstance mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        mInstance = new UniSDKInstance(this, root);
    }

    public UniSDKInstance getUniSDKInstance() {
        return mInstance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInstance.onActivityResume();
    }

    @Override
    protected void onPause() {
        mInstance.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mInstance.onActivityDestroy();
        super.onDestroy();
    }
}
