/*
 * Shows one category's collection as a list whose first two rows, pov_top and pov_bottom, form a
 * pov header, and keeps the pov open or closed to match how the list is scrolled. onCreate reads
 * the category id and saved app state from the arguments, onCreateView sets up the list hidden,
 * and onActivityCreated builds the data-loaded listener before loadCollection fills an adapter
 * from cached pov items or from a fetched collection. When the adapter reports its data loaded,
 * the list is shown, a ResourceLoadEvent is posted and initPovOpen chooses the first pov state.
 * After that, scroll callbacks open or close the pov by scroll direction, and PovChangedEvents
 * from other fragments are mirrored. Each programmatic scroll starts a ScrollTimerTask that turns
 * list events back on once previousY stops changing, while mPovOpen, mScrolling and the view
 * manager's pov flag and go-home state are shared by all these paths.
 */
package com.valrofen.android.ui.collections;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valrofen.android.EMPApplication;
import com.valrofen.android.EMSBaseFragment;
import com.valrofen.android.R;
import com.valrofen.android.events.PovChangedEvent;
import com.valrofen.android.events.ResourceLoadEvent;
import com.valrofen.android.events.ScrollEvent;
import com.valrofen.android.events.SearchBarVisibilityEvent;
import com.valrofen.android.managers.collections.EMSCollection;
import com.valrofen.android.managers.error.EMSErrorType;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.utils.EMSAppState;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.valrofen.android.ui.util.Helper;
import com.valrofen.android.ui.widgets.EMSListView;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing ScrollViewListener lets the EMSListView report onScrollChanged and onScrollStop,
 * each tagged with the fragment id that onCreateView puts on the list.
 */
public class EMSCollectionFragment extends EMSBaseFragment implements EMSListView.ScrollViewListener {

    private static final String TAG = EMSCollectionFragment.class.getSimpleName();
    /**
     * log() writes only while this is true, and because any starts true, every message passes the
     * filter check.
     */
    private static final boolean LOG_POV_AND_SCROLL = true;

    private static final int SCROLL_DURATION_MS = 300;

    /**
     * Both events are created once and reused; their fields are overwritten before each post, so
     * subscribers receive the same instance every time.
     */
    private SearchBarVisibilityEvent searchBarVisibilityEvent = new SearchBarVisibilityEvent(true, null);
    private ScrollEvent scrollEvent = new ScrollEvent();

    public static final String KEY_STORE = "store";
    /**
     * Keys read in onCreate: the category id as a long and the app state as a Serializable
     * EMSAppState.
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_APP_STATE = "app_state";

    /**
     * Last y passed to onScrollChanged; comparing it with the next y gives the scroll direction,
     * and ScrollTimerTask polls it to tell when a scroll has settled.
     */
    private int previousY;

    /**
     * Local pov state; every method that changes it also writes the same value to the view
     * manager's global flag, except the settle path of the scroll timer, which leaves both alone.
     */
    private boolean mPovOpen;

    private ArrayList<EMPListItemBase> mItemList;
    /**
     * Positions handed to the adapter: only the deep-link position when the app state has one,
     * otherwise rows 0 and 1.
     */
    private ArrayList<Integer> mVerifyList;

    private EMPCollectionItemAdapter mItemAdapter;
    private EMSCollection mCollection;

    /**
     * Set when the adapter reports its data loaded; the pov, jump and scroll methods do nothing
     * until then.
     */
    private boolean mDataLoaded;
    private boolean mSearchBarVisibility;
    /**
     * True while a programmatic scroll runs; closePov skips closing when it is true and row 0 is
     * first visible. It is cleared by the scroll timer, the pov change listener, initPovOpen and
     * reset.
     */
    private boolean mScrolling;
    private boolean mClosingPov;

    public Long getFragmentCategoryId() {
        return fragmentCategoryId;
    }

    /**
     * Set from the arguments in onCreate and stays null when the key is absent.
     */
    private Long fragmentCategoryId;
    private EMSListView mListView;

    private EMPCollectionItemAdapter.DataLoadedListener dataLoadedListener;

    /**
     * While true, onScrollChanged ignores every callback; onResume sets it back to false.
     */
    private boolean terminating;


    /**
     * Called at most once with the loaded collection; see setOnSupplementalLoadedListener.
     */
    private OnSupplementalLoadedListener onSupplementalLoadedListener;

    public void setTerminating(boolean terminating) {
        this.terminating = terminating;
    }


