/*
 * Shows a horizontally swiping, endlessly looping banner of theme images that advances by itself
 * and opens a theme preview when tapped. updateBanners wraps each BannerInfo in a clickable
 * container, hands the list to a fresh BannerPagerAdapter and parks the pager deep inside an
 * Integer.MAX_VALUE-long page range, so swiping back and forward both keep finding pages. The
 * adapter maps every pager position onto its few views with a modulo. A Handler on this view's
 * thread posts message 1 every 3000 ms to step one page forward; stopAutoScroll and
 * startAutoScroll keep at most one such message pending.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorleria.phone.act.PreviewDetailActivity;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.contact.ImageLoader;
import com.lorleria.phone.model2.BannerInfo;
import com.lorleria.phone.model2.ThemeInfo;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout implements Handler.Callback, View.OnClickListener {

	private CustomViewPager pager;
	private BannerPagerAdapter adapter;
	private int screenWidth = 0;
	private float ratio = 3.0f;
	/**
	 * Created in initViews and used as the timer for auto-scroll: message code 1 is the only
	 * message it handles.
	 */
	private Handler handler = null;

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.cfcp_banner_view_layout, this);
		initViews();
		screenWidth = getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Anything other than the auto-scroll tick is left unhandled by returning false.
		if (msg.what != 1) {
			return false;
		}
		int current = pager.getCurrentItem();
		// Moves one page forward and schedules the next tick, so the loop runs until
		// stopAutoScroll removes the pending message.
		int next = adapter.nextPosition(current);
		pager.setCurrentItem(next);
		handler.sendEmptyMessageDelayed(1, 3000);
		return true;
	}

	private void initViews() {
		handler = new Handler(this);
		pager = findViewById(R.id.view_pager_banner);
		pager.setScrollDuration(1000);
		adapter = new BannerPagerAdapter();
		pager.setAdapter(adapter);
		// The first adapter has no views yet: toRealPosition returns -1 for every position, so no
		// page is built until updateBanners installs real views.
		pager.setCurrentItem(Integer.MAX_VALUE / 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setBannerParams(final List<BannerInfo> bannerInfos) {
		updateBanners(bannerInfos, null);
	}

	/**
	 * Does nothing on a null or empty list, leaving the current banners and timer untouched.
	 * Otherwise it stops the timer before swapping adapters, so no tick lands on the old adapter.
	 * Because buildBannerViews reverses the list and setViews reverses it again, the banners end
	 * up in their given order, with initialView, when present, placed first. Example: three
	 * banners and no initialView start at item 3000, and 3000 % 3 = 0 shows the first banner.
	 */
	public void updateBanners(final List<BannerInfo> bannerInfos, final RelativeLayout initialView) {
		if (bannerInfos == null || bannerInfos.size() <= 0) {
			return;
		}
		stopAutoScroll();
		adapter = new BannerPagerAdapter();
		List<RelativeLayout> views = buildBannerViews(bannerInfos);
		if (initialView != null) {
			views.add(initialView);
		}
		adapter.setViews(views);
		pager.setAdapter(adapter);
		// A new adapter puts the pager back on page 0. Once the pager is laid out, a jump costs
		// time in step with its length, so the start is a thousand rounds in, on the first view.
		pager.setCurrentItem(views.size() * 1000);
		// Swiping is switched on here only when there are more than two pages.
		if (views != null && views.size() > 2) {
			pager.setScrollEnabled(true);
		}
		startAutoScroll();
	}

	/**
	 * The tag set in buildBannerViews is the BannerInfo. Any exception, such as a tag of another
	 * type, ends the click without effect.
	 */
	@Override
	public void onClick(View v) {
		try {
			final Object obj = v.getTag();
			if (obj != null) {
				final BannerInfo info = (BannerInfo) obj;
				final ThemeInfo themeInfo = ThemeManager.getInstance().findThemeById(info.getId());
				openPreview(themeInfo);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * An id with no matching theme gives null, and the tap is ignored. Otherwise the click is
	 * logged with the theme name and only the theme id is passed to the preview screen.
	 */
	private void openPreview(ThemeInfo info) {
		if (info == null) {
			return;
		}
		AnalyticsManager.getInstance(getContext()).trackEventWithParam("MainBannerClick", info.getName());
		Intent intent = new Intent(getContext(), PreviewDetailActivity.class);
		intent.putExtra("extra_themeinfo", info.getId());
		getContext().startActivity(intent);
	}

	/**
	 * Each image first gets its bundled resource. When a URL is present, that resource stays on
	 * screen as a placeholder while ImageLoader fetches the remote image with the theme manager's
	 * headers. Center-crop is used for remote images, and stretch-to-fit for local-only ones.
	 */
	private List<RelativeLayout> buildBannerViews(List<BannerInfo> list) {
		if (list == null) {
			return null;
		}
		List<RelativeLayout> views = new ArrayList<RelativeLayout>();
		for (BannerInfo item : list) {
			final ImageView img = new ImageView(getContext());
			img.setImageResource(item.getImgId());
			if (!TextUtils.isEmpty(item.getImgUrl())) {
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().loadImage(img, item.getImgUrl(), ThemeManager.getInstance().getHeaders());
			} else {
				img.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout container = new RelativeLayout(getContext());
			container.setOnClickListener(this);
			container.setTag(item);
			container.addView(img, lp);
			// reverse banner order, put the last item at first place
			views.add(0, container);
		}
		return views;
	}

	/**
	 * Needs more than one view in the adapter. Clearing any pending tick first means a repeated
	 * call only resets the 3000 ms delay and never doubles the speed.
	 */
	public void startAutoScroll() {
		if (adapter == null || !adapter.canScroll()) {
			return;
		}
		stopAutoScroll();
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	public void stopAutoScroll() {
		if (handler != null && handler.hasMessages(1)) {
			handler.removeMessages(1);
		}
	}

	/**
	 * The same few view instances are reused for every pager position. They are never destroyed,
	 * so each image is built only once.
	 */
	public class BannerPagerAdapter extends PagerAdapter {

		private List<RelativeLayout> views = new ArrayList<>();

		/**
		 * A null or empty list keeps the current views. Each new view is inserted at index 0, so
		 * the stored order is the reverse of the list passed in.
		 */
		public void setViews(List<RelativeLayout> list) {
			if (list == null || list.isEmpty()) {
				return;
			}
			views.clear();
			for (RelativeLayout view : list) {
				views.add(0, view);
			}
		}

		public boolean canScroll() {
			return views != null && views.size() > 1;
		}

		/**
		 * Folds a virtual position onto the stored views. For example, with 3 views, position 3001
		 * maps to index 1.
		 */
		public int toRealPosition(int position) {
			if (views == null || views.size() <= 0) {
				return -1;
			} else {
				return position % views.size();
			}
		}

		@Override
		public int getCount() {
			// Reports a near-endless count, so the pager never reaches an end in normal use.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Left empty because views are shared between positions. Detaching happens in
		 * instantiateItem instead.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			int realPosition = toRealPosition(position);
			if (realPosition < 0) {
				return null;
			}
			View root = views.get(realPosition);
			// One view can be requested for a new position while it still sits in the pager under
			// an old one. Removing it from its current parent first lets addView accept it without
			// an error.
			ViewParent viewParent = root.getParent();
			if (viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(root);
			}
			if (viewGroup != null) {
				viewGroup.addView(root);
			}
			return root;
		}

		/**
		 * Always one step ahead. The modulo in toRealPosition handles the wrap-around.
		 */
		public int nextPosition(int currentItem) {
			return currentItem + 1;
		}
	}

}
