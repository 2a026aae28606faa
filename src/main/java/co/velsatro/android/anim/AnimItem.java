/*
 * Holds the four positions one animated view moves between, along with the view and its height.
 * TranslateAnim fills in every point once through initAllParams and then reads them to build each
 * leg of its open and close sequences; the points stay null until they are set.
 */
package co.velsatro.android.anim;

import android.view.View;

public class AnimItem{

	private AnimPoint startPoint;
	private AnimPoint endPoint;		
	private AnimPoint nearPoint;
	private AnimPoint farPoint;
	/**
	 * The layout height passed in by TranslateAnim, which is used as the vertical offset between
	 * the start point and the other points.
	 */
	private int viewHeight;
	private View view;
	
	public AnimItem(View buttonView,int viewHeight){
		this.view = buttonView;
		this.viewHeight = viewHeight;
	}
	
	public AnimPoint getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(AnimPoint startPoint) {
		this.startPoint = startPoint;
	}

	public AnimPoint getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(AnimPoint endPoint) {
		this.endPoint = endPoint;
	}

	public AnimPoint getNearPoint() {
		return nearPoint;
	}

	public void setNearPoint(AnimPoint nearPoint) {
		this.nearPoint = nearPoint;
	}

	public AnimPoint getFarPoint() {
		return farPoint;
	}

	public void setFarPoint(AnimPoint farPoint) {
		this.farPoint = farPoint;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
	
}
