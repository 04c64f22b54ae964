/*
 * Builds a close-button overlay around two ad web views, one for portrait and one for landscape,
 * and decides when the ad is dismissed. The constructor stacks both AdWebViews in an inner
 * container, puts a close image on top, and calls setOrientation so that only the matching web
 * view is visible. onConfigurationChanged repeats that on rotation. Dismissal runs through an
 * optional DismissDelegate, which can be triggered by the close image or by losing window focus,
 * and the ClickListener receives closeStatus on each focus loss.
 */
package net.nend.android.i.e.adview;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.nend.android.types.ClickType;
import net.nend.android.types.LoadStatus;

public class AdLayout extends RelativeLayout implements View.OnClickListener {

    public interface CompletionListener {

    }

    public interface ClickListener {

        void onStatusChanged(ClickType status);
    }

    public interface DismissDelegate {

        void dismiss();
    }

    /**
     * Four layouts built once in the constructor. The portrait pair gives a full-width container
     * with the close image at the right; the landscape pair gives a full-height container with the
     * image at the top.
     */
    private RelativeLayout.LayoutParams portraitContainerParams;
    private RelativeLayout.LayoutParams portraitImageParams;
    private RelativeLayout.LayoutParams landscapeContainerParams;
    private RelativeLayout.LayoutParams landscapeImageParams;
    private ClickListener clickListener;
    private CompletionListener completionListener;
    private ImageView imageView;
    private RelativeLayout container;
    private AdWebView portraitView;
    private AdWebView landscapeView;
    /**
     * Null until set. The close image, markClosed and a first focus loss all set it to CLOSE, and
     * onWindowFocusChanged reads it to decide whether to dismiss.
     */
    private ClickType closeStatus;
    private boolean attached;
    private DismissDelegate dismissDelegate;

    /**
     * Returns false and does nothing when no delegate has been set, so callers can tell whether a
     * dismissal happened.
     */
    public boolean tryDismiss() {
        if (dismissDelegate != null) {
            dismissDelegate.dismiss();
            return true;
        } else {
            return false;
        }
    }

    public void markClosed() {
        closeStatus = ClickType.CLOSE;
    }

    /**
     * Reports a download failure if either web view has FAILED; every other combination, SUCCESS
     * included, maps to AD_LOAD_INCOMPLETE.
     */
    public LoadStatus getStatus() {
        if (portraitView.getStatusCode() == AdWebView.StatusCode.FAILED
                || landscapeView.getStatusCode() == AdWebView.StatusCode.FAILED) {
            return LoadStatus.AD_DOWNLOAD_INCOMPLETE;
        } else {
            return LoadStatus.AD_LOAD_INCOMPLETE;
        }
    }

    /*
     * public getter/setter
     */

    public void setDismissDelegate(DismissDelegate delegate) {
        dismissDelegate = delegate;
    }

    public void setOnCompletionListener(AdLayout.CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnClickListener(AdLayout.ClickListener listener) {
        clickListener = listener;
    }

    public void setOrientation(int orientation) {
        final RelativeLayout.LayoutParams containerParams;
        final RelativeLayout.LayoutParams imageParams;
        final WebView visibleView;

        // Any other value, such as ORIENTATION_UNDEFINED, takes the landscape branch.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            containerParams = this.portraitContainerParams;
            imageParams = this.portraitImageParams;
            landscapeView.setVisibility(View.GONE);
            visibleView = portraitView;
        } else {
            containerParams = this.landscapeContainerParams;
            imageParams = this.landscapeImageParams;
            portraitView.setVisibility(View.GONE);
            visibleView = landscapeView;
        }
        // Each branch hides only the other view, so the chosen one is made visible here in case an
        // earlier call hid it.
        visibleView.setVisibility(View.VISIBLE);

        imageView.setLayoutParams(imageParams);
        container.setLayoutParams(containerParams);
        container.invalidate();
    }

    /*
     * View.OnClickListener
     */

    @Override
    public void onClick(View v) {
        // Records CLOSE before dismissing, so a later focus loss reports CLOSE instead of treating
        // the status as unset.
        closeStatus = ClickType.CLOSE;
        tryDismiss();
    }

    /*
     * Override methods
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setOrientation(newConfig.orientation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // With no status yet, focus loss counts as a close and dismisses; DOWNLOAD or INFORMATION
        // also dismiss. For example, after the close image set CLOSE, both branches are skipped
        // and only the report below runs.
        if (!hasWindowFocus) {
            if (closeStatus == null) {
                closeStatus = ClickType.CLOSE;
                tryDismiss();
            } else if ((closeStatus == ClickType.DOWNLOAD) ||
                    (closeStatus == ClickType.INFORMATION)) {
                tryDismiss();
            }

            // Runs on every focus loss, even when nothing was dismissed.
            if (clickListener != null) {
                clickListener.onStatusChanged(closeStatus);
            }
        }
    }

    protected AdLayout(Context context) {
        super(context);
        portraitContainerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        landscapeContainerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        portraitImageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        portraitImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        landscapeImageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        landscapeImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container = new RelativeLayout(context);
        portraitView = new AdWebView(context);
        landscapeView = new AdWebView(context);
        container.addView(portraitView);
        container.addView(landscapeView);
        imageView = new ImageView(context);
        imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        imageView.setOnClickListener(this);
        // Adding the container first makes the close image draw above the web views. Both start
        // with portrait params, and setOrientation then corrects them.
        addView(container, portraitContainerParams);
        addView(imageView, portraitImageParams);
        setOrientation(getResources().getConfiguration().orientation);
    }
}
