/*
 * Overlay placed over a root view to show a loading or empty layout while disabling or re-enabling
 * that root view's whole tree. Builder.create inflates the optional empty and loading layouts into
 * it, tags them so loading and empty can find them again, adds the overlay to the root view or to
 * a descendant chosen with onParent, and starts it GONE. The tag strings are the only link between
 * the builder and the two toggles, so both sides must use the same values.
 */
package com.bratador.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.groupapp.app.R;

/**
 * This class provides a way to attach loading and
 * empty layouts to another layout. The intended use
 * is to show them while data is loading or empty.
 * This inflates the layouts dynamically handling
 * the attachment and visibility. Basically attach it
 * to your root view and forget about it.
 *
 * Attach to rootview with the builder.
 */
public class EmptyOrLoadingLayout extends FrameLayout {

    private static String TAG = EmptyOrLoadingLayout.class.getSimpleName();

    /**
     * Set only through setRootView; loading does nothing while it is null.
     */
    private View mRootView;

    public EmptyOrLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.empty_or_loading_layout, this, true);
    }

    public EmptyOrLoadingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyOrLoadingLayout(Context context) {
        this(context, null, 0);
    }

    /**
     * Without a tagged loading view this returns at once, so a layout built with no loading layout
     * ignores every call.
     */
    public void loading(boolean loading) {
        View loadingView = findViewWithTag("EMPTY_OR_LOADING_LOADING");
        View emptyView = findViewWithTag("EMPTY_OR_LOADING_EMPTY");

        if (loadingView == null) {
            return;
        }
        // Showing the loading view hides the empty view and disables the root tree; the overlay
        // sits inside that tree, so it is disabled along with it.
        if (loading && mRootView != null) {
            setVisibility(View.VISIBLE);
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
            enableView(mRootView, false);
        } else if (mRootView != null) {
            setVisibility(View.INVISIBLE);
            if (loadingView != null) {
                loadingView.setVisibility(View.INVISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
            enableView(mRootView, true);
        }
    }

    /**
     * Unlike loading, both branches re-enable the root tree, so the empty state never leaves the
     * root view disabled.
     */
    public void empty(boolean empty) {
        View emptyView = findViewWithTag("EMPTY_OR_LOADING_EMPTY");
        View loadingView = findViewWithTag("EMPTY_OR_LOADING_LOADING");
        if (emptyView == null) {
            return;
        }

        if (empty) {
            setVisibility(View.VISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.INVISIBLE);
            }
            enableView(mRootView, true);
        } else {
            setVisibility(View.INVISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.INVISIBLE);
            }
            enableView(mRootView, true);
        }
    }

    public void setRootView(View rootView) {
        this.mRootView = rootView;
    }

    /**
     * This method enables or disables a view and all its descendants
     * @param view view to enable or disable along with its children
     * @param enabled whether the views are enabled
     */
    private void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup children = (ViewGroup) view;
            for (int i = 0; i < children.getChildCount(); i++) {
                enableView(children.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The fluent setters are static and all write to one shared instance, so each build must be
     * configured and finished with create before another starts; create resets the fields
     * afterwards.
     */
    public static class Builder {
        private static Builder builder = new Builder();

        private View rootView;
        /**
         * Zero means no parent id, and the overlay goes straight onto the root view.
         */
        private int rootViewParentId;
        /**
         * Zero in either layout id skips inflating that layout.
         */
        private int emptyLayoutId;
        private int loadingLayoutId;

        public static Builder attachTo(View rootView) {
            builder.rootView = rootView;
            return builder;
        }

        public static Builder onParent(int parent) {
            builder.rootViewParentId = parent;
            return builder;
        }

        public static Builder emptyLayout(int layout) {
            builder.emptyLayoutId = layout;
            return builder;
        }

        public static Builder loadingLayout(int layout) {
            builder.loadingLayoutId = layout;
            return builder;
        }

        public static EmptyOrLoadingLayout create() {
            Context context = builder.rootView.getContext();
            EmptyOrLoadingLayout emptyOrLoadingLayout = new EmptyOrLoadingLayout(context);
            emptyOrLoadingLayout.setRootView(builder.rootView);

            // MATCH_PARENT in both directions so the overlay and its children cover the whole
            // container.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup vg = (ViewGroup) builder.rootView;
            if (vg == null) {
                Log.e(TAG, "Root view is null, panic.");
            }
            // The root view must be a ViewGroup, and when a parent id is set a descendant with
            // that id must exist, because the overlay is added to whichever group is found.
            if (builder.rootViewParentId != 0) {
                Log.d(TAG, "Using a parent view on the root view");
                vg = (ViewGroup) vg.findViewById(builder.rootViewParentId);
            }

            vg.addView(emptyOrLoadingLayout, lp);


            // The empty view is added before the loading view, so in this FrameLayout the loading
            // view draws on top when both are visible.
            if (builder.emptyLayoutId != 0) {
                View empty = LayoutInflater.from(context).inflate(builder.emptyLayoutId, emptyOrLoadingLayout, false);
                empty.setTag("EMPTY_OR_LOADING_EMPTY");
                emptyOrLoadingLayout.addView(empty, lp);
            }

            if (builder.loadingLayoutId != 0) {
                View loading = LayoutInflater.from(context).inflate(builder.loadingLayoutId, emptyOrLoadingLayout, false);
                loading.setTag("EMPTY_OR_LOADING_LOADING");
                emptyOrLoadingLayout.addView(loading, lp);
            }

            // Stays GONE until loading or empty is first called.
            emptyOrLoadingLayout.setVisibility(View.GONE);

            clearStatics();

            return emptyOrLoadingLayout;
        }

        private static void clearStatics() {
            builder.rootViewParentId = 0;
            builder.rootView = null;
            builder.emptyLayoutId = 0;
            builder.loadingLayoutId = 0;
        }
    }
}