    /**
     * Restored state from the arguments; a non-null position in it turns loading and initPovOpen
     * into the deep-link path.
     */
    private EMSAppState mAppState;

    /**
     * True while loadCollection waits for the collections request, so onDestroyView knows to hide
     * the progress indicator.
     */
    private boolean mLoading;


    private boolean any = true;
    /**
     * log() passes a message when the category id equals filter or when any is true.
     */
    private Long filter = Long.MAX_VALUE;

    // home related
    private boolean mGoHomeEvent;
    /**
     * setHomeFlags arms the go-home case (event true, set false). onScrollChanged then does one
     * animated close and sets mGoHomeSet, and the scroll timer's settle branch clears
     * mGoHomeEvent.
     */
    private boolean mGoHomeSet;

    /**
     * The list starts empty so layoutCollection can append the pov rows to it; mAppState stays
     * null until onCreate finds one in the arguments.
     */
    public EMSCollectionFragment() {
        super();
        mItemList = new ArrayList<EMPListItemBase>();
        mAppState = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RennozoLog.d(TAG, "onCreate", "xzcall - creating");

        // Arguments are optional and each key is checked on its own, so either value can be
        // missing.
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_CATEGORY_ID)) {
                // Read only when present, so a missing key leaves null rather than 0.
                fragmentCategoryId = getArguments().getLong(KEY_CATEGORY_ID);
            }

            if (getArguments().containsKey(KEY_APP_STATE)) {
                RennozoLog.d(TAG, "onCreate", "xzcall - has appstate argument - fragmentId = " + fragmentCategoryId);
                mAppState = (EMSAppState) getArguments().getSerializable(KEY_APP_STATE);
            }
        }

        RennozoLog.d(TAG, "onCreate", "cccall " + fragmentCategoryId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RennozoLog.d(TAG, "onCreateView", "cccall " + fragmentCategoryId);

        // Not attached to the container here; the fragment manager adds the returned view.
        View rootView = inflater.inflate(R.layout.fragment_collection, container, false);

        assert rootView != null;

        mListView = (EMSListView) rootView.findViewById(R.id.collectionScrollView);
        mListView.setScrollListener(this);
        // The id on the list travels back in every scroll callback, where onScrollChanged compares
        // it with fragmentCategoryId.
        mListView.fragmentId = getFragmentCategoryId();
        // Kept hidden until the data-loaded listener makes it visible.
        mListView.setVisibility(View.INVISIBLE);

        // Home Appeared
        EMPApplication.getInstance().getTracker().logEvent(getBaseActivity(), "Home Appeared");

        boolean pauseOnScroll = true;
        boolean pauseOnFling = true;
        // Universal Image Loader's PauseOnScrollListener pauses image loading while the list
        // scrolls or flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(EMPApplication.getInstance().getImageLoader(), pauseOnScroll, pauseOnFling));

        RennozoLog.d(TAG, "onCreateView", "vvcall - Completed - fragmentId = " + fragmentCategoryId);

        mScrolling = false;

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RennozoLog.d(TAG, "onActivityCreated",  "xzcall " + fragmentCategoryId);
        // The id is known only after onCreate, so the reused search bar event is tagged here.
        searchBarVisibilityEvent.fragmentId = fragmentCategoryId;

        // Built before loadCollection because loadCollection and layoutCollection hand this
        // listener to the adapter; creating it afterwards would give the adapter null.
        dataLoadedListener = new EMPCollectionItemAdapter.DataLoadedListener() {
            @Override
            public void onDataLoaded(boolean success) {
                // Undoes the INVISIBLE set in onCreateView or reset.
                mListView.setVisibility(View.VISIBLE);
                // notifiy the activity that the resource is loaded.
                EventBus.getDefault().post(new ResourceLoadEvent(success, fragmentCategoryId, ResourceLoadEvent.ResourceType.Page));
                // Must be set before initPovOpen runs, because initPovOpen and the scroll methods
                // it calls do nothing while mDataLoaded is false.
                mDataLoaded = true;
                log("onDataLoaded", "xzcall - data loaded - fragmentId = " + fragmentCategoryId);
                log("onDataLoaded", "xzcall - data loaded - EMPApplication.getInstance().getViewManager().isPovOpen() " + EMPApplication.getInstance().getViewManager().isPovOpen() + "   :  fragmentId = " + fragmentCategoryId);
                if (EMPApplication.getInstance().getViewManager() != null) {
                    // if globally we are going Home and this is 11Main then initPovOpen to false;
                    if (EMPApplication.getInstance().getViewManager().getGoHomeState() == EMSViewManager.GoHomeStateEnum.GoingHome && getFragmentCategoryId() == EMPHomeActivity.CATEGORY_11MAIN_ID) {
                        initPovOpen(false);
                    } else {
                        initPovOpen(EMPApplication.getInstance().getViewManager().isPovOpen());
                    }
                }

            }
        };

        RennozoLog.d(TAG, "onActivityCreated", "cccall - loadCollection " + fragmentCategoryId);
        // The id argument is passed, but loadCollection reads the field itself.
        loadCollection(fragmentCategoryId);
        RennozoLog.d(TAG, "onActivityCreated", "cccall - after loadCollection " + fragmentCategoryId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Before the fragment goes away, each child row of the list is walked and its drawables
     * released through unbindDrawables.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        // make sure we release all resources;
        if (mListView.getChildCount() != 0) {
            for (int x = 0; x < mListView.getChildCount(); x++) {
                if (mListView == null) {
                    break;
                }

                View view = mListView.getChildAt(x);
                unbindDrawables(view);
            }
        }
    }

    /**
     * Clears each background's callback so the drawable stops pointing at its view, then recurses
     * into child groups and empties them. AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view == null) {return;}

        if (view.getBackground() != null){
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)){
            for (int i = 0; i<((ViewGroup) view).getChildCount(); i++){
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag set through setTerminating, so scroll callbacks are handled again after
        // the fragment resumes.
        terminating = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mListView.detach();

        // The collections call in loadCollection passes this fragment as its last argument, and
        // cancelRequests is called with the same fragment.
        getHttpManager().cancelRequests(this);

        // Hides the indicator that loadCollection showed, so it is not left on when the view goes
        // away mid-load.
        if (mLoading) {
            showActivityProgress(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so onEvent(PovChangedEvent) is delivered
        // only while the fragment is started; EventBus finds it by its onEvent name.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void loadCollection(Long id) {
        log("loadCollection", "cccall - entering :    :   " + fragmentCategoryId);
        mLoading = true;

        // A fresh list on each load, so an earlier deep-link position does not carry over.
        mVerifyList = new ArrayList<Integer>();

        log("loadCollection", "xzcall - mAppState != null : " + (mAppState != null) + "   :   " + fragmentCategoryId);
        if (mAppState != null) {
            log("loadCollection", "xzcall - mAppState.getPosition() : " + mAppState.getPosition() + "   :   " + fragmentCategoryId);
        }

        // Deep link: only the restored row is verified. Otherwise rows 0 and 1 are, which
        // layoutCollection fills with pov_top and pov_bottom.
        if (mAppState != null && mAppState.getPosition() != null) { // deep link case
            mVerifyList.add(mAppState.getPosition());
        } else { // normal case
            mVerifyList.add(0);
            mVerifyList.add(1);
        }

        // layoutCollection stores pov items in the retail manager through setPov, so a non-null
        // result here reuses them without a request.
        ArrayList<EMPListItemBase> itemBases = getRetailManager().getPovItems(fragmentCategoryId);

        if (itemBases != null) {

            // The cached list replaces mItemList itself instead of being copied into it.
            mItemList = itemBases;
            mItemAdapter = new EMPCollectionItemAdapter(getActivity(), mItemList, mVerifyList);
            mItemAdapter.setCollectionId(getFragmentCategoryId());
            mItemAdapter.setDataLoadedListener(dataLoadedListener);
            mListView.setAdapter(mItemAdapter);

            mCollection = getRetailManager().getCollection(fragmentCategoryId);
            // Listener receives the cached collection at once, the same as after a fetch.
            if (onSupplementalLoadedListener != null) {
                onSupplementalLoadedListener.onSupplementalLoaded(mCollection, fragmentCategoryId);
            }

            // Served from the cache without the progress indicator.
            mLoading = false;
            completeLayout();

        } else {

            // Shown before the request and hidden in both onSuccess and onFailure.
            showActivityProgress(true);

            // The 11MAIN category asks for collections with a null id; every other category passes
            // its own id.
            EMPApplication.getInstance().getRetailManager().collections(fragmentCategoryId==EMPHomeActivity.CATEGORY_11MAIN_ID ? null : fragmentCategoryId,null,new EMSRetailManager.Listener<EMSCollection>() {
                @Override
                public void onSuccess(EMSCollection result) {
                    try {
                        // Inner try: a layout failure becomes a LayoutFailure error, and the
                        // collection is still stored, the listener called and loading cleared
                        // afterwards.
                        try {
                            log("loadCollection", "qcall - onSuccess");
                            layoutCollection(result);
                            log("loadCollection", "qcall - onSuccess - layoutCollection succeeded fragmentCategoryId = " + fragmentCategoryId);
                        } catch (Exception e) {
                            RennozoException exOverride = EMPApplication.getInstance().getErrorManager().createException(EMSErrorType.LayoutFailure.getCode());
                            handleException(exOverride);
                        }

                        mCollection = result;
                        if (onSupplementalLoadedListener != null) {
                            onSupplementalLoadedListener.onSupplementalLoaded(mCollection, fragmentCategoryId);
                        }
                        mLoading = false;
                        showActivityProgress(false);
                    } catch (NullPointerException e) {
                        // EMSCollectionFragment is terminated
                    }
                }

                @Override
                public void onFailure(RennozoException ex) {
                    // Loading and progress are cleared before the error goes to handleException,
                    // the same as on success.
                    mLoading = false;
                    showActivityProgress(false);
                    handleException(ex);
                }
            }, this);
        }
    }

    /**
     * Renders the fragment's root view at its current width and height through Helper.
     */
    public Bitmap captureScreen() {
        View view = getView();
        return Helper.captureScreen(view, view.getWidth(), view.getHeight());
    }

    /**
     * Makes the adapter rebind its rows, for example to redraw favorite marks; does nothing before
     * an adapter exists.
     */
    public void updateFavorites() {
        if (mItemAdapter != null) {
            mItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors pov changes that other fragments post. Events carrying this fragment's own id are
     * dropped, since setPovOpen posts one too. openPov and closePov post nothing, so there is no
     * echo. Example: fragment 5 posts open, and fragment 7 calls openPov(true) and jumps to row 1.
     */
    public void onEvent(PovChangedEvent event) {
        if (mDataLoaded) {
            if (!event.fragmentId.equals(fragmentCategoryId)) {
                if (event.openFlag) {
                    openPov(true);
                } else {
                    closePov(true);
                }
            }
        }
    }

    /**
     * Arms the go-home handling in onScrollChanged for one animated close.
     */
    public void setHomeFlags() {
        mGoHomeEvent = true;
        mGoHomeSet = false;
    }

    /**
     * Null when there is no list yet, otherwise the first visible row.
     */
    public Integer getLastListViewPosition() {
        Integer result = null;
        if (mListView != null) {
            result = mListView.getFirstVisiblePosition();
        }
        return result;
    }

    /**
     * Opening means putting row 1 at the top. List events stay off until the scroll timer turns
     * them back on; jump uses the synchronous setSelection, otherwise a smooth scroll is used.
     */
    public void openPov(boolean jump) {
        log("openPov", "rcall - entered   :   " + fragmentCategoryId);

        if (mDataLoaded){
            mPovOpen = true;
            log("openPov", "xzcall - getViewManager().setPovOpen(true)   :   " + fragmentCategoryId);
            EMPApplication.getInstance().getViewManager().setPovOpen(true);
            mListView.setEventsEnabled(false);

            if (jump) {
                log("openPov", "rcall - jump scrolling to position 1 " + fragmentCategoryId);
                jumpToPositionImmediate(1);
            } else {
                log("openPov", "rcall - - scrolling to position 1 " + fragmentCategoryId);
                smoothScrollToPositionFromTop(1, 0);
            }
        }
    }


    // mClosingPov guards against re-entrant calls while a close is in progress
    public void closePov(boolean jump) {
        // With row 0 first visible and a scroll already running, the close is skipped and the
        // guard released, so the running scroll finishes. Otherwise both pov flags go false,
        // events are disabled and the list moves to row 0.
        if (mDataLoaded && !mClosingPov) {
            mClosingPov = true;
            log("closePov", "rcall - mListView.getFirstVisiblePosition() = " + mListView.getFirstVisiblePosition() + "  fragmentID :   " + fragmentCategoryId);
            log("closePov", "rcall - mScrolling = " + mScrolling + "  fragmentID :   " + fragmentCategoryId);
            if (mListView.getFirstVisiblePosition() < 1 && mScrolling) {
                mClosingPov = false;
            } else {
                mPovOpen = false;
                log("closePov", "ccall - getViewManager().setPovOpen(false)   :   " + fragmentCategoryId);
                EMPApplication.getInstance().getViewManager().setPovOpen(false);
                log("closePov", "rcall - closing   :   " + fragmentCategoryId);

                log("closePov", "rcall - - setting mScrolling = true - fragmentCategoryId = " + fragmentCategoryId);
                mScrolling = true;
                mListView.setEventsEnabled(false);

                if (jump) {
                    log("closePov", "rcall - jump scrolling to position " + fragmentCategoryId);
                    jumpToPosition(0);
                } else {
                    log("closePov", "rcall - - scrolling to position " + fragmentCategoryId);
                    smoothScrollToPositionFromTop(0, 0);
                }

                // For 11MAIN, finishing a close ends any go-home sequence by returning the state
                // to Idle.
                if(EMPApplication.getInstance().getViewManager().getGoHomeState() != EMSViewManager.GoHomeStateEnum.Idle && getFragmentCategoryId() == EMPHomeActivity.CATEGORY_11MAIN_ID) {
                    EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.Idle);
                }
                mClosingPov = false;
            }
        }
    }


    /**
     * Builds pov_top and pov_bottom, each from its own clone of the collection's hero, appends
     * them and the collection rows after whatever mItemList already holds, and installs a new
     * adapter. Any exception goes back to loadCollection's onSuccess.
     */
    private void layoutCollection(EMSCollection collection) throws Exception {
        EMPListItemBase item = new EMPListItemBase();
        EMPListItemBase povTop = new EMPListItemBase(false, collection.getHero().clone(), null);
        povTop.getPrimaryItem().setType("pov_top");
        EMPListItemBase povBottom = new EMPListItemBase(false, collection.getHero().clone(), null);
        povBottom.getPrimaryItem().setType("pov_bottom");

        mItemList.add(povTop);
        mItemList.add(povBottom);
        mItemList.addAll(EMPCollectionHelper.createListCollection(collection));

        mItemAdapter = new EMPCollectionItemAdapter(getActivity(), mItemList, mVerifyList);
        mItemAdapter.setCollectionId(getFragmentCategoryId());
        mItemAdapter.setDataLoadedListener(dataLoadedListener);
        mListView.setAdapter(mItemAdapter);

        // Caches the rows so the next loadCollection for this category finds them through
        // getPovItems.
        getRetailManager().setPov(getFragmentCategoryId(), mItemList, collection);

        completeLayout();
    }

    /**
     * Marks the adapter initialized and listens for pov changes. Each change clears mScrolling,
     * and a collapsed report with rows on screen calls setPovOpen(true, false), which opens with a
     * smooth scroll only if the pov is not open yet.
     */
    private void completeLayout() {
        mItemAdapter.setInitialized(true);
        mItemAdapter.setPovChangedListener(new EMPCollectionItemAdapter.PovChangedListener() {
            @Override
            public void onPovChanged(boolean collapsed) {
                mScrolling = false;
                if (mDataLoaded && collapsed && mListView != null && mListView.getChildCount() > 0) {
                    setPovOpen(true, false);
                }
            }
        });
    }


    /**
     * If the collection is already loaded, the listener is called at once when the id is known and
     * null is stored, so it never fires twice. Otherwise it is stored for loadCollection to call
     * once the collection arrives.
     */
    public void setOnSupplementalLoadedListener(OnSupplementalLoadedListener onSupplementalLoadedListener) {
        if (mCollection != null) {
            if (onSupplementalLoadedListener != null && fragmentCategoryId != null) {
                onSupplementalLoadedListener.onSupplementalLoaded(mCollection, fragmentCategoryId);
            }
            this.onSupplementalLoadedListener = null;
        } else {
            this.onSupplementalLoadedListener = onSupplementalLoadedListener;
        }
    }

    /**
     * Returns 0 before an adapter exists; onScrollChanged uses the height of row 0 as its closing
     * threshold.
     */
    public int getPositionHeight(int position) {
        return mItemAdapter == null ? 0 : mItemAdapter.getPositionHeight(position);
    }

    /**
     * Other fragments mirror this in onEvent, and this fragment ignores it because the id matches.
     */
    public void notifyPovOpenStateChanged(boolean open) {
        EventBus.getDefault().post(new PovChangedEvent(open, fragmentCategoryId));
    }

    /**
     * Runs only when the global pov is closed. It hides the list and re-attaches the id and
     * data-loaded listener to the adapter; that listener's onDataLoaded makes the list visible
     * again.
     */
    public void reset() {
        mScrolling = false;
        if (!EMPApplication.getInstance().getViewManager().isPovOpen()) {
            mListView.setVisibility(View.INVISIBLE);

            if (mItemAdapter != null) {
                mItemAdapter.setCollectionId(getFragmentCategoryId());
                mItemAdapter.setDataLoadedListener(dataLoadedListener);
                mItemAdapter.resetDataInitializationCheckIfNeeded();
            }
        }
    }

    public void initPovOpen(boolean open) {
        log("initPovOpen", "xzcall - fragmentId = " + fragmentCategoryId);

        // Does nothing before data is loaded, since the jumps and closePov it calls check the same
        // flag.
        if (mDataLoaded) {

            log("initPovOpen", "xzcall - setting mScrolling = false - fragmentId = " + fragmentCategoryId);
            mScrolling = false;


            // Read once into a local, so the OpeningHome change below does not alter which branch
            // runs next.
            EMSViewManager.GoHomeStateEnum state = EMPApplication.getInstance().getViewManager().getGoHomeState();
            log("initPovOpen", "xzcall - go home state = " + state + "     - fragmentId = " + fragmentCategoryId);
            // For 11MAIN the go-home sequence moves on to OpeningHome. Because the local state is
            // still GoingHome, the close branch below runs.
            if (state == EMSViewManager.GoHomeStateEnum.GoingHome && getFragmentCategoryId() == EMPHomeActivity.CATEGORY_11MAIN_ID) {
                EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.OpeningHome);
            }

            // The pov opens only in the Idle state when open is requested; every other combination
            // closes it.
            if (state == EMSViewManager.GoHomeStateEnum.Idle && open) {
                log("initPovOpen", "xzcall - mAppState != null " + (mAppState != null) + "  - fragmentId = " + fragmentCategoryId);
                if (mAppState != null) {
                    log("initPovOpen", "xzcall - mAppState.getPosition() != null " + ((mAppState.getPosition() != null)) + "  - fragmentId = " + fragmentCategoryId);
                }

                if (mAppState != null && mAppState.getPosition() != null) {
                    // Clamped to at least row 1, so a stored 0 becomes 1 while a stored 7 stays 7.
                    // The position is then cleared, so later calls take the openPov path.
                    int position = Math.max(mAppState.getPosition(), 1);
                    log("initPovOpen", "xzcall - jumping immediate to position - position = " + position);
                    jumpToPositionImmediate(position);

                    mPovOpen = true;
                    log("initPovOpen", "xzcall - getViewManager().setPovOpen(mPovOpen) = " + mPovOpen);
                    EMPApplication.getInstance().getViewManager().setPovOpen(mPovOpen);

                    mAppState.setPosition(null);
                } else {
                    log("initPovOpen", "xzcall - openPov ");
                    openPov(true);
                }
            } else {
                log("initPovOpen", "xzcall = calling closePov");

                log("initPovOpen", "xzcall - closePov ");
                closePov(true);
            }
        }
    }

    /**
     * Unlike openPov and closePov, this checks the current mPovOpen and posts a PovChangedEvent.
     * Opening needs the pov closed and rows on screen; closing needs it open. The event is posted
     * whenever data is loaded, even if nothing changed.
     */
    public void setPovOpen(boolean open, boolean jump) {
        log("setPovOpen", "xzcall -    :   " + fragmentCategoryId);
        if (mDataLoaded) {
            log("setPovOpen", "xzcall - dataLoaded   :   " + fragmentCategoryId);
            if (open) {
                log("setPovOpen", "xzcall - mPovOpen = " + mPovOpen + "   :   " + fragmentCategoryId);
                log("setPovOpen", "xzcall - mListView.getChildCount() = " + mListView.getChildCount() + "   :   " + fragmentCategoryId);
                        if (!mPovOpen && mListView.getChildCount() > 0) {
                        log("setPovOpen", "xzcall - getViewManager().setPovOpen = true    :   " + fragmentCategoryId);
                    EMPApplication.getInstance().getViewManager().setPovOpen(true);
                    log("setPovOpen", "xzcall - callign openPov    :   " + fragmentCategoryId);
                    openPov(jump);
                }
            } else {
                log("setPovOpen", "xzcall - mPovOpen = " + mPovOpen + "   :   " + fragmentCategoryId);
                if (mPovOpen) {
                    log("setPovOpen", "cccall - getViewManager().setPovOpen = false    :   " + fragmentCategoryId);
                    EMPApplication.getInstance().getViewManager().setPovOpen(false);
                    log("setPovOpen", "xzcall - real close =    :   " + fragmentCategoryId);
                    closePov(jump);
                }
            }

            notifyPovOpenStateChanged(open);
        }
    }

    @Override
    public void onScrollChanged(int y, Long fragmentId, boolean active) {
        log("onScrollChanged", "xcall - fragmentId=" + fragmentId);
        log("onScrollChanged", "xcall - fragmentCategoryId=" + fragmentCategoryId);
        log("onScrollChanged", "xcall - terminating =" + terminating);
        if (!terminating && mDataLoaded && fragmentId != null && fragmentCategoryId != null) {

            if (fragmentId.equals(fragmentCategoryId)) {
                searchBarVisibilityEvent.fragmentId = fragmentCategoryId;

                EMSViewManager.GoHomeStateEnum state = EMPApplication.getInstance().getViewManager().getGoHomeState();
                log("onScrollChanged", "xzcall - go home state: " + state + "   :   " + fragmentId);

                if (mListView.getFirstVisiblePosition() == 0) {

                    // Same as !mGoHomeEvent || !mGoHomeSet: the direction logic is skipped only
                    // when go-home is armed and has already been handled once.
                    if ((mGoHomeEvent && !mGoHomeSet) || !mGoHomeEvent) {

                        // first call OpenPov();
                        if (previousY < y && state == EMSViewManager.GoHomeStateEnum.Idle) {
                            log("onScrollChanged", "xzcall - setting POV open   :   " + fragmentId);
                            setPovOpen(true, false);
                        }

                        if (y < getPositionHeight(0) && previousY > y) {

                            if (mGoHomeEvent) {

                                // Marked handled so later upward scrolls do not repeat the
                                // animated close.
                                mGoHomeSet = true;

                                mScrolling = true;
                                // Events are disabled and any running fling is stopped before the
                                // animated scroll starts; the flags are then cleared directly,
                                // with no PovChangedEvent posted.
                                mListView.setEventsEnabled(false);
                                mListView.interruptScroll();

                                log("onScrollChanged", "xzcall - jumpToPositionImmediate   :   " + fragmentId);

                                // this will scroll to the top of the list and close the POV and also animate the scroll;
                                smoothScrollToPositionFromTop(0, 0);
                                mPovOpen = false;
                                log("onScrollChanged", "xzcall - getViewManager().setPovOpen(false)   :   " + fragmentId);
                                EMPApplication.getInstance().getViewManager().setPovOpen(false);


                            } else if (state == EMSViewManager.GoHomeStateEnum.Idle) {
                                log("onScrollChanged", "xzcall - setting POV close   :   " + fragmentId);
                                setPovOpen(false, false);
                            }
                        }
                    }
                }

                // The reused scroll event is refilled, and previousY is updated only after the
                // comparisons above, so the next call compares against this y and the scroll timer
                // sees it.
                scrollEvent.scroll = y;
                scrollEvent.fragmentId = fragmentId;

                previousY = y;

                log("onScrollChanged", "rcall -  sending scroll event    :   " + fragmentCategoryId);

                EventBus.getDefault().post(scrollEvent);
            }
        }

    }

    /**
     * Every pov and scroll trace goes through here, so LOG_POV_AND_SCROLL, filter and any decide
     * what is written.
     */
    private void log(String method, String msg) {
        if (LOG_POV_AND_SCROLL) {
            if (fragmentCategoryId.equals(filter) || any) {
                RennozoLog.d(TAG, method, msg);
            }
        }
    }

    /**
     * Each call starts a new Timer whose task first runs after 30 ms and then every 10 ms; the
     * task cancels its own timer.
     */
    public Timer getScrollTimer(int position) {
        // polls the scroll position and re-enables list events once scrolling has settled

        Timer scrollTimer = new Timer();
        ScrollTimerTask scrollTask = new ScrollTimerTask(position, scrollTimer);
        scrollTimer.schedule(scrollTask, 30, 10);

        return scrollTimer;
    }

    /**
     * Counts consecutive ticks in which previousY did not change, and stops once the list settles
     * or 2000 ms have passed since the task was created.
     */
    private class ScrollTimerTask extends TimerTask {

        private Date taskStartTime = new Date();
        private int currentY = 0;
        private int counter = 0;
        private int seekPosition;
        private Timer timer;
        private int mScrollTimeMs;

        private ScrollTimerTask(int seekPosition, Timer timer) {
            this.seekPosition = seekPosition;
            this.timer = timer;
            mScrollTimeMs = 2000;
        }

        @Override
        public void run() {
            // Runs on the Timer thread. With no activity, the fragment is detached, so the timer
            // is cancelled and nothing further is done.
            if (getActivity() == null) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                return;
            }

            // The checks move to the UI thread because they touch the list and fields that the UI
            // callbacks also change.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Example: with previousY steady, counter goes 1, 2, 3, 4 on successive ticks;
                    // any change resets it to 0 and records the new y.
                    if (previousY == currentY) {
                        counter++;

                    } else {
                        counter = 0;
                        currentY = previousY;
                    }

                    EMSViewManager.GoHomeStateEnum state = EMPApplication.getInstance().getViewManager().getGoHomeState();
                    log("ScrollTimerTask", "xzcall - go home state: " + state + "   :   " + getFragmentCategoryId());

                    // Settles after 4 steady ticks, or after 10 when a go-home event is armed. It
                    // then turns events back on, clears scrolling, disarms go-home, stops the
                    // timer and, for 11MAIN while GoingHome, moves the state to Home.
                    if ((!mGoHomeEvent && counter == 4) || counter == 10) {
                        mListView.setEventsEnabled(true);
                        mScrolling = false;
                        mGoHomeSet = true;
                        mGoHomeEvent = false;
                        timer.cancel();
                        timer.purge();

                        if(EMPApplication.getInstance().getViewManager().getGoHomeState() == EMSViewManager.GoHomeStateEnum.GoingHome && getFragmentCategoryId() == EMPHomeActivity.CATEGORY_11MAIN_ID) {
                            EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.Home);
                        }
                    }

                    // Fallback after 2000 ms even if the list is still moving: it turns events
                    // back on and stops the timer, but unlike the settle branch it leaves
                    // mScrolling and the go-home flags as they are.
                    if (new Date().getTime() - taskStartTime.getTime() > mScrollTimeMs) {
                        if(EMPApplication.getInstance().getViewManager().getGoHomeState() == EMSViewManager.GoHomeStateEnum.GoingHome && getFragmentCategoryId() == EMPHomeActivity.CATEGORY_11MAIN_ID) {
                            EMPApplication.getInstance().getViewManager().setGoHomeState(EMSViewManager.GoHomeStateEnum.Home);
                        }
                        mListView.setEventsEnabled(true);

                        timer.cancel();
                        timer.purge();
                    }
                }
            });
        }
    }

    @Override
    public void onScrollStop(float velocity, Long fragmentId, int y) {
        // stop when auto layout scroll completes
        EMPApplication.getInstance().getTracker().logEvent(getBaseActivity(), "Home: Scrolled");
        log("onScrollStop", "qcall - vel=" + velocity + " y=" + y);
    }

    /**
     * Marks scrolling and starts the scroll timer, then posts the scroll to the list's queue so it
     * runs after pending layout. Y is the offset from the top, and every caller here passes 0.
     */
    public void smoothScrollToPositionFromTop(final int position, final int Y) {
        if (mDataLoaded) {
            mScrolling = true;
            log("smoothScrollToPositionFromTop", "xzcall - fragmentId = " + fragmentCategoryId + "    position = " + position);
            // backup timer, if animation does not end within two seconds something went wrong
            getScrollTimer(position);

            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPositionFromTop(position, Y);
                }
            });
        }
    }

    /**
     * Same as the smooth scroll but moves at once with a posted setSelection; closePov uses it for
     * jumps.
     */
    public void jumpToPosition(final int position) {
        if (mDataLoaded) {
            log("jumpToPosition", "xzcall - fragmentId = " + fragmentCategoryId + "    position = " + position);
            mScrolling = true;
            getScrollTimer(position);
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(position);
                }
            });
        }
    }

    /**
     * setSelection runs directly, so the list has moved before this returns; openPov jumps and
     * deep-link restores use it.
     */
    public void jumpToPositionImmediate(final int position) {
        if (mDataLoaded) {
            log("jumpToPositionImmediate", "xzcall - fragmentId = " + fragmentCategoryId + "    position = " + position);
            mScrolling = true;
            getScrollTimer(position);
            mListView.setSelection(position);
        }
    }
}
