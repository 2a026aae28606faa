/*
 * Binds a list of CommentModel entries to rows that show the commenter's avatar, name, audio
 * duration and a play control. getView reuses or inflates a row, fills it from the model, then
 * attaches click listeners. The avatar and name open the user info activity, and the play button
 * and duration start MediaService with the comment. Avatars load asynchronously through
 * BitmapImageCache under the given TAG, and each URL is also reported to the owning ItemFragment.
 * The play control's look follows the model's play status each time the row is bound.
 */
package co.velsatro.android.activity.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.activity.fragment.ItemFragment;
import co.velsatro.android.activity.fragment.adapter.holder.DetailCommentAdapterHolder;
import co.velsatro.android.activity.os.service.MediaService;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.StringBundleUtil;
import co.velsatro.android.utils.TouchUtil;

import java.util.List;

public class DetailCommentAdapter extends BaseAdapter implements AppConstant {

	//BitmapImageCache中的参数,在本文件的loadImage方法中使用
	private String TAG;
	
	
	//中间件,从上层Fragment中获取
	private ItemFragment itemFragment;
	
	
	/**
	 * Read on every getCount and getView call; setCommentList only swaps this reference and does
	 * not notify the list view.
	 */
	private List<CommentModel> commentList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Created with the looper of the thread that builds the adapter; image results are posted onto
	 * it before views are touched.
	 */
	private Handler mHandler;
	
