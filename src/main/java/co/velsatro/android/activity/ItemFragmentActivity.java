/*
 * Shows the details of one item from the list that the application caches for a list type, and
 * lets the user like it or share it to Weibo, WeChat, email or the clipboard. onCreate reads the
 * start index, list type and image-cache tag from the launching intent, copies the cached list,
 * sets up the WeChat and Weibo clients, then calls initWidgets, which builds the pager, wires the
 * listeners and fixes currentItemModel. Every like and share action works on currentItemModel. The
 * like count and share count are changed in the model at once, and the server call runs on a new
 * background thread. Weibo results come back through this class's RequestListener methods, which
 * show a toast on the UI thread.
 */
package co.velsatro.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velsatro.android.R;
import co.velsatro.android.activity.adapter.pager.ItemPagerAdapter;
import co.velsatro.android.activity.fragment.ItemFragment;
import co.velsatro.android.application.VelsatroApplication;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.ItemModel;
import co.velsatro.android.service.impl.ItemServiceImpl;
import co.velsatro.android.service.impl.UserServiceImpl;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.IOUtil;
import co.velsatro.android.utils.StringBundleUtil;
import co.velsatro.android.utils.TouchUtil;
import co.velsatro.android.utils.Util;

import com.mobclick.android.MobclickAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品详情activity
 * 
 */
