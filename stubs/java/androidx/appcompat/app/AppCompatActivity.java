package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity (no registry here serves AndroidX): a
 * platform Activity with the members this app calls. Result launchers start the activity for a
 * result under their own request code and hand the result to their callback; back presses reach
 * the callbacks of the back dispatcher first; the action bar is the platform one.
 */
public class AppCompatActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 0x100;
    private final List<ActivityResultCallback<ActivityResult>> resultCallbacks = new ArrayList<>();
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher();

    public ActivityResultLauncher<Intent> registerForActivityResult(
            ActivityResultContracts.StartActivityForResult contract,
            ActivityResultCallback<ActivityResult> callback) {
        int requestCode = FIRST_REQUEST_CODE + resultCallbacks.size();
        resultCallbacks.add(callback);
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                startActivityForResult(input, requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < resultCallbacks.size()) {
            resultCallbacks.get(index).onActivityResult(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        if (!onBackPressedDispatcher.dispatch()) {
            super.onBackPressed();
        }
    }
}
