/*
 * Full-screen cover inflated from the cover layout, with an image, a text area, retry and update
 * buttons, and a progress bar. Each button forwards its clicks to an action through
 * ClickForward. reset() returns the cover to a visible, opaque, idle look with text and progress
 * hidden.
 */
package app.update;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import me.briveno.corvise.MainActivity;
import me.briveno.corvise.R;

public final class CoverView extends FrameLayout {
    public ViewPropertyAnimator animator;
    public final ImageView cover;
    public final View words;
    public final TextView text;
    public final Button retry;
    public final Button update;
    public final ProgressBar progress;

    public CoverView(MainActivity mainActivity, Function0 retryAction, Function0 updateAction) {
        super(mainActivity);
        View.inflate(mainActivity, R.layout.cover, this);
        this.cover = (ImageView) findViewById(R.id.cover_raven);
        this.words = findViewById(R.id.cover_words);
        this.text = (TextView) findViewById(R.id.cover_text);
        Button button = (Button) findViewById(R.id.cover_retry);
        button.setOnClickListener(new ClickForward(retryAction, 0));
        this.retry = button;
        Button button2 = (Button) findViewById(R.id.cover_update);
        button2.setOnClickListener(new ClickForward(updateAction, 1));
        this.update = button2;
        this.progress = (ProgressBar) findViewById(R.id.cover_way);
        // Being clickable makes the cover consume touches, so views underneath do not receive
        // them.
        setClickable(true);
    }

    public final void reset() {
        ViewPropertyAnimator viewPropertyAnimator = this.animator;
        if (viewPropertyAnimator != null) {
            // A running animation is cancelled first so it cannot change alpha after reset sets it
            // to 1.
            viewPropertyAnimator.cancel();
        }
        this.animator = null;
        setAlpha(1.0f);
        // The words and the progress bar are hidden, and progress goes back to 0.
        setVisibility(View.VISIBLE);
        this.words.setVisibility(View.GONE);
        this.progress.setVisibility(View.GONE);
        this.progress.setProgress(0);
    }
}
