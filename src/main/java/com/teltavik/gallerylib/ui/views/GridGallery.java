/*
 * Shows a grid of items that the auth and database controllers load, inside a RelativeLayout.
 * Every constructor leads into init, which shows a non-cancelable progress dialog, registers the
 * two observers with their controllers, starts sign-in, reads the styled attributes, inflates the
 * layouts and has the children strategy find the RecyclerView. A successful sign-in makes the auth
 * observer request the initial list. The database observer then attaches a new adapter and the
 * grid layout manager and dismisses the dialog, or reports a failure with a toast. Scrolling to
 * the last item asks the database controller for the next page.
 */
package com.teltavik.gallerylib.ui.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations.FirebaseAuthAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations.FirebaseAuthAnonymousController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabaseAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.controllers.async.IAsyncTaskObserver;
import com.teltavik.gallerylib.ui.adapters.RecyclerViewAdapter;
import com.teltavik.gallerylib.ui.commands.OnClickCommand;
import com.teltavik.gallerylib.ui.layoutmanagers.CustomGridLayoutManager;

import java.util.List;

/**
 * Gallery that shows items loaded from Firebase in a grid backed by a RecyclerView.
 */
public class GridGallery extends RelativeLayout implements Gallery {

    private static final String CLASS_TAG = "Gallery";

    private int gridSpan; // Defines the span of the grid.

    private int cardLayoutId; // Defines the xml layout that a card follows.

    /**
     * Each RecyclerViewAdapter built in the database observer receives this value. Replacing the
     * field later does not reach an adapter that already exists, so set the command before the
     * list arrives.
     */
    private OnClickCommand onClickCommand;

    private int recyclerMergeLayoutId; // Defines the xml layout for the views of the Gallery.
    private CardView recyclerCardView; // Recycler View container.
    private RecyclerView recyclerView;
    private CustomGridLayoutManager recyclerCustomGridLayoutManager;
    private RecyclerViewAdapter recyclerViewAdapter;

    private int galleryLayoutId; // To handle Recycler View containers.

    /**
     * The auth observer starts the database load after sign-in. The database observer fills and
     * refreshes the grid.
     */
    private IAsyncTaskObserver fbAuthObserver;
    private IAsyncTaskObserver fbDatabaseObserver;

    private FirebaseAuthAbstractController fbAuthController;
    private FirebaseDatabaseAbstractController fbDatabaseController;

    private ProgressDialog progressDialog;

    private boolean scrollableByDefault;

    private int galleryWeightSum;
    private int recyclerWeight;

    /**
     * Finds and configures the RecyclerView. init runs it only after the styled attributes are
     * read, because it uses the span, scroll flag, weights and merge layout set there.
     */
    private ChildrenSetupStrategy childSetupAlg;

    private int scrollState;

    public GridGallery(Context context) {
        super(context);

        Log.d(GridGallery.CLASS_TAG, "GridGallery: Using dummy attribute list.");

        // Reads a bundled XML resource as the attribute set, so init has something to pass to
        // obtainStyledAttributes. Each attribute the set lacks takes the default given in init.
        // The parser is closed only after init has read from it.
        XmlResourceParser dummy = context.getResources().getXml(R.xml.dummy);
        this.init(context, Xml.asAttributeSet(dummy));
        dummy.close();
    }

    public GridGallery(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.init(context, attributeSet);
    }

