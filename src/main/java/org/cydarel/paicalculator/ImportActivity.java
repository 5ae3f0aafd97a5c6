/*
 * Screen that shows a bundled HTML page and lets the user pick a database file, then returns the
 * chosen document Uri to the activity that started it. The picker result comes back through an
 * ActivityResultLauncher registered in onCreate. A successful pick sets RESULT_OK with the Uri as
 * intent data before finishing. A floating action button opens the picker. It is animated on entry
 * and pulses until the user acknowledges the snackbar, picks a file or leaves the screen, and
 * onResume restarts the pulse. Backing out reports RESULT_CANCELED.
 */
package org.cydarel.paicalculator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class ImportActivity extends AppCompatActivity {

    private ActivityResultLauncher<Intent> filePickerLauncher;
    private FloatingActionButton fab;
    private TextView fabLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        WebView webView = findViewById(R.id.webview_import);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/gadgetbridge_import.html");

        // Get references to views
        fab = findViewById(R.id.fab_choose_db);
        fabLabel = findViewById(R.id.fab_label);

        fab.setOnClickListener(v -> openFilePicker());

        // Make the FAB more prominent with animations
        makeFabProminent();

        // Registration must happen before the activity reaches STARTED, which onCreate guarantees.
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick or a null Uri leaves this screen open with no result set.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        Uri sourceUri = data.getData();
                        if (sourceUri != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setData(sourceUri);
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * The entrance animation, pulse and snackbar all start together from onCreate; the entrance
     * waits 500 ms before growing the button.
     */
    private void makeFabProminent() {
        // Animate the FAB entrance
        animateFabEntrance();

        // Start pulsating animation
        startPulsatingAnimation();

        // Show initial instruction
        showInitialInstruction();
    }

    /**
     * The entrance uses a property animator on scale, separate from the view Animation used for
     * pulsing, so clearAnimation does not stop it. The label fades in only once the button has
     * reached full size.
     */
    private void animateFabEntrance() {
        // Initially hide the FAB
        fab.setScaleX(0f);
        fab.setScaleY(0f);
        fabLabel.setAlpha(0f);

        // Animate the FAB appearance
        fab.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(800)
                .setInterpolator(new BounceInterpolator())
                .setStartDelay(500)
                .withEndAction(() -> {
                    // Show the label after FAB animation
                    fabLabel.animate()
                            .alpha(1f)
                            .setDuration(500)
                            .start();
                })
                .start();
    }

    /**
     * Scales between 100% and 115% around the centre while fading to 70% opacity, reversing every
     * 800 ms forever. The label fades between 60% and 100% on a 1200 ms cycle.
     */
    private void startPulsatingAnimation() {
        // Create pulsating effect
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation.setDuration(800);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.REVERSE);

        // Add fade pulsating effect
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.7f);
        alphaAnimation.setDuration(800);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // Combine animations
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        fab.startAnimation(animationSet);

        // Also animate the label with gentler pulsing
        AlphaAnimation labelAlpha = new AlphaAnimation(0.6f, 1.0f);
        labelAlpha.setDuration(1200);
        labelAlpha.setRepeatCount(Animation.INFINITE);
        labelAlpha.setRepeatMode(Animation.REVERSE);
        fabLabel.startAnimation(labelAlpha);
    }

    private void showInitialInstruction() {
        // Show a Snackbar with instructions
        Snackbar snackbar = Snackbar.make(fab, "Tap the button to load your data",
                Snackbar.LENGTH_LONG);
        // The action clears the pulse, but onResume restarts it after any pause.
        snackbar.setAction("GOT IT", v -> {
            // Stop animations once user acknowledges
            fab.clearAnimation();
            fabLabel.clearAnimation();
        });
        snackbar.show();
    }

    /**
     * Clears the pulse first, so on return onResume finds no animation and restarts it.
     */
    private void openFilePicker() {
        // Stop animations while picking file
        fab.clearAnimation();
        fabLabel.clearAnimation();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type together with EXTRA_MIME_TYPES narrows the picker to the listed
        // SQLite-style types. CATEGORY_OPENABLE keeps to documents that can be opened as streams.
        intent.setType("*/*");
        String[] mimeTypes = {"application/octet-stream", "application/sqlite",
                "application/x-sqlite3", "application/vnd.sqlite3"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_TITLE, "Select Your Data File");
        filePickerLauncher.launch(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restart animations when returning to activity
        if (fab != null && fab.getAnimation() == null) {
            // The pulse started in onCreate is still attached on the first resume, so it is not
            // doubled.
            startPulsatingAnimation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop animations when leaving activity
        if (fab != null) {
            fab.clearAnimation();
        }
        if (fabLabel != null) {
            fabLabel.clearAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, since a result set after finishing
        // is not delivered.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
