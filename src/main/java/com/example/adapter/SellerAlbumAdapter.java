/*
 * Fills an album grid with three kinds of cells chosen by each SellerAlbumItem's type: seller
 * photos, an add-image tile, and photos from local file paths. getView sizes every cell as a
 * square a quarter of the screen wide. Pictures load through the shared ImageLoader with one
 * options object built in the constructor. Seller and local photo cells show the selection overlay
 * only while the item allows selection. The overlay's mark reflects the item's selected flag.
 */
package com.example.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.etc.StringOperate;
import com.example.item.SellerAlbumItem;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;

public class SellerAlbumAdapter extends BaseAdapter {
	private ArrayList<SellerAlbumItem> list;
	private Activity activity;
	private DisplayImageOptions options;

	public SellerAlbumAdapter(ArrayList<SellerAlbumItem> list, Activity activity) {
		this.list = list;
		this.activity = activity;
		// Built once and shared by every cell: the default user image stands in while loading, for
		// empty URIs and on failure; results are cached in memory and on disk; a radius of 0
		// leaves corners square.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defaultuserimg)
		.showImageForEmptyUri(R.drawable.defaultuserimg)
		.showImageOnFail(R.drawable.defaultuserimg).cacheInMemory(true)
		.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(0))
		.build();
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int posision) {
		return list != null && posision < list.size() ? list.get(posision)
				: null;
	}

	@Override
	public long getItemId(int posision) {
		return posision;
	}

	@Override
	public int getItemViewType(int posision) {
		return list != null && posision < list.size() ? list.get(posision)
				.getType() : super.getItemViewType(posision);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getType can return, so the grid keeps a separate recycle pool per
		// type and the holder casts in getView match.
		return SellerAlbumItem.TYPE_COUNT;
	}

	@Override
	public View getView(int posision, View convertView, ViewGroup parent) {
		AlbumHolder holder;
		AddImgHolder aHolder;
		LocalImgHolder lHolder;
		WindowManager wm = activity.getWindowManager();
		int type = list.get(posision).getType();
		// Width is in pixels, and each cell side is width/4-1; for example, 1080 gives 269,
		// leaving 4 pixels of the row unused.
		int width=wm.getDefaultDisplay().getWidth();
		switch (type) {
		case SellerAlbumItem.TYPE_SELLER_IMG:
			holder = new AlbumHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.seller_album_grid_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.optionLayout = (RelativeLayout) convertView
						.findViewById(R.id.option_layout);
				holder.selected = (ImageView) convertView
						.findViewById(R.id.selected);

				convertView.setTag(holder);
			} else {
				holder = (AlbumHolder) convertView.getTag();
			}
			// Declared inside the first case but in scope for the whole switch, so the later cases
			// reuse these names without declaring them again.
			ViewGroup.LayoutParams para1;
			ViewGroup.LayoutParams para2;
			para1 = holder.img.getLayoutParams();
			para2 = holder.optionLayout.getLayoutParams();
			String imgSmall = list.get(posision).getImgSmallUrl();
			// Checks for a saved copy of the small image under StringOperate.TuierPath_NO_SLASH
			// before falling back to the network.
			File f = new File(StringOperate.TuierPath_NO_SLASH + imgSmall);
			para1.width = width/4-1;
			para1.height = para1.width;
			holder.img.setLayoutParams(para1);
			para2.width = width/4-1;
			// Height takes the image's width, so the overlay covers exactly the square image.
			para2.height = para1.width;
			holder.optionLayout.setLayoutParams(para2);
			// 本地有缓存的小图则优先使用本地文件
			String imageUrl;
			if (f.exists()) {
				imageUrl = "file:/"
						+ StringOperate.TuierPath_NO_SLASH + imgSmall;
			} else {
				// Without a local copy, the small image path is appended to the fixed image host.
				imageUrl = "http://d.app.example"
						+ list.get(posision).getImgSmallUrl();
			}
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Visibility and mark are set in both branches, so a recycled cell never keeps the
			// previous item's overlay state.
			if (list.get(posision).getCanSelect()) {
				holder.optionLayout.setVisibility(View.VISIBLE);
			} else {
				holder.optionLayout.setVisibility(View.GONE);
			}
			if (list.get(posision).getSelected()) {
				holder.selected
						.setBackgroundResource(R.drawable.selected);
			} else {
				holder.selected.setBackgroundResource(R.drawable.select);
			}
			imageLoader.displayImage(imageUrl, holder.img, options, null);
			break;

		case SellerAlbumItem.TYPE_ADD_IMG:
			aHolder = new AddImgHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.seller_album_grid_item, null);
				aHolder.img = (ImageView) convertView.findViewById(R.id.img);
				aHolder.optionLayout = (RelativeLayout) convertView
						.findViewById(R.id.option_layout);
				aHolder.selected = (ImageView) convertView
						.findViewById(R.id.selected);
				convertView.setTag(aHolder);
			} else {
				aHolder = (AddImgHolder) convertView.getTag();
			}
			// The add tile never shows the overlay and is not loaded through ImageLoader; only its
			// image view is resized and given the add drawable.
			aHolder.optionLayout.setVisibility(View.GONE);
			para1 = aHolder.img.getLayoutParams();
			para1.width = width/4-1;
			para1.height = para1.width;
			aHolder.img.setLayoutParams(para1);
			aHolder.img.setImageResource(R.drawable.addimage);
			break;
		case SellerAlbumItem.TYPE_LOCAL_IMG:
			lHolder = new LocalImgHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.seller_album_grid_item, null);
				lHolder.img = (ImageView) convertView.findViewById(R.id.img);
				lHolder.optionLayout = (RelativeLayout) convertView
						.findViewById(R.id.option_layout);
				lHolder.selected = (ImageView) convertView
						.findViewById(R.id.selected);

				convertView.setTag(lHolder);
			} else {
				lHolder = (LocalImgHolder) convertView.getTag();
			}
			para1 = lHolder.img.getLayoutParams();
			para2 = lHolder.optionLayout.getLayoutParams();
			para1.width = width/4-1;
			para1.height = para1.width;
			lHolder.img.setLayoutParams(para1);
			para2.width = width/4-1;
			para2.height = para1.width;
			lHolder.optionLayout.setLayoutParams(para2);
			String imgSmall2 = list.get(posision).getImgSmallUrl();
			// For local items the small image value is a device file path, turned into a file URI
			// for ImageLoader.
			String SmallImgUrl = "file://"
					+ imgSmall2;
			ImageLoader imageLoader2= ImageLoader.getInstance();
			imageLoader2.displayImage(SmallImgUrl, lHolder.img, options,
					null);
			// Same overlay rules as seller photos: shown only while the item can be selected, and
			// the mark follows its selected flag.
			if (list.get(posision).getCanSelect()) {
				lHolder.optionLayout.setVisibility(View.VISIBLE);
			} else {
				lHolder.optionLayout.setVisibility(View.GONE);
			}
			if (list.get(posision).getSelected()) {
				 lHolder.selected.setBackgroundResource(R.drawable.selected);
			} else {
				 lHolder.selected.setBackgroundResource(R.drawable.select);
			}
			break;
		}
		return convertView;
	}

	/**
	 * The three holders have identical fields; separate classes keep each cell type's tag distinct
	 * for the casts in getView.
	 */
	class AlbumHolder {
		public ImageView img;
		public RelativeLayout optionLayout;
		public ImageView selected;
	}

	class AddImgHolder {
		public ImageView img;
		public RelativeLayout optionLayout;
		public ImageView selected;
	}

	class LocalImgHolder {
		public ImageView img;
		public RelativeLayout optionLayout;
		public ImageView selected;
	}
}