	public DetailCommentAdapter(Context context, String TAG, List<CommentModel> replyList, ItemFragment itemFragment) {
		this.commentList = replyList;
		this.TAG = TAG;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.mHandler = new Handler();
		this.itemFragment = itemFragment;
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public CommentModel getItem(int position) {
		return commentList.get(position); 
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailCommentAdapterHolder holder ;
		CommentModel replyModel = commentList.get(position);
		// A new row is inflated only when there is no view to reuse.
		if(null == convertView){
			convertView = inflater.inflate(R.layout.detail_comment_row, null);
			holder = new DetailCommentAdapterHolder();
			initDetailFragmentAdapterHolder(convertView , holder);
			convertView.setTag(holder);
		}else{
			// A recycled view whose tag is not a DetailCommentAdapterHolder throws here and is
			// replaced with a freshly inflated row.
			try {
				holder = (DetailCommentAdapterHolder)convertView.getTag();
			} catch (ClassCastException e) {
				convertView = inflater.inflate(R.layout.detail_comment_row, null);
				holder = new DetailCommentAdapterHolder();
				initDetailFragmentAdapterHolder(convertView , holder);
				convertView.setTag(holder);
			}
		}
		
		// Covers a recycled view that carries no tag, since casting null succeeds without an
		// exception.
		if (holder == null){
			convertView = inflater.inflate(R.layout.detail_comment_row, null);
			holder = new DetailCommentAdapterHolder();
			initDetailFragmentAdapterHolder(convertView , holder);
			convertView.setTag(holder);
		}
		
		// Both run on every bind, so a reused row gets its text, play status and listeners
		// replaced for the new comment.
		updateDetailCommentAdapterHolder(holder, replyModel);
        onClickDetailCommentAdapterHolder(holder, replyModel);
		
		return convertView;
	}
	
	/**
	 * Looks up the row's child views once per inflated row, so later binds reuse them from the
	 * holder.
	 */
	private void initDetailFragmentAdapterHolder(View convertView,DetailCommentAdapterHolder holder){
		holder.setUserIcon((ImageView)convertView.findViewById(R.id.user_img));
		holder.setUserName((TextView)convertView.findViewById(R.id.user_name));
		holder.setTime((TextView)convertView.findViewById(R.id.audio_time));
		holder.setPlayBtn((ImageButton)convertView.findViewById(R.id.audio_paly));
		holder.setPlayProbar((ImageProgressBar)convertView.findViewById(R.id.audio_loading));
	}
	
	private void updateDetailCommentAdapterHolder(DetailCommentAdapterHolder holder, CommentModel commentModel){
		holder.getUserName().setText(commentModel.getUserName());
		// soundTime is turned into a String and passed with R.string.audio_duration to build the
		// duration label.
		holder.getTime().setText(StringBundleUtil.resolveString(R.string.audio_duration, commentModel.getSoundTime()+"", context));
		
		updateRecordView(commentModel.getPalyStatus(), holder.getPlayBtn(), holder.getPlayProbar());
		loadImage(holder.getUserIcon(), commentModel.getUserImage());
		
		// These run on every bind, not only when the row is first inflated.
		TouchUtil.createTouchDelegate(holder.getTime(), 60);
		TouchUtil.createTouchDelegate(holder.getPlayBtn(), 60);
	}
	
	private void onClickDetailCommentAdapterHolder(final DetailCommentAdapterHolder holder, final CommentModel commentModel){
		holder.getUserIcon().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,
						UserItemInfoFragmentActivity.class);
				// The user info screen receives the commenter's id and name under the keys userId
				// and userName.
				intent.putExtra("userId", commentModel.getUserId());
				intent.putExtra("userName", commentModel.getUserName());
				context.startActivity(intent);
			}
		});
		
		holder.getUserName().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the name behaves exactly like tapping the avatar.
				holder.getUserIcon().performClick();
			}
		});
		
		holder.getPlayBtn().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap sends a new start command to MediaService carrying the whole comment,
				// the fragment's toString as serviceTAG and 0 as serviceType.
				Intent intent = new Intent(context, MediaService.class);
				intent.putExtra("serviceModel", commentModel);
				intent.putExtra("serviceTAG", itemFragment.toString());
				intent.putExtra("serviceType", 0);
				context.startService(intent);
			}
		});
		
		holder.getTime().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The duration label forwards taps to the play button.
				holder.getPlayBtn().performClick();
			}
		});
	}
	
	private void loadImage(final ImageView imageView,final String url){
		// The URL is handed to the owning fragment before loading starts.
		itemFragment.addLoaderImageUrl(url);
		// The view keeps the url it waits for, so a late load for a row since reused for another
		// comment draws nothing.
		imageView.setTag(url);
		BitmapImageCache.getInstance(context, TAG).loadAsync(url,
				new BitmapImageCache.BitmapImageCallback() {
					public void onImageLoaded(final Bitmap image, String imageUrl) {
						// The result is applied 200 ms later on mHandler's thread, where the view
						// may already belong to another comment.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!url.equals(imageView.getTag())) {
									return;
								}
								// A null or recycled bitmap falls back to the default user_icon,
								// so a failed load still fills the avatar.
								if (image == null || image.isRecycled()) {
									imageView.setBackgroundDrawable(context.
										getResources().getDrawable(R.drawable.user_icon));
								} else {
									imageView.setBackgroundDrawable(new BitmapDrawable(image));
								}
							}
						}, 200);
					}
				});
	}
	
	
	public List<CommentModel> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<CommentModel> commentList) {
		this.commentList = commentList;
	}
	
	/**
	 * SOUND_INIT shows only the progress bar, SOUND_PAUSE shows the pause icon, and every other
	 * value shows the play icon. SOUND_FAIL also shows the failure toast each time this row is
	 * bound.
	 */
	private void updateRecordView(int playStatus,ImageView playBtn,ImageProgressBar proBar){
		if(playStatus == MediaService.SOUND_INIT){
			hidePlayBtn(playBtn,proBar);
		}else if(playStatus == MediaService.SOUND_PAUSE){
			showPlayBtn(false,playBtn,proBar);
		}else if(playStatus == MediaService.SOUND_PLAY){
			showPlayBtn(true,playBtn,proBar);
		}else if (playStatus == MediaService.SOUND_FINISH
				|| playStatus == MediaService.SOUND_FAIL){
			showPlayBtn(true,playBtn,proBar);
				if(playStatus == MediaService.SOUND_FAIL){
					Toast.makeText(context, R.string.paly_audio_fail, Toast.LENGTH_SHORT).show();
			}
		}else{
			showPlayBtn(true,playBtn,proBar);
		}
	}
	
	/**
	 * Used for SOUND_INIT: the button is removed from the layout and the progress bar is started
	 * in its place.
	 */
	private void hidePlayBtn(ImageView playBtn,ImageProgressBar proBar){
		playBtn.setVisibility(View.GONE);
		proBar.start();
	}
	/**
	 * true gives the play icon and false the pause icon; both make the button visible and hide the
	 * progress bar.
	 */
	private void showPlayBtn(boolean showPlayBtn,ImageView playBtn,ImageProgressBar proBar){
		if(showPlayBtn){
			playBtn.setBackgroundResource(R.drawable.list_play);
			playBtn.setVisibility(View.VISIBLE);
			proBar.hide();
		}else{
			playBtn.setBackgroundResource(R.drawable.list_pause);
			playBtn.setVisibility(View.VISIBLE);
			proBar.hide();
		}
		
	}
}
