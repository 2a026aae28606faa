/*
 * Base for tab fragments that the host can ask to refresh their data, restore the page at a
 * position, and recycle their bitmaps.
 */
package co.velsatro.android.activity.fragment.tab;

import android.support.v4.app.Fragment;

import co.velsatro.android.activity.delegate.RefreshPageDelegate;

public abstract class BaseFragment extends Fragment implements RefreshPageDelegate {

	/**
	 * 回收页面中所有的位图。
	 */
	public abstract void recycleAllBitmapImages();
	
	
	//刷新当前页面的数据
	@Override
	public abstract void refreshPage();
	

	
	//恢复指定位置页面的状态
	public abstract void restorePage(int position);
}
