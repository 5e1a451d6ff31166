/*
 * Hosts a ComposeFragment under a toolbar and guards leaving the screen. Both back paths ask the
 * fragment for unsaved changes and, if there are any, run the leave action only after the user
 * confirms a discard dialog. The fragment is created once with the launching intent's extras and
 * found again by its "compose" tag after recreation. finish records the time spent on the composed
 * item with SectionViewUsageTracker before closing.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.section.ItemUsage;
import flipboard.gui.section.SectionViewUsageTracker;

public class ComposeActivity extends FlipboardActivity {
    ComposeFragment composeFragment;
    FLToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ComposeActivity");
        // An aborted create still calls super.onCreate, which Activity requires, but sets nothing
        // else up. composeFragment stays null, which send and the back handlers check for.
        if (isFinishing() || this.abortCreate) {
            super.onCreate(null);
            return;
        }
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(R.color.transparent);
        setContentView(R.layout.activity_compose);
        // Binding must follow setContentView so the toolbar exists before setToolbar uses it.
        ButterKnife.bind(this);
        setToolbar(this.toolbar);
        this.toolbar.setDividerEnabled(true);
        if (savedInstanceState == null) {
            this.composeFragment = new ComposeFragment();
            this.composeFragment.setArguments(this.getIntent().getExtras());
            this.getSupportFragmentManager().beginTransaction().add(R.id.container, this.composeFragment, "compose").commit();
        } else {
            // After recreation the fragment manager has restored the fragment; adding a new one
            // would leave two.
            this.composeFragment = (ComposeFragment) this.getSupportFragmentManager().findFragmentByTag("compose");
        }
    }

    public void send(View v) {
        if (this.composeFragment != null) {
            this.composeFragment.send();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.composeFragment != null && this.composeFragment.hasUnsavedChanges()) {
            this.showDiscardDialog(new Runnable() {
                @Override
                public void run() {
                    // Calling ComposeActivity.super from the runnable skips this override, which
                    // would otherwise show the dialog again.
                    ComposeActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onBackOrHome() {
        final Runnable onBackHome = new Runnable() {
            @Override
            public void run() {
                // If launched from inside the app this just goes back. Otherwise it opens the
                // launch activity with clear-top and single-top flags so the user lands in the
                // app.
                if (ComposeActivity.this.launchedFromApp) {
                    ComposeActivity.super.onBackPressed();
                } else {
                    Intent intent = LaunchActivity.getLaunchIntent(ComposeActivity.this);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ComposeActivity.this.navigateTo(intent);
                }
            }
        };
        if (this.composeFragment != null && this.composeFragment.hasUnsavedChanges()) {
            this.showDiscardDialog(onBackHome);
        } else {
            onBackHome.run();
        }
    }

    final void showDiscardDialog(final Runnable action) {
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(R.string.are_you_sure);
        dialog.setMessage(R.string.post_confirmation_message);
        dialog.setPositiveButton(R.string.post_confirmation_yes);
        dialog.setNegativeButton(R.string.post_confirmation_no);
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public final void onPositiveButtonClicked(DialogFragment dialog) {
                action.run();
            }
        };
        // Only the positive button runs the action; the negative button leaves the user in
        // compose.
        dialog.show(this.getSupportFragmentManager(), "data_loss");
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Usage is the accumulated activeTime plus the current resumed stretch, if any. For
        // example, activeTime 4000 resumed 1500 ms ago gives 5500.
        long itemExitUsage = 0 + this.activeTime;
        if (this.resumeTime > 0) {
            itemExitUsage += System.currentTimeMillis() - this.resumeTime;
        }
        if (this.composeFragment != null && this.composeFragment.item != null) {
            SectionViewUsageTracker.instance.addUsage(new ItemUsage(this.composeFragment.item, itemExitUsage));
        }
        // A result with an empty intent is set on every finish.
        setResult(-1, data);
        super.finish();
    }

    @Override
    public final String getPageId() {
        return "compose";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ComposeActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ComposeActivity");
        super.onStart();
    }
}
