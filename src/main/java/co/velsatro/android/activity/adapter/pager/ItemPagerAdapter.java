/*
 * Pager with a single page that shows an ItemFragment for the model given to the constructor.
 * Before returning the page it hands the fragment the favor and transmit listeners currently set
 * on the adapter.
 */
package co.velsatro.android.activity.adapter.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import co.velsatro.android.activity.fragment.ItemFragment;
import co.velsatro.android.model.ItemModel;

/**
 * Item的点击事件的Adapter，实现页面左右切换
 */
public class ItemPagerAdapter extends FragmentStatePagerAdapter {
    private ItemModel itemModel;
    private ItemFragment.FavorClickListener favorClickListener;
    private ItemFragment.TransmitClickListener transmitClickListener;

    public ItemPagerAdapter(FragmentManager fm, ItemModel itemInfoModel) {
        super(fm);
        this.itemModel = itemInfoModel;
    }

    /**
     * A new fragment is built on every call and gets the listeners held at that moment. Listeners
     * set after the page exists therefore do not reach it.
     */
    @Override
    public Fragment getItem(int position) {
        ItemFragment itemFragment = new ItemFragment(itemModel);
        itemFragment.setTransmitClickListener(transmitClickListener);
        itemFragment.setFavorClickListener(favorClickListener);
        return itemFragment;
    }

    @Override
    public int getCount() {
        // With a count of one, getItem is only asked for position 0.
        return 1;
    }

    public void setFavorClickListener(ItemFragment.FavorClickListener favorClickListener) {
        this.favorClickListener = favorClickListener;
    }

    public void setTransmitClickListener(ItemFragment.TransmitClickListener transmitClickListener) {
        this.transmitClickListener = transmitClickListener;
    }
}