public class ItemFragmentActivity extends BaseItemFragmentActivity implements
        AppConstant, RequestListener {
    /**
     * Limit used by getNum: any count above it is shown as "10000+".
     */
    private static final int MAX_NUM = 10000;
    /**
     * Width and height, in pixels, of the square WeChat thumbnail; the image is scaled to it even
     * if it is not square.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * WeChat client created in onCreate with an app id chosen from the stored tag; initWidgets,
     * the share dialog and weixinShareClickEvent all read it, so it must exist before initWidgets
     * runs.
     */
    private IWXAPI api;
    /**
     * Loaded once in onCreate from the app's assets and applied to the share-count and word-count
     * views in initWidgets.
     */
    private Typeface typeface;

    private ItemPagerAdapter itemPagerAdapter;
    private ViewPager mPager;

    /**
     * A new ArrayList filled from the application's cached list, so adding or removing entries in
     * the cache does not change this list; addAll copies references, so the ItemModel objects
     * themselves are shared.
     */
    private List<ItemModel> itemModelList;
    /**
     * Index from the "initPos" extra, default 0. It must be a valid index into itemModelList, or
     * itemModelList.get in initWidgets throws IndexOutOfBoundsException.
     */
    private int initPosition;
    // 列表类型
    private int cascadeType;
    private Button backBtn;
    private TextView weiboShareTimesText;
    private TextView weiboContentCount;
    private EditText shareWeiboContentEditText;
    private ImageButton closeWeiboBoxBtn;
    private Button shareWeiboBtn;
    private RelativeLayout weiboShareBox;
    /**
     * Extra that selects which BitmapImageCache instance weixinShareClickEvent loads the thumbnail
     * from.
     */
    private String cascadeBmpTag;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the image-load
     * callback run on the UI thread.
     */
    private Handler mHandler;
    // 当前展示的itemModel
    private ItemModel currentItemModel;
    /**
     * Set only through setFavorClickListener and may be null; every use checks for null first.
     */
    private ItemFragmentListener itemFragmentListener;

    // 微博内容字数统计，超过110字时禁止分享
    private TextWatcher weiboTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts the whole field as a Java string length, so each character, including spaces
            // and the "@name " prefix added in updateLikeShareInfo, counts as one.
            String weiboStr = shareWeiboContentEditText.getText().toString();
            int length = weiboStr.length();
            // Remaining count is 110 minus the length and may go negative: a 115-character text
            // shows -5.
            weiboContentCount.setText(StringBundleUtil.resolveString(
                    R.string.item_weibo_word_count, (110 - length) + "",
                    ItemFragmentActivity.this));
            // The limit is inclusive: 110 characters keep the share button enabled, while 111 turn
            // the counter red and disable it.
            if (length > 110) {
                weiboContentCount.setTextColor(getResources().getColor(R.color.red));
                shareWeiboBtn.setEnabled(false);
            } else {
                weiboContentCount.setTextColor(getResources().getColor(R.color.black));
                shareWeiboBtn.setEnabled(true);
            }
        }
    };

    // 微博分享按钮的点击事件
    private View.OnClickListener shareWeiboOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The analytics event is logged before the login check, so it counts taps that only
            // lead to the login screen.
            MobclickAgent.onEvent(ItemFragmentActivity.this, "share_product",
                    "Item_Num_Id_" + currentItemModel.getItemId());
            // Sharing needs a non-empty token, a valid session and a logged-in user; if any one is
            // missing, the login screen opens and nothing is counted or sent.
            if (!TextUtils.isEmpty(accessToken.getToken())
                    && accessToken.isSessionValid() && userService.isLogin()) {
                // The share count is raised in the model and on screen before the server hears of
                // it; nothing here lowers it again if the later calls fail.
                currentItemModel.setShares(currentItemModel.getShares() + 1);
                weiboShareTimesText.setText(StringBundleUtil.resolveString(
                        R.string.item_weibo_shares,
                        "" + currentItemModel.getShares(),
                        ItemFragmentActivity.this));
                // Records the share with the item service off the UI thread; its result is not
                // used.
                new Thread() {
                    @Override
                    public void run() {
                        itemService.shareItem(currentItemModel.getItemId());
                    }
                }.start();
                // The box is hidden before the post is sent, so the user can keep browsing while
                // the toast says it is being shared.
                hideWeiboBox();
                Toast.makeText(ItemFragmentActivity.this,
                        R.string.weibo_is_sharing, Toast.LENGTH_SHORT).show();
                new Thread() {
                    @Override
                    public void run() {
                        String shareUrl = " "
                                + ItemFragmentActivity.this.getString(R.string.buy_info)
                                + " http://www.shop.example/items/i"
                                + currentItemModel.getItemId() + ".html";
                        String atVelsatro = " "
                                + ItemFragmentActivity.this.getResources().getString(R.string.at_velsatro);
                        // The result comes back through onComplete, onIOException or onError on
                        // this activity, because sendSinaWeibo passes this activity as the
                        // listener.
                        sendSinaWeibo(shareWeiboContentEditText.getText().toString()
                                + shareUrl + atVelsatro, currentItemModel.getImgUrl());
                    }
                }.start();
            } else {
                startActivity(new Intent(ItemFragmentActivity.this,
                        LoginActivity.class));
            }
        }
    };

    // 关闭微博分享框
    private View.OnClickListener closeWeiboBoxOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideWeiboBox();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which must come before initWidgets
        // looks up views; Android rejects window features requested after content is added.
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_fragment_activity);
        // Tag 1 or 2 selects a different WeChat app id; any other stored value keeps the default
        // id.
        int tag = UserSharePrefUtil.getInstance(this).getTagId(this);
        String wxAppId = "YOUR_WX_APP_ID";
        if (tag == 1) {
            wxAppId = "YOUR_WX_APP_ID_TAG1";
        } else if (tag == 2) {
            wxAppId = "YOUR_WX_APP_ID_TAG2";
        }
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, wxAppId, false);
        // 将该app注册到微信
        api.registerApp(wxAppId);
        // 获取支持的Api
        api.getWXAppSupportAPI();
        // Must be created here on the UI thread; weixinShareClickEvent posts its WeChat send to
        // it.
        mHandler = new Handler();
        if (typeface == null) {
            typeface = Typeface.createFromAsset(this.getAssets(),
                    "fonts/Georgia.ttf");
        }
        // The Weibo client and its SSO handler are kept in the mWeibo and mSsoHandler fields.
        mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html");
        mSsoHandler = new SsoHandler(this, mWeibo);
        // The services are created before initWidgets so the like and share listeners it installs
        // can use them.
        itemService = new ItemServiceImpl(this);
        userService = new UserServiceImpl(this);
        initPosition = getIntent().getIntExtra("initPos", 0);
        // List type selects which cached list the application returns; it defaults to 1 and is
        // exposed through getCascadeType.
        cascadeType = getIntent().getIntExtra("cascadeType", 1);
        cascadeBmpTag = getIntent().getStringExtra("cascadeBmpTag");
        // 得到所有的itemModel
        List<ItemModel> itemModelListCache = ((VelsatroApplication) getApplication())
                .getItemList(cascadeType);
        itemModelList = new ArrayList<ItemModel>();
        itemModelList.addAll(itemModelListCache);
        // Called last because it needs api, typeface, itemModelList and initPosition to be set
        // already.
        initWidgets();
    }

    @Override
    protected void initWidgets() {
        // The base class's widgets are set up first, before this class looks up its own views.
        super.initWidgets();
        backBtn = (Button) findViewById(R.id.back_btn);
        if (api.isWXAppInstalled()) {
            api.isWXAppSupportAPI();
        }
        weiboShareTimesText = (TextView) findViewById(R.id.weibo_share_times_text);
        weiboContentCount = (TextView) findViewById(R.id.weibo_share_words_count_text);
        shareWeiboContentEditText = (EditText) findViewById(R.id.weibo_content_edit_text);
        closeWeiboBoxBtn = (ImageButton) findViewById(R.id.close_weibo_box_btn);
        shareWeiboBtn = (Button) findViewById(R.id.weibo_share_btn);
        weiboShareBox = (RelativeLayout) findViewById(R.id.weibo_share_box);
        closeWeiboBoxBtn.setOnClickListener(closeWeiboBoxOnClickListener);
        shareWeiboBtn.setOnClickListener(shareWeiboOnClickListener);
        shareWeiboContentEditText.addTextChangedListener(weiboTextWatcher);
        // 拦截弹框里的点击事件
        weiboShareBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        weiboShareTimesText.setTypeface(typeface);
        weiboContentCount.setTypeface(typeface);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // backPressedEvent from the base class handles the press when it returns true; the
                // activity finishes only when it returns false.
                if (!backPressedEvent()) {
                    finish();
                }
            }
        });
        // Enlarges the back button's touch area by 80 through TouchUtil, so taps near the small
        // button still count.
        TouchUtil.createTouchDelegate(backBtn, 80);
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives only the item at initPosition, not the whole list.
        itemPagerAdapter = new ItemPagerAdapter(
                getSupportFragmentManager(), itemModelList.get(initPosition));
        // 设置分享的点击事件
        itemPagerAdapter.setTransmitClickListener(new ItemFragment.TransmitClickListener() {
            @Override
            public void onClick() {
                allShareClickEvent();
            }
        });
        // 设置喜欢点击事件
        itemPagerAdapter.setFavorClickListener(new ItemFragment.FavorClickListener() {
            @Override
            public void onClick() {
                favorClickEvent();
            }
        });
        mPager.setAdapter(itemPagerAdapter);
        mPager.setOnPageChangeListener(new ItemPageOnChangeListener());
        // The shown item is fixed here; every later like, share, email and copy action uses this
        // model.
        currentItemModel = itemModelList.get(initPosition);
        // Fills the share count, word counter and share text before the box is first shown.
        updateLikeShareInfo(currentItemModel);
        // 微博提示框隐藏
        hideWeiboBox();
    }

    /**
     * 点击喜欢的事件处理
     */
    private void favorClickEvent() {
        MobclickAgent.onEvent(ItemFragmentActivity.this, "like_product", "Item_Num_Id_" + currentItemModel
                .getItemId());
        hideWeiboBox();
        // If itemService.isFavor() is true, the login check is skipped; otherwise a non-empty
        // token, a valid session and a logged-in user are all needed.
        if (itemService.isFavor()
                || (!TextUtils.isEmpty(accessToken.getToken())
                        && accessToken.isSessionValid() && userService
                            .isLogin())) {
            // Toggles like state: an item already in the user's favorites is unliked, any other
            // item is liked.
            if (itemService.isMyFavoriteItem(currentItemModel.getItemId())) {
                currentItemModel.setLikes(currentItemModel.getLikes() - 1);
                if (itemFragmentListener != null) {
                    // The listener never sees a negative count: if likes was 0, the model stores
                    // -1 but the listener gets 0.
                    itemFragmentListener.favorClickEvent(false, currentItemModel.getLikes() < 0 ?
                            0 : currentItemModel.getLikes());
                }
                // The server call runs on its own thread after the local count and listener are
                // updated, so the screen changes before the server replies.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        itemService.unLikeItem(currentItemModel);
                    }
                }).start();
            } else {
                currentItemModel.setLikes(currentItemModel.getLikes() + 1);
                if (itemFragmentListener != null) {
                    itemFragmentListener.favorClickEvent(true, currentItemModel.getLikes());
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        itemService.likeItem(currentItemModel);
                    }
                }).start();
            }
        } else {
            startActivity(new Intent(ItemFragmentActivity.this,
                    LoginActivity.class));
        }
    }

    /**
     * 发送新浪微博
     */
    private void sendSinaWeibo(String status, String url) {
        // A null, empty or whitespace-only image URL posts text only; any other URL posts the text
        // with that image. Both report back to this activity's RequestListener methods.
        if (url == null || url.trim().equals("")) {
            StatusesAPI statusesAPI = new StatusesAPI(accessToken);
            statusesAPI.update(status, "", "", this);
        } else {
            StatusesAPI statusesAPI = new StatusesAPI(accessToken);
            statusesAPI.uploadUrlText(status, url, "", "", this);
        }
    }

    /**
     * All three callbacks are empty, so page changes leave currentItemModel, the counts and the
     * share text unchanged.
     */
    class ItemPageOnChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * Fills the share count and the Weibo box for the given item. A title longer than 110
     * characters is cut to its first 110 characters.
     */
    public void updateLikeShareInfo(ItemModel itemModel) {
        // Black first; setting the text below lets weiboTextWatcher turn an over-long text red.
        weiboContentCount.setTextColor(getResources().getColor(R.color.black));
        weiboShareTimesText.setText(StringBundleUtil.resolveString(
                R.string.item_weibo_shares, itemModel.getShares() + "", this));
        String titleToShare;
        if (itemModel.getTitle().length() <= 110) {
            titleToShare = itemModel.getTitle();
        } else {
            titleToShare = itemModel.getTitle().substring(0, 110);
        }
        // Setting the edit text below fires weiboTextWatcher, which replaces this count with one
        // worked from the full text.
        weiboContentCount.setText(StringBundleUtil.resolveString(
                R.string.item_weibo_word_count,
                (110 - titleToShare.length()) + "", this));
        // For ids above 100000000 the text starts with "@" and the user name. A 110-character
        // title for user "bob" then makes 115 characters, so the watcher shows -5 in red and
        // disables sharing until the user shortens it.
        if (itemModel.getItemId() > 100000000) {
            shareWeiboContentEditText.setText("@" + itemModel.getUserName()
                    + " " + titleToShare);
        } else {
            shareWeiboContentEditText.setText(titleToShare);
        }
    }

    /**
     * 显示微博分享需要的框
     */
    private void showWeiboBox() {
        // Only shows and animates a box that is not already visible, so repeated taps do not
        // restart the grow animation.
        if (weiboShareBox.getVisibility() != View.VISIBLE) {
            weiboShareBox.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.grow_to_middle);
            animation.setInterpolator(new AccelerateInterpolator());
            weiboShareBox.startAnimation(animation);
        }
    }

    /**
     * 隐藏微博分享的框
     */
    private void hideWeiboBox() {
        // The guard stops an already invisible box from replaying the hide animation; the
        // animation is started before the visibility change.
        if (weiboShareBox.getVisibility() != View.INVISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.hide_from_middle);
            animation.setInterpolator(new AccelerateInterpolator());
            weiboShareBox.startAnimation(animation);
            weiboShareBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session tracking: each onResume report is paired with the onPause report below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 所有分享的点击事件
     */
    private void allShareClickEvent() {
        // Builds a list dialog from the item_share_to_array resource. The position of each entry
        // in that array decides which action in the switch below it runs.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String[] strs = getResources().getStringArray(
                R.array.item_share_to_array);
        dialog.setTitle(getResources().getString(R.string.item_share_title));
        dialog.setItems(strs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    showWeiboBox();
                    break;
                case 1:
                    // WeChat sharing needs the app installed and its API supported; otherwise only
                    // an error toast is shown.
                    if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                        // 微信分享
                        weixinShareClickEvent();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.share_weixin_error,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    shareByEmail();
                    break;
                case 3:
                    copyText();
                    break;
                // Any index past 3 does nothing, so extra entries in the array resource have no
                // action.
                default:
                    break;
                }
            }
        });
        dialog.create().show();
    }

    /**
     * 微信分享的点击事件
     */
    private void weixinShareClickEvent() {

        MobclickAgent.onEvent(ItemFragmentActivity.this, "weixin_share", "Item_Num_Id_" + currentItemModel
                .getItemId());

        try {
            // Asks the cache for the "_310x310.jpg" version of the item image; shareByEmail builds
            // the same name for its attachment path.
            BitmapImageCache.getInstance(this, cascadeBmpTag).loadAsync(
                    currentItemModel.getImgUrl() + "_310x310" + ".jpg",
                    new BitmapImageCache.BitmapImageCallback() {
                        @Override
                        public void onImageLoaded(final Bitmap bmp,
                                final String url) {
                            // The load callback may run off the UI thread, so the message is built
                            // and sent through mHandler.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String shareUrl = "http://www.shop.example/items/i"
                                            + currentItemModel.getItemId()
                                            + ".html";
                                    WXWebpageObject webpage = new WXWebpageObject();
                                    webpage.webpageUrl = shareUrl;
                                    WXMediaMessage msg = new WXMediaMessage(
                                            webpage);
                                    Bitmap thumbBmp = null;
                                    // A missing or recycled image is replaced by the launcher
                                    // icon. The icon is scaled to the thumbnail size and the
                                    // full-size copy is then recycled.
                                    if (bmp == null || bmp.isRecycled()) {
                                        Bitmap bmpTemp = BitmapFactory
                                                .decodeResource(
                                                        getResources(),
                                                        R.drawable.ic_launcher);
                                        thumbBmp = Bitmap
                                                .createScaledBitmap(
                                                        bmpTemp,
                                                        THUMB_SIZE,
                                                        THUMB_SIZE,
                                                        true);
                                        bmpTemp.recycle();
                                        msg.thumbData = Util
                                                .bmpToByteArray(
                                                        thumbBmp,
                                                        true);
                                    } else {
                                        thumbBmp = Bitmap.createScaledBitmap(
                                                bmp, THUMB_SIZE,
                                                THUMB_SIZE, true);
                                        msg.thumbData = Util.bmpToByteArray(
                                                thumbBmp, true);
                                    }
                                    msg.mediaObject = webpage;
                                    msg.title = getString(R.string.share_app_title);
                                    msg.description = currentItemModel
                                            .getTitle();
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    // Adds the current time in milliseconds to "shareImage", so
                                    // each request gets its own transaction id.
                                    req.transaction = buildTransaction("shareImage");
                                    req.message = msg;
                                    api.sendReq(req);
                                }
                            });
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * The Weibo request runs on a background thread, so each result callback moves its toast onto
     * the UI thread.
     */
    @Override
    public void onComplete(final String response) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ItemFragmentActivity.this,
                        R.string.share_weibo_succ, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void onIOException(final IOException e) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ItemFragmentActivity.this,
                        R.string.share_weibo_fail_net_io, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void onError(final WeiboException e) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ItemFragmentActivity.this,
                        R.string.share_weibo_fail, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Back first goes to the base class's backPressedEvent, then closes an open share box, and
     * only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (!backPressedEvent()) {
            if (weiboShareBox.getVisibility() == View.VISIBLE) {
                hideWeiboBox();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 邮件分享
     */
    protected void shareByEmail() {
        // 分享
        String appName = getResources().getString(R.string.app_name);
        // The subject is the share_by_email_title string filled with the app name.
        String theme = getResources().getString(
                R.string.share_by_email_title, appName);
        String title = currentItemModel.getTitle();
        // The link is the item page URL followed by the share_by_email_link string; copyText
        // builds the same link.
        String link = "http://www.shop.example/items/i" + currentItemModel.getItemId()
                + getResources().getString(R.string.share_by_email_link);
        // The share_by_email_content template is filled with the title and link in that order.
        String content = StringBundleUtil.resolveString(
                R.string.share_by_email_content, new String[] { title, link },
                getApplicationContext());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, theme);

        // Path of the cached 310x310 image: the local base directory, the cache folder, then the
        // hash of the image URL. Uri.fromFile does not check that the file exists.
        String imgPath = IOUtil.getBaseLocalLocation(this)
                + BitmapImageCache.LOCAL_POSITION_DIR
                + BitmapImageCache.getHash(currentItemModel.getImgUrl()
                        + "_310x310.jpg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("plain/text");
        startActivity(intent);
    }

    /**
     * 复制文字
     */
    private void copyText() {
        // Only the link is copied, not the title.
        String link = "http://www.shop.example/items/i" + currentItemModel.getItemId()
                + getResources().getString(R.string.share_by_email_link);
        // Uses the android.text.ClipboardManager type, which the clipboard service object can be
        // cast to.
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(link);
        Toast.makeText(getApplicationContext(), R.string.copy_text_warn,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * 判断是否大于10000
     * 
     * @param likeNum
     */
    public String getNum(int likeNum) {
        String str = "";
        if (likeNum > MAX_NUM) {
            str += "10000+";
        } else {
            str += likeNum;
        }
        return str;
    }

    @Override
    public void finish() {
        super.finish();
    }

    public int getCascadeType() {
        // The list type read from the "cascadeType" extra in onCreate, 1 if absent.
        return cascadeType;
    }

    private String buildTransaction(final String type) {
        // A null type gives just the time in milliseconds; any other type has the milliseconds
        // added after it.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * 点赞结果的监听
     * 
     * @param itemFragmentListener
     */
    public void setFavorClickListener(ItemFragmentListener itemFragmentListener) {
        // Holds one listener; a second call replaces the first, and passing null stops the
        // callbacks.
        this.itemFragmentListener = itemFragmentListener;
    }

    /**
     * 点赞和分享结果的监听类
     */
    public interface ItemFragmentListener {
        /**
         * isLike is true after a like and false after an unlike; likes is the new count, never
         * below 0.
         */
        void favorClickEvent(boolean isLike, int likes);
        /**
         * Called from commentSucc with the recording's duration and the share path, in that order.
         */
        void commentSucc(int duration, String sharePath);
    }

    @Override
    protected boolean collectItem(String sharePath, int duration) {
        // The parameters arrive as sharePath, duration and are passed on with the current item's
        // id; the service's result is returned unchanged.
        return itemService.commentItem(currentItemModel.getItemId(),
                sharePath, duration);
    }

    @Override
    protected void commentSucc(int duration, String sharePath) {
        // Passes duration before sharePath, the reverse of collectItem's order, and does nothing
        // when no listener is set.
        if (itemFragmentListener != null) {
            itemFragmentListener.commentSucc(duration, sharePath);
        }
    }

}
