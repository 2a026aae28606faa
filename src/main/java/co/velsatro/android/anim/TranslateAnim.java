/*
 * Slides one view in a RelativeLayout down to an open position and back up again, using chained
 * TranslateAnimations. The constructor reads the view's layout params and computes every point
 * once; each getter returns only the first leg, and each leg's end listener moves the view for
 * real and starts the next leg.
 */
package co.velsatro.android.anim;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class TranslateAnim {

	private AnimItem animItem;
	private int height = 0;
	private View view;
	protected RelativeLayout.LayoutParams lp;
	
	public TranslateAnim(View view){

	    this.view = view;
	    // The cast requires the view to already hold RelativeLayout.LayoutParams, and its height
	    // must be a pixel size because it is used as an offset.
	    lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		height = lp.height; 
		animItem = new AnimItem(view, height);
		initAllParams();
	}
	
	public Animation getAnimationByOtherItemExpend(){
		// The opening runs start, then far, then near, then end, with each leg lasting 180 ms; the
		// caller must start the returned animation itself.
		Animation expend1 = animTranslate(animItem.getStartPoint(),animItem.getFarPoint(),180);
		expend1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// A TranslateAnimation only moves the drawing, so the margins are set to the leg's
				// end point before the next leg starts from there, otherwise the view would snap
				// back.
				view.clearAnimation();
				view.setLayoutParams(getLpByButtonPoint(animItem.getFarPoint()));
				Animation expend2 = animTranslate(animItem.getFarPoint(),animItem.getNearPoint(),180);
				expend2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						view.clearAnimation();
						view.setLayoutParams(getLpByButtonPoint(animItem.getNearPoint()));
						Animation expend3 = animTranslate(animItem.getNearPoint(),animItem.getEndPoint(),180);
						expend3.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation arg0) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation arg0) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation arg0) {
								view.setLayoutParams(getLpByButtonPoint(animItem.getEndPoint()));
								view.clearAnimation();
							}
						});
						view.startAnimation(expend3);
					}
				});
				view.startAnimation(expend2);
			}
		});
		return expend1;
	}
	
	public Animation getAnimationByOtherItemClosed(){
		
		// The closing runs end, then far, then start, which is one leg fewer than the opening.
		Animation closed1 = animTranslate(animItem.getEndPoint(),animItem.getFarPoint(),180);
		closed1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				view.clearAnimation();
    			view.setLayoutParams(getLpByButtonPoint(animItem.getFarPoint()));
    			Animation closed3 = animTranslate(animItem.getFarPoint(),animItem.getStartPoint(),180);
    			closed3.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						view.setLayoutParams(getLpByButtonPoint(animItem.getStartPoint()));
	    				view.clearAnimation();
					}
				});
    			view.startAnimation(closed3);
			}
		});
		return closed1;
	}

	protected Animation animTranslate(AnimPoint start, AnimPoint end, long duration) {
        // The deltas are absolute pixel differences; for example, going from y -60 to y 40 moves
        // the view 100 pixels down.
        TranslateAnimation anTransformation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, end.x - start.x,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, end.y - start.y);
        anTransformation.setDuration(duration);
        return anTransformation;
    }
	
	protected RelativeLayout.LayoutParams getLpByButtonPoint(AnimPoint startPoint) {
		// Only the size and the top and left margins carry over, while the rules of the original
		// params are not kept.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.lp.width,this.lp.height);
		lp.topMargin = startPoint.y;
		lp.leftMargin = startPoint.x;
		return lp;
	}
	
	protected void initAllParams(){
		DisplayMetrics dm = new DisplayMetrics();
    	((Activity)view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        // For example, a screen width of 1080 and a view width of 200 give x = 440.
        int x = (sw-lp.width)/2;    // (屏幕宽度 - 按钮宽度)/2  得到按钮居中的 X 坐标位置
        int y = height;
        int farY = height;
        int nearY = height;
        int endY = height;
        // For example, with height 100 and topMargin 40, the start point has y = -60, and the end,
        // near and far points each have y = 40.
        AnimPoint startPoint = new AnimPoint(x,-y+lp.topMargin);
        animItem.setStartPoint(startPoint);
        animItem.setEndPoint(new AnimPoint(startPoint.x, startPoint.y + endY));
        animItem.setNearPoint(new AnimPoint(startPoint.x, startPoint.y+nearY));
        animItem.setFarPoint(new AnimPoint(startPoint.x, startPoint.y + farY));
	}
}
