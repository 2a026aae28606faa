/*
 * Shows the device's favourites full screen: onCreate sets the layout and adds a new
 * FavoriteItemsTabFragment into the my_favorite_box container. It then finds the title and back
 * button and wires the back button to finish. onResume and onPause forward to MobclickAgent, so
 * each visible spell of the screen is reported as a pair.
 */
package co.velsatro.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.velsatro.android.R;
import co.velsatro.android.activity.fragment.tab.FavoriteItemsTabFragment;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.TouchUtil;

import com.mobclick.android.MobclickAgent;

/**
 * 我的收藏: the items liked on this device, shown by a FavoriteItemsTabFragment.
 */
public class MyFavoriteActivity extends FragmentActivity implements AppConstant {

	private FavoriteItemsTabFragment fragment;

	private Button backBtn;

	private TextView homeTitleText;

	/**
	 * Saves nothing, as in the other list activities: a recreated activity starts empty and
	 * onCreate adds one fresh fragment.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);

		BitmapImageCache.clearInstanceMap();

		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout must be set before the fragment transaction runs and before findViewById,
		// since both the container and the widgets come from it.
		setContentView(R.layout.my_favorite_activity);

		fragment = new FavoriteItemsTabFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.my_favorite_box, fragment);
		ft.commit();

		initWidgets();
		// Runs after initWidgets because it uses backBtn, which is null until initWidgets looks it
		// up.
		initActions();
	}

	private void initWidgets() {
		homeTitleText = (TextView) findViewById(R.id.home_title_text);
		backBtn = (Button) findViewById(R.id.back_btn);
		homeTitleText.setText(R.string.personal_favor);
	}

	private void initActions() {

		TouchUtil.createTouchDelegate(backBtn, 50);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MyFavoriteActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
