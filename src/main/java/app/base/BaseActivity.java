package app.base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
