package ads.manager;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

// How an app uses the library: load the ad config, then show a splash ad over its content view
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        AdConfigManager.getInstance().init(this);
        SplashManager.getInstance().loadSplash();
    }
}