    public GridGallery(Context context, AttributeSet attributeSet, int defaultStyle) {
        // defaultStyle reaches only the RelativeLayout constructor, because init reads the gallery
        // attributes with a default style and resource of 0.
        super(context, attributeSet, defaultStyle);

        this.init(context, attributeSet);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GridGallery(Context context, AttributeSet attributeSet, int defaultStyle, int defaultStyleRes) {
        super(context, attributeSet, defaultStyle, defaultStyleRes);

        this.init(context, attributeSet);
    }

    private void init(Context context, AttributeSet set) {
        // Setting up progress dialog.
        progressDialog = new ProgressDialog(getContext());

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading images...");
        // The dialog is shown before sign-in starts and is dismissed by the database observer, by
        // a failed sign-in, or when the view leaves its window.
        progressDialog.show();

        childSetupAlg = new DefaultChildrenStrategy();

        fbAuthController = new FirebaseAuthAnonymousController();
        fbDatabaseController = new FirebaseDatabasePhotoDBItemController(20);

        // Observer to make available a callback sequence.
        fbAuthObserver = new DefaultAsyncAuthTaskObserver();
        fbDatabaseObserver = new DefaultAsyncDatabaseTaskObserver();
        // Both observers are registered before signIn is called below, so the controllers' reports
        // have a receiver from the moment loading starts.
        fbAuthController.registerControllerObserver(fbAuthObserver);
        fbDatabaseController.registerControllerObserver(fbDatabaseObserver);

        // By default, clicking an item only logs its index.
        setOnClickCommand(new DefaultClickCommand());

        // Starting point for data acquisition process.
        fbAuthController.signIn();

        // The TypedArray must be recycled once read. The finally block does this even if inflating
        // the gallery layout throws.
        TypedArray arr = context.getTheme().obtainStyledAttributes(set,
                R.styleable.GridGallery, 0, 0);

        try {
            // Without gridSize the grid has 2 columns. Both weights default to 0, which leaves the
            // recycler's inflated layout params untouched.
            gridSpan = arr.getInteger(R.styleable.GridGallery_gridSize, 2);

            cardLayoutId = arr.getResourceId(R.styleable.GridGallery_cardLayout, R.layout.gallery_card);

            recyclerMergeLayoutId = arr.getResourceId(R.styleable.GridGallery_recyclerLayout, R.layout.gallery_recycler);

            scrollableByDefault = arr.getBoolean(R.styleable.GridGallery_scrollableByDefault, true);

            galleryLayoutId = arr.getResourceId(R.styleable.GridGallery_galleryLayout, R.layout.gallery_layout);

            galleryWeightSum = arr.getInteger(R.styleable.GridGallery_galleryWeightSum, 0);

            recyclerWeight = arr.getInteger(R.styleable.GridGallery_recyclerWeight, 0);

            // Because this view is the root, View.inflate attaches the gallery layout's views as
            // children of this view. setupChildren then adds the recycler layout after them.
            inflate(getContext(), galleryLayoutId, this);

            Log.d(GridGallery.CLASS_TAG, "init: gridSpan=" + gridSpan);
            Log.d(GridGallery.CLASS_TAG, "init: cardLayoutId=" + cardLayoutId);
            Log.d(GridGallery.CLASS_TAG, "init: recyclerMergeLayoutId=" + recyclerMergeLayoutId);
            Log.d(GridGallery.CLASS_TAG, "init: scrollableByDefault=" + scrollableByDefault);
        } finally {
            arr.recycle();
        }

        // Runs last because it needs gridSpan, scrollableByDefault, recyclerMergeLayoutId and both
        // weights from the block above.
        childSetupAlg.setupChildren();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        progressDialog.dismiss();
    }

    @Override
    public Bitmap getImageAtPosition(int index) {
        return null;
    }

    @Override
    public Object getItemAtPosition(int index) {
        // Returns the item only when 0 <= index < size. With 3 items, index 3 or -1 gives null, as
        // does a null list from the controller.
        List items = (List) fbDatabaseController.getItems();

        if (items != null && index >= 0 && index < items.size())
            return items.get(index);

        return null;
    }

    /**
     * Returns a reference to the list of items loaded by the database controller.
     *
     * @return a list of items. A casting must be performed by the user.
     *
     * See also {@link FirebaseDatabasePhotoDBItemController}
     */
    @Override
    public List getAllItems() {
        // The controller's value is returned as is, with no null check, so callers get null
        // whenever the controller holds no list.
        return (List) fbDatabaseController.getItems();
    }

    @Override
    public void setOnClickCommand(OnClickCommand command) {
        onClickCommand = command;
    }

    private interface ChildrenSetupStrategy {
        void setupChildren();
    }

    private class DefaultChildrenStrategy implements ChildrenSetupStrategy {

        private static final String CLASS_TAG = "DefaultChildrenStrat";

        DefaultChildrenStrategy() {
            Log.d(DefaultChildrenStrategy.CLASS_TAG, "DefaultChildrenStrategy: Using default alg for children setup.");
        }

        @Override
        public void setupChildren() {
            Log.d(DefaultChildrenStrategy.CLASS_TAG, "setupChildren: Starting to look for views.");

            // The manager is created here but attached to the RecyclerView only when the database
            // observer receives a list.
            recyclerCustomGridLayoutManager = new CustomGridLayoutManager(getContext(), gridSpan);
            recyclerCustomGridLayoutManager.setScrollEnabled(scrollableByDefault);

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is true, so the inflated views become direct children of this gallery.
            inflater.inflate(recyclerMergeLayoutId, GridGallery.this, true);

            // Only direct children are checked, not nested views. If several of them are
            // RecyclerViews, the last one found is kept.
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);

                if (child instanceof RecyclerView) {
                    recyclerView = (RecyclerView) child;
                    // When both weights are positive the recycler is full width and wraps its
                    // height. This view is a RelativeLayout, which has no weights, so the two
                    // values serve only as this gate.
                    if (galleryWeightSum > 0 && recyclerWeight > 0) {
                        child.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT));
                    }
                }
            }

            // Without a RecyclerView the gallery has nowhere to show items, so construction fails
            // here.
            if (recyclerView == null) {
                Log.d(DefaultChildrenStrategy.CLASS_TAG, "setupChildren: No recycler view detected.");
                throw new NullPointerException("A recycler view was not specifed in the layout for the gallery_info_panel.");
            }

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Asks for the next page once the last item is visible. With 20 items loaded,
                    // a last visible position of 19 gives 20 == 19 + 1, so pageForward runs. It
                    // runs again on every scroll callback while that stays true.
                    if ((fbDatabaseController.getItems().size() ==
                            (recyclerCustomGridLayoutManager.findLastVisibleItemPosition() + 1))) {
                        // end has been reached.
                        fbDatabaseController.pageForward("");
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    scrollState = newState;
                }
            });

            Log.d(DefaultChildrenStrategy.CLASS_TAG, "setupChildren: Setting up the Grid Layout Manager");
        }
    }

    private class DefaultClickCommand implements OnClickCommand {

        private static final String CLASS_TAG = "DefClickCmd";

        @Override
        public void onClickCommand(int index) {
            Log.d(DefaultClickCommand.CLASS_TAG, "onClickCommand: current index is=" + index);
        }
    }

    private class DefaultAsyncDatabaseTaskObserver implements IAsyncTaskObserver {

        private static final String CLASS_TAG = "DefAsyncDbTaskObs";

        @Override
        public void notifySuccess(Object... params) {
            Log.d(DefaultAsyncDatabaseTaskObserver.CLASS_TAG, "notifySuccess: Database reported a success.");

            // A null list means parsing failed. The grid then stays empty and the failure is shown.
            List items = (List) fbDatabaseController.getItems();

            if (items != null) {
                Log.d(DefaultAsyncDatabaseTaskObserver.CLASS_TAG, "notifySuccess: Database reported a success.");
                // A new adapter is built on each success from the controller's list and the
                // current click command. Setting the layout manager here also applies the span and
                // scroll flag chosen in setupChildren.
                recyclerViewAdapter = new RecyclerViewAdapter(getContext(), items, onClickCommand);

                recyclerView.setAdapter(recyclerViewAdapter);
                recyclerView.setLayoutManager(recyclerCustomGridLayoutManager);
                recyclerViewAdapter.notifyDataSetChanged();

                // The dialog is dismissed here only when a list exists. In the null branch,
                // notifyFailure dismisses it.
                progressDialog.dismiss();
            } else {
                Log.d(DefaultAsyncDatabaseTaskObserver.CLASS_TAG, "notifySuccess: Something went wrong when parsing the data.");
                notifyFailure();
            }
        }

        @Override
        public void notifyFailure(Object... params) {
            Log.d(DefaultAsyncDatabaseTaskObserver.CLASS_TAG, "notifyFailure: Database reported a failure.");

            // The toast appears only while the dialog is showing. So once a load has succeeded, or
            // a failure has already been reported, later failures only log.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), R.string.grid_gallery_db_failure_message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void notifyChange(Object... params) {
            Log.d(DefaultAsyncDatabaseTaskObserver.CLASS_TAG, "notifyChange: Database reported a change.");

            // Asks the adapter built in notifySuccess to rebind all its items, without building a
            // new adapter.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private class DefaultAsyncAuthTaskObserver implements IAsyncTaskObserver {

        private static final String CLASS_TAG = "DefAsyncAuthTaskObs";

        @Override
        public void notifySuccess(Object... params) {
            Log.d(DefaultAsyncAuthTaskObserver.CLASS_TAG, "Auth reported a success.");

            // Data loading starts only after a successful sign-in. After an auth failure no
            // database request is made, and the failure is shown.
            fbDatabaseController.setupInitialList("");
        }

        @Override
        public void notifyFailure(Object... params) {
            Log.d(DefaultAsyncAuthTaskObserver.CLASS_TAG, "Auth reported a failure.");
            // Shown as the database observer shows a failed load.
            fbDatabaseObserver.notifyFailure();
        }

        @Override
        public void notifyChange(Object... params) {
            Log.d(DefaultAsyncAuthTaskObserver.CLASS_TAG, "Auth reported a change.");
        }
    }
}
