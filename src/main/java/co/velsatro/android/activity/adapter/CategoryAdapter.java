/*
 * Binds a list of CategoryModel objects to rows inflated from category_row, showing each
 * category's name. Rows are recycled through a holder kept in the view's tag, so findViewById runs
 * once per inflated row.
 */
package co.velsatro.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.velsatro.android.R;
import co.velsatro.android.model.CategoryModel;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

	private List<CategoryModel> categoryList;

	private LayoutInflater inflater;

	private Context context;

	/**
	 * The inflater is built once from the given context and reused for every row.
	 */
	public CategoryAdapter(Context context, List<CategoryModel> categoryList) {
		this.context = context;
		this.categoryList = categoryList;
		this.inflater = LayoutInflater.from(this.context);
	}

	public int getCount() {
		return categoryList.size();
	}

	public CategoryModel getItem(int position) {
		return categoryList.get(position);
	}

	public long getItemId(int position) {
		// The row id is the category's cid, not its position in the list.
		return categoryList.get(position).getCid();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryModel categoryModel = this.categoryList.get(position);
		CategoryAdapterHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.category_row, null);
			holder = new CategoryAdapterHolder();
			holder.categoryNameText = (TextView) convertView
					.findViewById(R.id.category_name);
			convertView.setTag(holder);
		} else {
			holder = (CategoryAdapterHolder) convertView.getTag();
		}

		// A recycled view that carries no tag yields a null holder, so a fresh row is inflated and
		// tagged rather than reused.
		if (holder == null) {
			convertView = this.inflater.inflate(R.layout.category_row, null);
			holder = new CategoryAdapterHolder();
			holder.categoryNameText = (TextView) convertView
					.findViewById(R.id.category_name);
			convertView.setTag(holder);
		}

		holder.categoryNameText.setText(categoryModel.getName());

		return convertView;
	}

	public List<CategoryModel> getCategoryList() {
		return this.categoryList;
	}

	/**
	 * This only swaps the reference; getCount and getView read the new list the next time the list
	 * widget asks for rows.
	 */
	public void setCategoryList(List<CategoryModel> categoryList) {
		this.categoryList = categoryList;
	}

	class CategoryAdapterHolder {
		TextView categoryNameText;
	}

}
