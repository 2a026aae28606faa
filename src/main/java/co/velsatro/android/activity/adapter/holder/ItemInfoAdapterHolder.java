/*
 * Plain holder that caches references to one item row's child views: the comment area, the big
 * image, the like image, count and box, the title, the price, and the audio button with its
 * loading indicator. An adapter can find these views once and read them back on reuse. The setters
 * only store their argument and each getter returns what its setter last stored, or null before
 * that.
 */
package co.velsatro.android.activity.adapter.holder;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.velsatro.android.ui.control.ImageProgressBar;

/**
 * Item的ViewHolder,用于优化ListView的效果
 */
public class ItemInfoAdapterHolder {
    /**
     * All fields start null and no setter checks its argument, so a getter called before its
     * setter returns null.
     */
    private LinearLayout commentLayout;
    private ImageView itemBigImg;
    private ImageView likeImg;
    private TextView itemTitle;
    private TextView likeNum;
    private RelativeLayout likeBox;
    private ImageButton itemAudioPaly;
    private TextView itemPrice;
    /**
     * Loading indicator for the audio button, stored and returned like the other views.
     */
    private ImageProgressBar itemAudioLoading;

    public ImageView getItemBigImg() {
        return itemBigImg;
    }

    public void setItemBigImg(ImageView itemBigImg) {
        this.itemBigImg = itemBigImg;
    }

    public ImageView getLikeImg() {
        return likeImg;
    }

    public void setLikeImg(ImageView likeImg) {
        this.likeImg = likeImg;
    }

    public TextView getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(TextView itemTitle) {
        this.itemTitle = itemTitle;
    }

    public TextView getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(TextView likeNum) {
        this.likeNum = likeNum;
    }

    public TextView getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(TextView itemPrice) {
        this.itemPrice = itemPrice;
    }

    public RelativeLayout getLikeBox() {
        return likeBox;
    }

    public void setLikeBox(RelativeLayout likeBox) {
        this.likeBox = likeBox;
    }

    public LinearLayout getCommentLayout() {
        return commentLayout;
    }

    public void setCommentLayout(LinearLayout commentLayout) {
        this.commentLayout = commentLayout;
    }

    /**
     * It returns null unless setItemAudioPaly was called.
     */
    public ImageButton getItemAudioPaly() {
        return itemAudioPaly;
    }

    public void setItemAudioPaly(ImageButton itemAudioPaly) {
        this.itemAudioPaly = itemAudioPaly;
    }

    public ImageProgressBar getItemAudioLoading() {
        return itemAudioLoading;
    }

    public void setItemAudioLoading(ImageProgressBar itemAudioLoading) {
        this.itemAudioLoading = itemAudioLoading;

    }
}
