/*
 * Renders each item of a product list as a row showing a large image, price, title, like count, an
 * optional audio button and the item's comments. getView reuses recycled rows through
 * ItemInfoAdapterHolder, sizes the image box from the screen, binds the item's data, starts
 * asynchronous image loads through the shared BitmapImageCache and wires click listeners. Image
 * callbacks are posted to mHandler before touching views. Tapping a row copies the whole list into
 * the application object before opening the item detail screen. Audio buttons start MediaService,
 * and updatePlayView maps a playback status onto the button and loader pair.
 */
package co.velsatro.android.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.ItemFragmentActivity;
import co.velsatro.android.activity.LoginActivity;
import co.velsatro.android.activity.UserItemInfoFragmentActivity;
import co.velsatro.android.activity.adapter.holder.ItemInfoAdapterHolder;
import co.velsatro.android.activity.fragment.tab.BaseItemInfoListFragment;
import co.velsatro.android.activity.os.service.MediaService;
import co.velsatro.android.application.VelsatroApplication;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.model.CommentModel;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.ItemService;
import co.velsatro.android.service.UserService;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.service.impl.UserServiceImpl;
import co.velsatro.android.ui.control.ImageProgressBar;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.PhoneUtil;
import co.velsatro.android.utils.StringBundleUtil;
import co.velsatro.android.utils.TouchUtil;

import java.util.List;

public class ItemInfoAdapter extends BaseAdapter implements AppConstant {

    /**
     * Used to inflate rows, resolve strings and drawables, start activities and services, and
     * reach the application object.
     */
    private Activity context;
    private Typeface typeface;
    /**
     * Upper bound in pixels for the big image box height, fixed once in the constructor.
     */
    private int maxImageBoxHeight;
    /**
     * Image-load callbacks post their view updates here rather than touching views on the loader's
     * thread.
     */
    private Handler mHandler;
    private List<ItemModel> itemList;
    private BitmapImageCache bitmapImageCache;
    /**
     * Forwarded unchanged, with typeOfItemList and typeOfBitmapCacheTag, to the detail screen as
     * extras.
     */
    private int cid;
    private int typeOfItemList;
    private String typeOfBitmapCacheTag;
    /**
     * Searched by tag to find the image view that currently shows a given URL.
     */
    private ListView pullToRefreshListView;
    private LayoutInflater inflater;
    private ItemService itemService;
    private UserService userService;
    /**
     * Supplies the access token checked before a like, and its toString() is sent to MediaService
     * as the service tag.
     */
    private BaseItemInfoListFragment itemInfoListFragment;

