/*
 * Caches the two image views, the name and description texts and the image box of one topic row.
 * TopicListAdapter fills it once in initTopicAdapterHolder, stores it as the row's tag and reads
 * it in getView for every bind.
 */
package co.velsatro.android.activity.adapter.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * TopicListAdapter的ViewHolder,用于优化ListView的效果
 */
public class TopicAdapterHolder {
    private ImageView img1;
    private ImageView img2;
    private TextView topicNameText;
    /**
     * Unlike the other fields this name starts in uppercase, so setTopicDescText assigns it
     * without this.
     */
    private TextView TopicDescText;
    private LinearLayout imageBox;

    public ImageView getImg1() {
        return img1;
    }

    public void setImg1(ImageView img1) {
        this.img1 = img1;
    }

    public ImageView getImg2() {
        return img2;
    }

    public void setImg2(ImageView img2) {
        this.img2 = img2;
    }

    public TextView getTopicNameText() {
        return topicNameText;
    }

    public void setTopicNameText(TextView topicNameText) {
        this.topicNameText = topicNameText;
    }

    public TextView getTopicDescText() {
        return TopicDescText;
    }

    public void setTopicDescText(TextView topicDescText) {
        TopicDescText = topicDescText;
    }

    public LinearLayout getImageBox() {
        return imageBox;
    }

    public void setImageBox(LinearLayout imageBox) {
        this.imageBox = imageBox;
    }
}
