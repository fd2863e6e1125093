/*
 * Shows a drill-down list of categories one level at a time: a tapped row stays on top as a
 * header, its children are listed below it, and a back control climbs one level. mCategories is a
 * stack of the levels shown and mSelectedViews a stack of header rows, while rows taken out of the
 * container go to a pool that later levels reuse. Levels come from the application's category
 * manager, either as one full list (keeping roots with parent id 0 when a shop id is set) or per
 * parent through an asynchronous fetch whose result back can cancel. Selections and resets are
 * reported through OnCategorySelectedListener, and the first load through
 * OnCategoriesLoadedListener.
 */
package com.valrofen.android.ui.widgets.categories;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.R;
import com.valrofen.android.managers.category.EMSCategories;
import com.valrofen.android.managers.category.EMSCategory;
import com.valrofen.android.managers.category.EMSCategoryManager;
import com.valrofen.android.ui.category.EMPCategoryAdapter;
import com.valrofen.android.ui.category.EMSCategoryViewHolder;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoryView extends LinearLayout implements View.OnClickListener {
    private LinearLayout mContainer;
    private View mBackButton;
    private ScrollView mScrollView;
    /**
     * Stack of levels: the last entry is the list shown now, and its size is the depth that row
     * click handlers compare against.
     */
    private List<List<EMSCategory>> mCategories = new ArrayList<List<EMSCategory>>();

    private List<EMSCategory> mShopCategories;
    /**
     * Pool of rows taken out of the container, which getRecycledView hands out last-in first-out.
     */
    private List<View> mRecycleViews = new ArrayList<View>();
    /**
     * Header rows of the selected categories, one per selection, and the last one is the row kept
     * at index 0 of the container.
     */
    private List<View> mSelectedViews = new ArrayList<View>();
    private Handler mHandler;
    public OnCategorySelectedListener mListener;
    public OnCategoriesLoadedListener mLoadedListener;
    /**
     * Delay before scrolling to the top, equal to the layout transition's disappearing duration so
     * that removed rows can animate out first.
     */
    private long mScrollDelay;

    private Long mShopId = null;
    /**
     * True while a child fetch is outstanding, and during that time the child level is not yet on
     * the stack.
     */
    private boolean mLoading = false;
    /**
     * Set when back is pressed during a child fetch, so that the late result is dropped instead of
     * pushed.
     */
    private boolean mCancelledLoad = false;
    /**
     * When true, back at the root level stays visible and reports a null selection; otherwise the
     * back control is hidden at the root.
     */
    private boolean mShowBackSelectAtTop;

    private EMPCategoryAdapter mAdapter;

    private static final String TAG = CategoryView.class.getSimpleName();

    /**
     * Inflated from XML, this view has no shop id and hides back at the root level.
     */
    public CategoryView(Context context, AttributeSet attrs){
        super(context, attrs);
        setup();
    }

    public CategoryView(Context context, Long shopId){
        super(context);
        mShopId = shopId;
        mShowBackSelectAtTop = true;
        setup();
    }

    private void setupControls(){
        setOrientation(VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.category_view, this, true);

        final LayoutTransition transition = new LayoutTransition();
        // enableTransitionType exists from API 16, so older devices keep the default transition
        // types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
        }
        this.mScrollDelay = transition.getDuration(LayoutTransition.DISAPPEARING);
        this.setLayoutTransition(transition);

        this.mContainer = findViewById(R.id.categoryViewCategoryLayout);
        this.mContainer.setLayoutTransition(transition);

        this.mScrollView = findViewById(R.id.categoryViewScrollView);
        this.mScrollView.setLayoutTransition(transition);

        this.mBackButton = findViewById(R.id.categoryBackFrame);
        this.mBackButton.setOnClickListener(this);

        this.mAdapter = new EMPCategoryAdapter(getContext(), new ArrayList<EMSCategory>());
    }

    /**
     * The controls must exist before loadCategories, because its callback writes to the back
     * button and the container.
     */
    private void setup(){
        this.mHandler = new Handler();
        this.setupControls();
        this.loadCategories();
    }

    /**
     * Empties both stacks, the pool and the rows, optionally reports a null selection carrying
     * doReload, then fetches the root level again.
     */
    public void resetCategories(boolean notify, boolean doReload) {
        RennozoLog.d(TAG, "resetCategories", "entered");
        this.mSelectedViews.clear();
        this.mRecycleViews.clear();
        if(this.mCategories != null) this.mCategories.clear();
        if(this.mShopCategories != null) this.mShopCategories.clear();
        this.mContainer.removeAllViews();
        if(this.mListener != null && notify) this.mListener.onCategorySelected(null, doReload);
        this.loadCategories();
    }

    public void resetCategories(boolean doReload) {
        this.resetCategories(true, doReload);
    }

    /**
     * Back handler. While a child fetch is outstanding the top entry is still the parent level, so
     * that level is redrawn without popping; otherwise the top level is popped and the one below
     * it is redrawn. At depth 1, or during a fetch with no levels, nothing is popped and a null
     * selection is reported only when mShowBackSelectAtTop is set.
     */
    @Override
    public void onClick(View v){
        if(this.mLoading){
            // A second back while the cancelled fetch is still out has nothing left to undo.
            if(this.mCancelledLoad) return;
            this.mCancelledLoad = true;
            if(this.mCategories.size() == 0){
                if(this.mShowBackSelectAtTop) this.mListener.onCategorySelected(null);
            } else {
                this.returnToCategory(this.mCategories.get(this.mCategories.size() - 1));
            }
        } else {
            if(this.mCategories.size() == 1) {
                if(this.mShowBackSelectAtTop){
                    this.mListener.onCategorySelected(null);
                }
            } else if(this.mCategories.size() > 0) {
                this.mCategories.remove(this.mCategories.size() - 1);
                this.returnToCategory(this.mCategories.get(this.mCategories.size() - 1));
            }
        }
        // For example, going back from depth 2 to depth 1 hides the back control unless
        // mShowBackSelectAtTop is set.
        if(this.mCategories.size() == 1 && !this.mShowBackSelectAtTop) this.mBackButton.setVisibility(View.GONE);
    }

    private void loadCategories(){
        EMPApplication.getInstance().getCategoryManager().fetchCategories(null, this.mShopId, new EMSCategoryManager.Listener<List<EMSCategory>>() {
            @Override
            public void onSuccess(List<EMSCategory> categories) {
                // A null list does nothing more, so the loaded listener is not called; a failure
                // is only logged, with the same effect.
                if(categories != null) {
                    RennozoLog.d(TAG, "loadCategories", "onSuccess loaded " + categories.size() + " categories");
                    boolean hasCategories = false;
                    if(mShopId != null){
                        // For a shop, only the categories whose parent id is 0 form the root
                        // level.
                        List<EMSCategory> rootCategories = EMSCategories.extractCategories(new Long(0), categories);
                        Collections.sort(rootCategories, new Comparator<EMSCategory>() {
                            @Override
                            public int compare(final EMSCategory p1, final EMSCategory p2) {
                                return p1.getName().compareTo(p2.getName());
                            }
                        });
                        mCategories.add(rootCategories);
                        hasCategories = (rootCategories.size() > 0)?true:false;
                        // At depth 1 the back control shows only when mShowBackSelectAtTop is set.
                        mBackButton.setVisibility(((mCategories.size() == 1) && !mShowBackSelectAtTop)?View.GONE:View.VISIBLE);
                        displayCategories(rootCategories);
                    } else {
                        Collections.sort(categories, new Comparator<EMSCategory>() {
                            @Override
                            public int compare(final EMSCategory p1, final EMSCategory p2) {
                                return p1.getName().compareTo(p2.getName());
                            }
                        });
                        mCategories.add(categories);
                        hasCategories = (categories.size() > 0)?true:false;
                        mBackButton.setVisibility(((mCategories.size() == 1) && !mShowBackSelectAtTop)?View.GONE:View.VISIBLE);
                        displayCategories(categories);
                    }
                    if(mLoadedListener != null){
                        RennozoLog.d(TAG, "selectCategory", "calling onCategoriesLoaded");
                        mLoadedListener.onCategoriesLoaded(hasCategories);
                    }
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                RennozoLog.d(TAG, "loadCategories", "onFailure ");
            }
        },this);
    }

    private void loadChildCategories(final Long categoryId){
        // With the full shop list held in memory, the children are picked out at once; otherwise
        // they are fetched, and mLoading stays true until a callback runs.
        if(this.mShopCategories != null) {
            List<EMSCategory> categories = EMSCategories.extractCategories(categoryId, this.mShopCategories);
            this.mCategories.add(categories);
            this.mBackButton.setVisibility(((this.mCategories.size() == 1) && !this.mShowBackSelectAtTop)?View.GONE:View.VISIBLE);
            displayCategories(categories);
        } else {
            this.mLoading = true;
            EMPApplication.getInstance().getCategoryManager().fetchChildCategories(categoryId, this.mShopId,new EMSCategoryManager.Listener<List<EMSCategory>>() {
                @Override
                public void onSuccess(List<EMSCategory> categories) {
                    mLoading = false;
                    // A result that arrives after back was pressed is thrown away, and the flag is
                    // cleared for the next fetch.
                    if(mCancelledLoad){
                        mCancelledLoad = false;
                    } else {
                        Collections.sort(categories, new Comparator<EMSCategory>() {
                            @Override
                            public int compare(final EMSCategory p1, final EMSCategory p2) {
                                return p1.getName().compareTo(p2.getName());
                            }
                        });
                        mCategories.add(categories);
                        mBackButton.setVisibility(((mCategories.size() == 1) && !mShowBackSelectAtTop)?View.GONE:View.VISIBLE);
                        displayCategories(categories);
                    }
                }

                @Override
                public void onFailure(RennozoException ex) {
                    // An empty level keeps the stack depth in step with the header that is already
                    // shown, so back pops one level as usual. A fetch that back cancelled pushes
                    // nothing, since the view already returned.
                    if(!mCancelledLoad) mCategories.add(new ArrayList<EMSCategory>());
                    mCancelledLoad = false;
                    mLoading = false;
                }
            },this);
        }
    }

    /**
     * Builds one row per category and appends it below whatever the container already holds, which
     * is the header row at deeper levels. Each click handler captures the depth at build time, so
     * selectCategory can ignore taps on rows of a level that is no longer on top.
     */
    private void displayCategories(final List<EMSCategory> categories){
        this.mAdapter.clear();
        this.mAdapter.addAll(categories);
        for(int xx = 0; xx < categories.size(); xx++) {
            final int position = xx;
            final int level = this.mCategories.size();
            View view = this.mAdapter.getView(xx, getRecycledView(), this.mContainer);
            this.mContainer.addView(view);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBackButton.setVisibility(View.VISIBLE);
                    selectCategory(position, level, categories.get(position).getId());
                }
            });
        }
    }

    /**
     * Collapses the current level to the tapped row, turns that row into the header, scrolls to
     * the top and loads its children. Above depth 1, index 0 holds the previous header, so the
     * tapped row sits at position + 1, and the old header is removed without pooling because
     * mSelectedViews still holds it. For example, at depth 2 tapping position 3 keeps index 4,
     * drops index 0 and pools the rest.
     */
    private void selectCategory(int position, int level, Long categoryId){
        int currentLevel= this.mCategories.size();
        if(currentLevel != level) {
            RennozoLog.d(TAG, "selectCategory", "currentLevel=" + currentLevel + " clicked level=" + level);
        } else {
            // remove all other visible categories
            int diff = (this.mCategories.size() > 1)?1:0;
            for(int xx = (this.mContainer.getChildCount() - 1); xx > -1; xx--) {
                if(xx != (position + diff)) {
                    if(diff == 1 && xx == 0) {
                        this.mContainer.removeViewAt(xx);
                    } else {
                        this.recycleView(this.mContainer.getChildAt(xx));
                    }
                } else {
                    this.mSelectedViews.add(this.mContainer.getChildAt(xx));
                    EMSCategoryViewHolder holder = (EMSCategoryViewHolder) this.mContainer.getChildAt(xx).getTag();
                    holder.arrow.setVisibility(View.GONE);
                    holder.select.setVisibility(View.VISIBLE);
                    // Tapping the header reports its category. While the child fetch is
                    // outstanding the header's level is the top entry (size - 1), and once the
                    // children are pushed it is the entry below (size - 2); at depth 1 during a
                    // fetch the size check blocks the report.
                    this.mContainer.getChildAt(xx).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mListener != null && mCategories.size() > 1) {
                                int categoryIndex = (mLoading)?mCategories.size() - 1:mCategories.size() - 2;
                                mListener.onCategorySelected(mCategories.get(categoryIndex).get(position));
                            }
                        }
                    });
                }
            }
            this.mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(0,0);
                }
            },this.mScrollDelay);
            // Runs after the delayed scroll is queued, so the scroll lands on the collapsed layout
            // whether the children arrive at once or later.
            this.loadChildCategories(categoryId);
        }
    }

    /**
     * Redraws a level around the current header instead of rebuilding it. Rows after index 0 are
     * pooled, the header's entry is popped from mSelectedViews while its row stays in place, and
     * the header before it, if any, is put back at index 0 (offset 1). The caller passes the level
     * to show, which is already the top of mCategories.
     */
    private void returnToCategory(final List<EMSCategory> categories){
        final EMSCategoryViewHolder holder = (EMSCategoryViewHolder) this.mContainer.getChildAt(0).getTag();
        // remove all other categories
        for(int xx = (this.mContainer.getChildCount() - 1); xx > 0; xx--) {
            this.recycleView(this.mContainer.getChildAt(xx));
        }
        this.mSelectedViews.remove(this.mSelectedViews.size() - 1);
        int offset = 0;
        if(this.mSelectedViews.size() > 0) {
            offset = 1;
            this.mContainer.addView(this.mSelectedViews.get(this.mSelectedViews.size() - 1),0);
        }

        this.mAdapter.clear();
        this.mAdapter.addAll(categories);

        for(int xx = 0; xx < categories.size(); xx++){
            final int position = xx;
            final int level = this.mCategories.size();
            View itemView = null;
            // Rows other than the header's category are inserted at xx + offset, which pushes the
            // header down, so when its own item comes up it already sits at xx + offset. For
            // example, with offset 0 and the header for item 2, inserting items 0 and 1 moves it
            // from index 0 to index 2.
            if(this.mAdapter.getItemId(xx) != holder.categoryId) {
                itemView = this.mAdapter.getView(xx, getRecycledView(), this.mContainer);
                this.mContainer.addView(itemView, xx + offset);
            } else {
                itemView = this.mContainer.getChildAt(xx + offset);
                holder.select.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.VISIBLE);
                // Looper.prepare throws a RuntimeException on a thread that already has a looper,
                // such as the UI thread, so that exception is ignored here.
                try {
                    Looper.prepare();
                } catch(RuntimeException rex) {
                    // some reason already prepared
                }
                final String catText = this.mAdapter.getItem(xx).getName();
                // Sets the header's label to the item's name after 25 ms, through the handler
                // created in setup.
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.text.setText(catText);
                    }
                },25);

            }
            // Each row, the restored header included, gets a fresh select handler bound to the
            // current depth, which replaces the header's report-selection handler.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBackButton.setVisibility(View.VISIBLE);
                    selectCategory(position, level, categories.get(position).getId());
                }
            });
        }
    }

    /**
     * Views are pooled before they are removed; rows removed through removeViewAt are not pooled.
     */
    private void recycleView(View oldView){
        this.mRecycleViews.add(oldView);
        this.mContainer.removeView(oldView);
    }

    /**
     * Returns the most recently pooled row, or null when the pool is empty, which leaves the
     * adapter no view to reuse.
     */
    private View getRecycledView(){
        View view = null;
        if(this.mRecycleViews.size() > 0){
            view = this.mRecycleViews.get(this.mRecycleViews.size() - 1);
            this.mRecycleViews.remove(this.mRecycleViews.size() - 1);
        }
        return view;
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener){
        this.mListener = listener;
    }

    public void setOnCategoryLoadedListener(OnCategoriesLoadedListener listener){
        this.mLoadedListener = listener;
    }

    public interface OnCategoriesLoadedListener {
        void onCategoriesLoaded(boolean hasCategories);
    }

    /**
     * Back at the root and header taps use the one-argument form, and only resetCategories uses
     * the form with doReload.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(EMSCategory selected);
        void onCategorySelected(EMSCategory selected, boolean doReload);
    }
}