    public ItemInfoAdapter(Activity context, List<ItemModel> itemList,
                           Handler mHandler, BitmapImageCache bitmapImageCache, int cid, int typeOfItemList, String typeOfBitmapCacheTag, ListView pullToRefreshListView, BaseItemInfoListFragment itemInfoListFragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mHandler = mHandler;
        this.itemList = itemList;
        this.bitmapImageCache = bitmapImageCache;
        this.cid = cid;
        this.typeOfItemList = typeOfItemList;
        this.typeOfBitmapCacheTag = typeOfBitmapCacheTag;
        this.pullToRefreshListView = pullToRefreshListView;
        this.itemService = new ItemServiceImpl(context);
        this.userService = new UserServiceImpl(context);
        // The font asset is loaded once per adapter and reused for every row's price text.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(
                    context.getAssets(), "fonts/Georgia.ttf");
        }
        float density = PhoneUtil.getDisplayDensity(context);
        int displayHeight = PhoneUtil.getDisplayHeight(context);
        // Reserves 200 dp of the screen height for other content. Example: a 1920 px tall screen
        // at density 3 gives 1920 - 600 = 1320 px.
        maxImageBoxHeight = displayHeight - (int) (200 * density);
        this.itemInfoListFragment = itemInfoListFragment;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public ItemModel getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's own id narrowed to int, not the row position.
        return itemList.get(position).getItemId().intValue();
    }

    public List<ItemModel> getItemList() {
        return itemList;
    }

    public void setItemList(List<ItemModel> itemList) {
        this.itemList = itemList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // Returns the recycled row with a holder in its tag, or a newly inflated one, so the
            // cast below always finds a holder.
            convertView = getItemView(convertView);

            // Holder pattern
            ItemInfoAdapterHolder holder = (ItemInfoAdapterHolder) convertView.getTag();
            // Get current item data
            final ItemModel itemModel = getItem(position);

            holder.getItemPrice().setTypeface(typeface);
            // Big image width & height
            // Using default width: 300
            int width = 300;
            // Width defaults to 300 and height starts square, so these values stand if the screen
            // lookup throws before width is reassigned.
            int height = width;
            try {
                int maxWidth = PhoneUtil.getDisplayWidth(context);
                float density = PhoneUtil.getDisplayDensity(context);
                // Example: on a 1080 px wide screen at density 3, width = 1080 - 120 = 960, and an
                // image ratio of 1.5 gives a height of 1440.
                width = maxWidth - (int) (40 * density); // big image box
                // padding
                height = (int) (width * itemModel.getImgRatio());
            } catch (Exception e) {
                // If exception, make the big image box square.
                height = width;
            }
            // Check the height whether is bigger than the maxImageBoxHeight,
            // if so, reset the height to a proper size.
            if (height > maxImageBoxHeight) {
                // Continuing the example, 1440 exceeds 1320, so the box becomes 960 x 1320 and the
                // image is shown within that box.
                height = maxImageBoxHeight;
            }
            holder.getItemBigImg().getLayoutParams().height = height;
            holder.getItemBigImg().getLayoutParams().width = width;
            holder.getItemBigImg().requestLayout();
            // Clears whatever image the recycled row showed for a previous item until the new
            // bitmap arrives.
            holder.getItemBigImg().setImageResource(R.drawable.transparent_bg);

            // Set the item big image
            holder.getItemBigImg().setTag(itemModel.getImgUrl() + "_310x310.jpg");

            // Set the like number
            holder.getLikeNum().setText(
                    itemModel.getLikes() + " " + context.getString(R.string.item_like));

            // Set the item price
            holder.getItemPrice()
                    .setText(
                            StringBundleUtil.resolveString(R.string.item_price_unit,
                                    itemModel.getPrice(), context));

            // Set the item title
            holder.getItemTitle().setText(itemModel.getTitle());

            // Set the like image
            if (itemModel.isLike()) {
                holder.getLikeImg().setImageDrawable(
                        context.getResources().getDrawable(R.drawable.table_liked));
            } else {
                holder.getLikeImg().setImageDrawable(
                        context.getResources().getDrawable(R.drawable.table_like));
            }

            // A null or blank sound path means the item has no audio, so the button and its loader
            // are both hidden.
            if (itemModel.getSoundPath() == null
                    || itemModel.getSoundPath().trim().equals("")) {
                holder.getItemAudioPaly().setVisibility(View.GONE);
                holder.getItemAudioLoading().hide();
            } else {
                // Tags combine the sound path, the control kind and "item", which keeps them apart
                // from comment audio tags ending in "comment".
                holder.getItemAudioPaly().setTag(itemModel.getSoundPath() + "play" + "item");
                holder.getItemAudioLoading().setTag(itemModel.getSoundPath() + "loading" + "item");
                // Sound type 1 selects the item-sized play and pause drawables in showPlayBtn.
                updatePlayView(1, itemModel.getPalyStatus(), holder.getItemAudioPaly(), holder.getItemAudioLoading());
            }

            // Update comment layout
            updateCommmentLayout(itemModel, holder);

            // The bitmap is not set directly on the holder's view. By the time it arrives, the row
            // may have been recycled for another item.
            bitmapImageCache.loadAsync(itemModel.getImgUrl() + "_310x310.jpg", new BitmapImageCache.BitmapImageCallback() {

                    @Override
                    public void onImageLoaded(final Bitmap image, final String url) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The lookup finds a view only while some visible row still
                                // carries this URL as its tag, so a recycled row never gets a
                                // stale bitmap.
                                ImageView imageView = (ImageView)pullToRefreshListView.findViewWithTag(url);
                                if (imageView != null){
                                    // A missing or recycled bitmap falls back to the transparent
                                    // placeholder instead of being drawn.
                                    if (image != null && !image.isRecycled()) {
                                        imageView.setImageBitmap(image);
                                    } else {
                                        imageView.setImageResource(R.drawable.transparent_bg);
                                    }
                                }
                            }
                        });
                    }
            });

            // Add like listener
            holder.getLikeBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login screen opens only when itemService.isFavor() is false and the
                    // token is empty, the session is invalid or the user is not logged in.
                    // Otherwise the like state toggles.
                    if (!itemService.isFavor()
                            && (TextUtils.isEmpty(itemInfoListFragment
                            .getAccessToken().getToken())
                            || !itemInfoListFragment.getAccessToken()
                            .isSessionValid() || !userService
                            .isLogin())) {
                        context.startActivity(new Intent(context,
                                LoginActivity.class));
                    } else if (itemModel.isLike() == false) {
                        // The model and views are updated at once, and the server call runs
                        // afterwards on its own thread. Example: 12 likes become 13 and the label
                        // reads "13 " plus the like string.
                        int likeNum = itemModel.getLikes().intValue() + 1;
                        itemModel.setLike(true);
                        itemModel.setLikes(likeNum);
                        holder.getLikeNum().setText(
                                likeNum + " " + context.getString(R.string.item_like));
                        holder.getLikeImg().setImageDrawable(
                                context.getResources().getDrawable(
                                        R.drawable.table_liked));
                        // A new thread keeps the network call off the click handler's thread. Its
                        // result is not reported back to the row.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                itemService.likeItem(itemModel);
                            }
                        }).start();
                    } else {
                        // The like is undone the same way: the count drops by one, the plain icon
                        // returns and unLikeItem runs on a new thread.
                        int likeNum = itemModel.getLikes().intValue() - 1;
                        itemModel.setLike(false);
                        itemModel.setLikes(likeNum);
                        holder.getLikeNum().setText(
                                likeNum + " " + context.getString(R.string.item_like));
                        holder.getLikeImg().setImageDrawable(
                                context.getResources().getDrawable(
                                        R.drawable.table_like));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                itemService.unLikeItem(itemModel);
                            }
                        }).start();
                    }
                }
            });

            // Add a click listener to determine whether to switch to product
            // details page
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context,
                            ItemFragmentActivity.class);

                    // Update item list to global variable
                    VelsatroApplication ga = (VelsatroApplication) context
                            .getApplication();
                    // The detail screen receives the list through the application object, keyed by
                    // list type, and gets only a start index and paging values as extras.
                    ga.updateItemList(typeOfItemList, itemList);

                    // If the tapped model is no longer in the current list, the detail screen
                    // opens at the first item.
                    int index = itemList.indexOf(itemModel);
                    if (index < 0) {
                        index = 0;
                    }

                    // Put the extra value
                    intent.putExtra("initPos", index);
                    intent.putExtra("cascadeType", typeOfItemList);
                    // The page number 2 and page size 30 are fixed values sent with every tap.
                    intent.putExtra(
                            "page",
                            2);
                    intent.putExtra("pageSize", 30);
                    intent.putExtra("cascadeBmpTag", typeOfBitmapCacheTag);
                    // hasNext is read from the last item of the list rather than from the tapped
                    // one.
                    int lastIndex = itemList.isEmpty() ? -1 : itemList.size() - 1;
                    intent.putExtra("hasNext", itemList.get(lastIndex).isHasNextPage());
                    intent.putExtra("cid", cid);

                    context.startActivity(intent);
                }
            });

            holder.getItemAudioPaly().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start service
                    Intent itemServiceIntent = new Intent(context, MediaService.class);
                    // Sends the whole item model with service type 1, matching the item sound type
                    // used in updatePlayView.
                    itemServiceIntent.putExtra("serviceModel", itemModel);
                    itemServiceIntent.putExtra("serviceType", 1);
                    itemServiceIntent.putExtra("serviceTAG", itemInfoListFragment.toString());
                    context.startService(itemServiceIntent);

                }
            });

            return convertView;
        } catch (Exception e) {
            // A failed bind still returns a row so the list keeps working: the recycled view is
            // dropped and a fresh one is inflated without data.
            e.printStackTrace();
            return getItemView(null);
        }
    }

    /**
     * Ensures every returned row has a populated ItemInfoAdapterHolder in its tag, so child views
     * are looked up once per row instead of on every bind.
     */
    private View getItemView(View convertView) {
        if (convertView == null) {
            // Inflated with a null parent, so the layout's root attributes are not applied from
            // the list's layout params.
            convertView = inflater.inflate(
                    R.layout.item_info_row, null);

            // creates a ViewHolder and store references to the children views
            ItemInfoAdapterHolder holder = new ItemInfoAdapterHolder();
            convertView.setTag(holder);
            initItemInfoAdapterHolder(convertView, holder);
        } else {
            // Get holder
            ItemInfoAdapterHolder holder = (ItemInfoAdapterHolder) convertView
                    .getTag();
            // A recycled view without a holder is given one here, so getView's cast never reads a
            // null tag.
            if (holder == null) {
                holder = new ItemInfoAdapterHolder();
                convertView.setTag(holder);
                initItemInfoAdapterHolder(convertView, holder);
            }
        }

        return convertView;
    }

    /**
     * Caches every child view the binding code touches. A row layout missing one of these ids
     * would store null and fail later in getView.
     */
    private void initItemInfoAdapterHolder(View convertView,
                                           ItemInfoAdapterHolder holder) {
        holder.setItemBigImg((ImageView) convertView
                .findViewById(R.id.item_big_img));
        holder.setLikeImg((ImageView) convertView
                .findViewById(R.id.like_img));
        holder.setItemTitle((TextView) convertView
                .findViewById(R.id.item_title));
        holder.setItemPrice((TextView) convertView
                .findViewById(R.id.item_price));
        holder.setLikeNum((TextView) convertView
                .findViewById(R.id.like_num));
        holder.setLikeBox((RelativeLayout) convertView
                .findViewById(R.id.like_box));
        holder.setCommentLayout((LinearLayout) convertView
                .findViewById(R.id.comment_layout));
        holder.setItemAudioPaly((ImageButton) convertView.findViewById(R.id.item_audio_paly));
        holder.setItemAudioLoading((ImageProgressBar) convertView.findViewById(R.id.item_audio_loading));
    }

    /**
     * Rebuilds the comment block from scratch on each bind, with one inflated comment_row per
     * comment, each carrying its own audio controls, avatar load and profile links.
     */
    private void updateCommmentLayout(final ItemModel itemModel,
                                      ItemInfoAdapterHolder holder) {
        // Recycled rows still hold the previous item's comment views, so they are all removed
        // first. An item with no comments ends with an empty block.
        holder.getCommentLayout().removeAllViews();
        if (itemModel.getCommentList() == null
                || itemModel.getCommentList().isEmpty()) {
            return;
        }
        int commentLen = itemModel.getCommentList().size();
        for (int itr = 0; itr < commentLen; itr++) {
            final View commentLine = inflater.inflate(
                    R.layout.comment_row, null);
            holder.getCommentLayout().addView(commentLine);
            final ImageView userImg = (ImageView) commentLine
                    .findViewById(R.id.user_img);
            ImageButton palyBtn = (ImageButton) commentLine.findViewById(R.id.audio_paly);
            ImageProgressBar imageProgressBar = (ImageProgressBar) commentLine.findViewById(R.id.audio_loading);
            // The divider under the last comment is hidden. With a single comment, that comment's
            // divider is the one hidden.
            if (itr == itemModel.getCommentList().size() - 1) {
                commentLine.findViewById(R.id.line).setVisibility(View.GONE);
            }
            final CommentModel commentModel = itemModel.getCommentList().get(itr);
            final TextView userNameText = (TextView) commentLine
                    .findViewById(R.id.user_name);
            userNameText.setText(commentModel.getUserName());
            TextView audioTime = (TextView) commentLine.findViewById(R.id.audio_time);
            // The sound length is turned into a string and put into the duration resource text.
            audioTime.setText(StringBundleUtil.resolveString(R.string.audio_duration,
                    "" + commentModel.getSoundTime(), context.getApplicationContext()));

            // Make sure the paly button can be touched
            TouchUtil.createTouchDelegate(palyBtn, 50);
            // These tags follow the item audio pattern but end in "comment", so a comment and an
            // item with the same sound path still get distinct tags.
            palyBtn.setTag(commentModel.getSoundPath() + "play" + "comment");
            imageProgressBar.setTag(commentModel.getSoundPath() + "loading" + "comment");
            // Sound type 0 selects the comment-sized drawables in showPlayBtn.
            updatePlayView(0, commentModel.getPalyStatus(), palyBtn, imageProgressBar);

            // The avatar callback uses the captured userImg directly, with no tag check, and
            // applies the image after a 200 ms delay on the handler.
            bitmapImageCache.loadAsync(commentModel.getUserImage(), new BitmapImageCache.BitmapImageCallback() {
                @Override
                public void onImageLoaded(final Bitmap image, String url) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (image != null && !image.isRecycled()) {
                                userImg.setBackgroundDrawable(new BitmapDrawable(image));
                            } else {
                                // A missing or recycled bitmap shows the default user icon.
                                userImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.user_icon));
                            }
                        }
                    }, 200);
                }
            });

            palyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start service
                    Intent itemServiceIntent = new Intent(context, MediaService.class);
                    // Sends the comment model with service type 0, matching the comment sound type
                    // passed to updatePlayView.
                    itemServiceIntent.putExtra("serviceModel", commentModel);
                    itemServiceIntent.putExtra("serviceType", 0);
                    itemServiceIntent.putExtra("serviceTAG", itemInfoListFragment.toString());
                    context.startService(itemServiceIntent);

                }
            });

            // Add a click listener to determine whether to switch to user
            // personal center page
            userImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            UserItemInfoFragmentActivity.class);
                    intent.putExtra("userId", commentModel.getUserId());
                    intent.putExtra("userName", commentModel.getUserName());
                    context.startActivity(intent);
                }
            });

            userNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            UserItemInfoFragmentActivity.class);
                    intent.putExtra("userId", commentModel.getUserId());
                    intent.putExtra("userName", commentModel.getUserName());
                    context.startActivity(intent);
                }
            });
        }
    }


    /**
     * Status mapping: SOUND_INIT hides the button and starts the loader; SOUND_PAUSE shows the
     * pause icon; any other value shows the play icon. SOUND_FAIL also shows a playback failure
     * toast.
     */
    public void updatePlayView(int soundType, int status, ImageView playBtn, ImageProgressBar proBar){
       // Shared by item rows (soundType 1) and comment rows (soundType 0). Only soundType decides
       // which drawable set showPlayBtn uses.
       if (status == MediaService.SOUND_INIT){
            hidePlayBtn(playBtn, proBar);
        } else if (status == MediaService.SOUND_PAUSE){
            showPlayBtn(soundType, false, playBtn, proBar);
        } else if (status == MediaService.SOUND_PLAY){
            showPlayBtn(soundType, true, playBtn, proBar);
        } else if (status == MediaService.SOUND_FINISH || status == MediaService.SOUND_FAIL){
            // Finished and failed sounds return the button to its play icon, so the user can start
            // playback again.
            showPlayBtn(soundType, true, playBtn, proBar);
            if (status == MediaService.SOUND_FAIL){
                // This toast shows whenever the status is SOUND_FAIL during a bind, so rebinding a
                // row that still holds that status shows it again.
                Toast.makeText(context, R.string.paly_audio_fail, Toast.LENGTH_SHORT).show();
            }
       } else {
            showPlayBtn(soundType, true, playBtn, proBar);
       }
    }

    /**
     * Hides the button and starts the loader in its place. This is used while a sound is still
     * being prepared.
     */
    public void hidePlayBtn(ImageView playBtn, ImageProgressBar proBar){
        playBtn.setVisibility(View.GONE);
        proBar.start();
    }
    /**
     * isPlay true sets the play icon and false sets the pause icon. In both cases the button
     * becomes visible and the loader is hidden, so the two never show together.
     */
    public void showPlayBtn(int soundType, boolean isPlay, ImageView playBtn, ImageProgressBar proBar){
        if (isPlay){
           // Comment rows use the list_play and list_pause drawables, while item rows use the
           // larger audio button drawables.
           if (soundType == 0){
               playBtn.setBackgroundResource(R.drawable.list_play);
           } else {
               playBtn.setBackgroundResource(R.drawable.list_audio_paly_btn);
           }
           playBtn.setVisibility(View.VISIBLE);
           proBar.hide();
       } else {
           if (soundType == 0){
               playBtn.setBackgroundResource(R.drawable.list_pause);
           } else {
               playBtn.setBackgroundResource(R.drawable.list_audio_pause_btn);
           }
           playBtn.setVisibility(View.VISIBLE);
           proBar.hide();
       }
    }


}
