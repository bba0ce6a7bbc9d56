// Stand-in for appcompat's AppCompatActivity: the real classes can't run without R classes built
// from the resources of appcompat and its sibling AARs. PushActivity needs only an Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
