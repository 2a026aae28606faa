/*
 * Backs a ListView of topics, one row per TopicModel in the supplied list, with each row's list id
 * taken from the topic id. getView reuses or inflates a row through getItemView, which makes sure
 * a TopicAdapterHolder sits in the view's tag. It then sizes the image box from the screen width,
 * fills the name and description, and starts two asynchronous image loads. Each load result is
 * posted through mHandler and matched back to an ImageView by its tag in pullToRefreshListView. A
 * recycled row that now shows another topic therefore no longer matches and keeps its own images.
 */
package co.velsatro.android.activity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.velsatro.android.R;
import co.velsatro.android.activity.adapter.holder.TopicAdapterHolder;
import co.velsatro.android.constants.AppConstant;
import co.velsatro.android.model.TopicModel;
import co.velsatro.android.utils.BitmapImageCache;
import co.velsatro.android.utils.PhoneUtil;

import java.util.List;

/**
 * 这是我的专题列表Adpater，用于显示我的专题列表.继承BaseAdapter
 */
public class TopicListAdapter extends BaseAdapter implements
        AppConstant {
    private LayoutInflater inflater;

    /**
     * Held by reference and never copied, so getCount, getItem and getItemId read whatever list is
     * current, including one swapped in through setTopicList.
     */
    private List<TopicModel> topicList;
    private BitmapImageCache bitmapImageCache;
    /**
     * Used only to look up image views by their tag when a load finishes, so it must be the list
     * this adapter fills.
     */
    private ListView pullToRefreshListView;
    /**
     * Every load callback posts a Runnable here, and that Runnable is where the image views are
     * changed.
     */
    private Handler mHandler;
    private Activity context;

    public TopicListAdapter(Activity context,
                            List<TopicModel> topicList,
                            Handler mHandler,
                            BitmapImageCache bitmapImageCache,
                            ListView pullToRefreshListView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mHandler = mHandler;
        this.topicList = topicList;
        this.bitmapImageCache = bitmapImageCache;
        this.pullToRefreshListView = pullToRefreshListView;
    }

    @Override
    public int getCount() {
        return topicList.size();
    }

    @Override
    public TopicModel getItem(int position) {
        return topicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the topic's id rather than its position.
        return topicList.get(position).getTopicId();
    }

    public List<TopicModel> getTopicList() {
        return topicList;
    }

    public void setTopicList(List<TopicModel> topicList) {
        this.topicList = topicList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        try {
            rowView = getItemView(convertView);
            final TopicAdapterHolder adapterHolder = (TopicAdapterHolder) rowView.getTag();
            final TopicModel topicModel = getItem(position);

            // These are fallback sizes, 400 by 200, used when the display lookups throw. The catch
            // block keeps the 2:1 ratio by halving whatever width is set at that point.
            int itemWidth = 200 * 2;
            int itemHeight = 200;
            try {
                float density = PhoneUtil.getDisplayDensity(context);
                int displayWidth = PhoneUtil.getDisplayWidth(context);
                // Leaves 40 density-independent pixels of the screen width and makes the box half
                // as tall. For example, a 1080 px screen at density 3.0 gives 1080 - 120 = 960
                // wide and 480 high.
                itemWidth = displayWidth - (int) (40f * density);
                itemHeight = itemWidth / 2;
            } catch (Exception e) {
                itemHeight = itemWidth / 2;
            }

            adapterHolder.getImageBox().getLayoutParams().height = itemHeight;
            adapterHolder.getImageBox().getLayoutParams().width = itemWidth;
            adapterHolder.getImageBox().requestLayout();
            adapterHolder.getTopicNameText().setText(topicModel.getTopicName());
            adapterHolder.getTopicDescText().setText(topicModel.getTopicDesc());

            // The tag is the exact key passed to loadAsync below, which the callback uses in
            // findViewWithTag. The placeholder is set first so a reused row does not briefly show
            // the previous topic's picture.
            adapterHolder.getImg1().setTag(topicModel.getTopicImage1() + "_200x200.jpg");
            adapterHolder.getImg1().setImageResource(R.drawable.transparent_bg);
            adapterHolder.getImg2().setTag(topicModel.getTopicImage2() + "_200x200.jpg");
            adapterHolder.getImg2().setImageResource(R.drawable.transparent_bg);

            // The view is found again by key when the result arrives rather than captured now. If
            // the row was rebound in the meantime, the tag no longer matches, the lookup returns
            // null and the bitmap is dropped. If both images of a topic share a key, only the
            // first matching view is updated.
            bitmapImageCache.loadAsync(topicModel.getTopicImage1() + "_200x200.jpg", new BitmapImageCache.BitmapImageCallback() {
                @Override
                public void onImageLoaded(final Bitmap image, final String url) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageView = (ImageView) pullToRefreshListView.findViewWithTag(url);
                            if (imageView != null) {
                                // A missing or already recycled bitmap falls back to the
                                // transparent placeholder instead of being drawn.
                                if (image == null || image.isRecycled()) {
                                    imageView.setImageResource(R.drawable.transparent_bg);
                                } else {
                                    imageView.setImageBitmap(image);
                                }
                            }
                        }
                    });
                }
            });
            // Same flow as the first image, keyed on the second image name.
            bitmapImageCache.loadAsync(topicModel.getTopicImage2() + "_200x200.jpg", new BitmapImageCache.BitmapImageCallback() {
                @Override
                public void onImageLoaded(final Bitmap image, final String url) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageView = (ImageView) pullToRefreshListView.findViewWithTag(url);
                            if (imageView != null) {
                                if (image == null || image.isRecycled()) {
                                    imageView.setImageResource(R.drawable.transparent_bg);
                                } else {
                                    imageView.setImageBitmap(image);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Any failure while binding yields a freshly inflated row with a holder but no topic
            // data, so the list still receives a view.
            e.printStackTrace();
            rowView = getItemView(null);
        }
        return rowView;
    }

    /**
     * 获取ConvertView
     * @param convertView
     * @return
     */
    private View getItemView(View convertView) {
        // Returns a row whose tag always holds a TopicAdapterHolder. A new view is inflated and
        // bound when convertView is null. A reused view that arrives without a holder tag gets one
        // created and bound as well.
        TopicAdapterHolder viewAdapterHolder = null;
        // 重用convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.topic_row, null);

            viewAdapterHolder = new TopicAdapterHolder();
            convertView.setTag(viewAdapterHolder);
            initTopicAdapterHolder(convertView, viewAdapterHolder);
        } else {
            viewAdapterHolder = (TopicAdapterHolder) convertView.getTag();
        }
        if (viewAdapterHolder == null) {
            viewAdapterHolder = new TopicAdapterHolder();
            convertView.setTag(viewAdapterHolder);
            initTopicAdapterHolder(convertView, viewAdapterHolder);
        }
        return convertView;
    }

    /**
     * 初始化TopicAdapterHolder
     * @param convertView View
     * @param viewAdapterHolder TopicAdapterHolder
     */
    private void initTopicAdapterHolder(View convertView,
                                                       TopicAdapterHolder viewAdapterHolder) {
        // Child views are looked up once per row and cached. An id missing from topic_row leaves a
        // null in the holder, and getView then fails into its catch block.
        viewAdapterHolder.setImageBox((LinearLayout) convertView.findViewById(R.id.image_box));
        viewAdapterHolder.setImg1((ImageView) convertView.findViewById(R.id.img1));
        viewAdapterHolder.setImg2((ImageView) convertView.findViewById(R.id.img2));
        viewAdapterHolder.setTopicNameText((TextView) convertView.findViewById(R.id.topic_name));
        viewAdapterHolder.setTopicDescText((TextView) convertView.findViewById(R.id.topic_desc));

    }

}
