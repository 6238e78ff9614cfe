/*
 * Gives SDK fragments a shared shell: a root ResizeLayout inflated from lib_fragment_base, with a
 * title bar and a content frame that subclasses fill through onInitView. Setup runs in lifecycle
 * order. onCreate stores the activity as context, fetches the AccountManager singleton and input
 * manager, records the orientation, then calls onInitData. onCreateView builds the shell, fills
 * the frame, and either hides the title or wires it and calls onInitTitle. onActivityCreated then
 * calls onInitRequest. Navigation goes through the hosting BaseFragmentActivity, and the resource
 * helpers look up ids by name in the context's package.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util2.ResourceUtils;

public abstract class BaseFragment extends Fragment {
    public int mOrientation;                                    //页面显示模式
    public Context mContext;
    public Activity mActivity;
    protected AccountManager mCorePlatform;
    protected InputMethodManager mInputMethodManager;
    protected ResizeLayout mRootView;
    protected FrameLayout mContentView;
    protected TextView mTitleReturnBtn;                                //标题返回按钮
    protected TextView mTitleMiddleTextView;                          //标题
    protected RelativeLayout mTitleLayout;
    /**
     * Created lazily by showMenuPopUp and reused. It is closed on every configuration change.
     */
    public HiddenPopUp mHiddenPopUp;
    /**
     * Read only in onCreateView, so it must be set earlier, from onInitData.
     */
    private boolean mHiddenTopTitle = false;
    /**
     * When false, each configuration change rebuilds the content through onInitView between the
     * save and restore hooks.
     */
    private boolean isSameLayoutBetweenLandAndPort = true;

    /**
     * getIdentifier returns 0 when no resource of that name and type exists. These helpers also
     * need mContext, which is set in onCreate.
     */
    protected int getResAnimId(String name) {
        return this.mContext.getResources().getIdentifier(name, "anim", this.mContext.getPackageName());
    }

    protected int getResColorId(String name) {
        return this.mContext.getResources().getIdentifier(name, "color", this.mContext.getPackageName());
    }

    protected int getResDrawableId(String name) {
        return this.mContext.getResources().getIdentifier(name, "drawable", this.mContext.getPackageName());
    }

    protected int getResId(String name, String type) {
        Resources resources = this.mContext.getResources();
        return resources.getIdentifier(name, type, this.mContext.getPackageName());
    }

    /**
     * An unknown name gives id 0, and getString then throws Resources.NotFoundException.
     */
    protected String getResString(String name) {
        Resources resources = this.mContext.getResources();
        return resources.getString(getResId(name, "string"));
    }

    /**
     * Does nothing when the host is not a BaseFragmentActivity.
     */
    public void goBack() {
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).goBack();
        }
    }

    protected void hiddenInputKeyboard() {
        if (this.mInputMethodManager.isActive()) {
            // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly showing.
            this.mInputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Runs after onCreateView, so requests started here can already touch the views.
        onInitRequest();
    }

    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        mOrientation = configuration.orientation;
        if (mHiddenPopUp != null && mHiddenPopUp.isShowing()) {
            // The popup belongs to the old layout, so it is closed before any rebuild.
            mHiddenPopUp.hidePopupWindow();
        }
        hiddenInputKeyboard();
        //改变显示模式时候是否要用新的
        if (!isSameLayoutBetweenLandAndPort) {
            // Save must come before onInitView, because the subclass rebuild may reassign the
            // fields holding the state. Only the content frame is replaced; the title bar is kept.
            saveDataBeforeConfigurationChanged();

            View content = onInitView(mRootView);
            if (content != null) {
                mContentView.removeAllViews();
                mContentView.addView(content);
            }

            restoreDataFromLastConfiguration();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both fields hold the same activity, so resource lookups and system services share one
        // context.
        mContext = getActivity();
        mActivity = getActivity();
        mCorePlatform = AccountManager.getInstance();
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mOrientation = getResources().getConfiguration().orientation;
        // Runs before any view exists, which is why flags read in onCreateView are set here.
        onInitData();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        initView(layoutInflater, viewGroup);
        // When hidden, initTitle is skipped, so mTitleReturnBtn and mTitleMiddleTextView stay null
        // and onInitTitle never runs.
        if (mHiddenTopTitle) {
            mTitleLayout.setVisibility(RelativeLayout.GONE);
        } else {
            initTitle(mRootView);
        }

        return mRootView;
    }

    protected void onInitData() {
    }

    protected void onInitRequest() {
    }

    protected void onInitTitle() {
    }

    /**
     * Receives the root shell. A non-null result replaces the content frame's children; null
     * leaves the frame as inflated.
     */
    protected abstract View onInitView(View view);

    protected void restoreDataFromLastConfiguration() {
    }

    protected void saveDataBeforeConfigurationChanged() {
    }

    protected void scrollToTop(final ScrollView scrollView) {
        // The 500 ms delay lets the pending layout pass finish before the view jumps to its top.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 500);
    }

    protected void setBackgroundTransparent() {
        // #AA000000 is black with alpha 0xAA (170/255, about 67% opaque). The host activity must
        // be a BaseFragmentActivity.
        this.mRootView.setBackgroundColor(Color.parseColor("#AA000000"));
        ((BaseFragmentActivity) getActivity()).setBackgroundTransparent();
    }

    protected void setHiddenTopTitle(boolean hidden) {
        this.mHiddenTopTitle = hidden;
    }

    protected void setIsSameLayoutBetweenLandAndPort(boolean isSameLayout) {
        this.isSameLayoutBetweenLandAndPort = isSameLayout;
    }

    /**
     * The positive button closes the page through goBack; the negative one only dismisses the
     * dialog.
     */
    protected void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goBack();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    protected void showMenuPopUp(View view) {
        if (mHiddenPopUp == null) {
            mHiddenPopUp = new HiddenPopUp(mContext);
        }
        mHiddenPopUp.showAndHide(view);
    }

    public void switchFragment(String tag, Bundle args) {
        // The host must be a BaseFragmentActivity, or this cast throws ClassCastException.
        BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) mActivity;
        baseFragmentActivity.switchFragment(tag, args);
    }

    private void initTitle(View view) {
        mTitleReturnBtn = (TextView) view.findViewById(ResourceUtils.getResourceId(mContext, "lib_goback", "id"));
        mTitleMiddleTextView = (TextView) view.findViewById(ResourceUtils.getResourceId(mContext, "lib_title", "id"));
        // Routed through onBackPressed, so a subclass that overrides it also controls title-bar
        // back taps.
        mTitleReturnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        onInitTitle();
    }

    private void initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Passing the parent with attachToRoot false gives correct layout params, while the
        // fragment manager attaches the returned view itself.
        mRootView = (ResizeLayout) layoutInflater.inflate(ResourceUtils.getResourceId(mContext, "lib_fragment_base", "layout"), viewGroup, false);
        mContentView = (FrameLayout) mRootView.findViewById(ResourceUtils.getResourceId(mContext, "content_layout", "id"));
        mTitleLayout = (RelativeLayout) mRootView.findViewById(ResourceUtils.getResourceId(mContext, "lib_top_layout_id", "id"));
        View content = onInitView(mRootView);
        if (content != null) {
            mContentView.removeAllViews();
            mContentView.addView(content);
        }
    }

    public int getResLayoutId(String name) {
        Resources resources = this.mContext.getResources();
        return resources.getIdentifier(name, "layout", this.mContext.getPackageName());
    }

    public int getResStyleId(String name) {
        Resources resources = this.mContext.getResources();
        return resources.getIdentifier(name, "style", this.mContext.getPackageName());
    }

    public int getResViewId(String name) {
        Resources resources = this.mContext.getResources();
        return resources.getIdentifier(name, "id", this.mContext.getPackageName());
    }
}
