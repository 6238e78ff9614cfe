/*
 * Hosts two tabs, a personal area and a community list, in one frame layout. initData closes the
 * screen when there is no current account. Otherwise it reads the start tab and the community
 * tab's forum type from the intent. initView inflates the layout named by the class's ResourceId
 * annotation, injects the annotated buttons, registers both fragment slots with setupFragments and
 * shows the current tab; the buttons switch tabs or close. A map keyed by fragment tag lets
 * callers save, fetch and remove a Bundle for each fragment.
 */
package com.evdavan.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.home.PersonHomeFragment;
import com.evdavan.sdk.ui.home.TempAccountFragment;
import com.evdavan.sdk.ui.home.ThemeListFragment;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * 该Activity用于管理：个人主页、社区这几个界面
 */
@ResourceId(name = "lib_activity_home_tab", type = "layout")
public class HomeTabActivity extends BaseFragmentActivity {
	@ResourceId(name = "lib_hometab_person", type = "id")
	private ImageButton personButton;
	@ResourceId(name = "lib_hometab_community", type = "id")
	private ImageButton communityButton;
	@ResourceId(name = "lib_hometab_return", type = "id")
	private ImageButton returnButton;
	/**
	 * Index i in fragmentIds, fragmentTags, fragmentArgs and the buttons array describes the same
	 * tab: 0 is the person tab and 1 is the community tab, matching switchTab(0) and switchTab(1).
	 */
	private int[] fragmentIds = { 0, 1 };
	private String[] fragmentTags = { "person_or_temp_fragment", "community_fragment" };
	/**
	 * Only slot 1 gets a Bundle, in initData; slot 0 stays null.
	 */
	private Bundle[] fragmentArgs = new Bundle[2];

	/**
	 * 当前fragment index
	 */
	private int currentIndex = 0;

	/**
	 * 存储每次的Bundle数据
	 */
	private HashMap<String, Bundle> bundles = new HashMap<String, Bundle>(fragmentTags.length);

	public static Intent newIntent(Context context, int tabIndex) {
		Intent intent = new Intent(context, HomeTabActivity.class);
		// Should be 0 or 1, an index into fragmentIds.
		intent.putExtra("tabIndex", tabIndex);
		return intent;
	}

	@Override
	protected final Class<? extends Fragment> getFragmentClass(String tag) {
		Class<? extends Fragment> fragmentClass = null;
		if (tag.equals("person_or_temp_fragment")) {
			// The class is decided each time it is requested: login status ACCOUNT_LOGIN gives the
			// personal home page, any other status the temporary-account page.
			fragmentClass = EvdavanPlatform.getInstance().getLoginStatus(this) == Account.ACCOUNT_LOGIN ? PersonHomeFragment.class
					: TempAccountFragment.class;
		} else if (tag.equals("community_fragment")) {
			fragmentClass = ThemeListFragment.class;
		}

		// Any unknown tag yields null.
		return fragmentClass;
	}

	@Override
	protected final void initView() {
		// The layout is resolved by the annotation's name and type in this package.
		ResourceId classAnnotation = getClass().getAnnotation(
				ResourceId.class);
		LayoutInflater minflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = minflater
				.inflate(
						getResources().getIdentifier(classAnnotation.name(),
								classAnnotation.type(), getPackageName()), null);
		setContentView(view);
		// Fills the ResourceId-annotated button fields from the inflated view, so it must run
		// before those buttons are used below.
		ViewInjector.injectActivity(this, view);

		// 按钮集合
		View[] buttons = { personButton, communityButton };
		setupFragments(getResIdentifier("lib_frame_layout", "id"), fragmentIds, fragmentTags, fragmentArgs, buttons);
		// 设置当前fragment
		showFragment(currentIndex);

		personButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(0);
			}
		});

		communityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(1);
			}
		});

		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	protected final void initData(Intent intent) {
		prepare();
		// Without a current account the screen closes, which also calls platformHidden.
		// currentIndex and the community arguments then stay at their defaults.
		if (EvdavanPlatform.getInstance().getCurrentAccount(mContext) == null) {
			close();
		} else {
			// A missing extra gives the person tab.
			currentIndex = intent.getIntExtra("tabIndex", 0);
			fragmentArgs[1] = new Bundle();
			// May be null when the intent lacks this extra; it is stored as is.
			String forumType = intent.getStringExtra("forum_show_type");
			fragmentArgs[1].putString("forum_show_type", forumType);
		}
	}

	/**
	 * 获取当前fragment需要的Bundle
	 * 
	 * @param tag
	 *            当前fragment的标签
	 * @return Bundle
	 */
	public final Bundle getBundle(String tag) {
		return this.bundles.get(tag);
	}

	/**
	 * 保存当前fragment需要的Bundle
	 * 
	 * @param tag
	 *            当前fragment的标签
	 * @param bundle
	 *            需要保存的Bundle
	 */
	public final void saveBundle(String tag, Bundle bundle) {
		this.bundles.put(tag, bundle);
	}

	/**
	 * 用来切换fragment的
	 * 
	 * @param index
	 *            要切换到的fragment序号
	 */
	public final void switchTab(int index) {
		this.currentIndex = index;
		showFragment(currentIndex);
	}

	public final void removeBundle(String tag) {
		this.bundles.remove(tag);

	}

	@Override
	public final void close() {
		super.close();
		// Closing this screen also tells the platform that it has been hidden.
		EvdavanPlatform.getInstance().platformHidden(mContext);
	}

	public final int getCurrentIndex() {
		return this.currentIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
