/*
 * Wraps a Bytedance open ad SDK banner as a mediation CustomBanner. The constructor initializes
 * ToutiaoHelper from the line item's server extras, builds one AdSlot with the code id and a pixel
 * size derived from the banner size, and prepares one load listener; loadAd passes both to
 * loadBannerAd. On success the banner view is kept for getAdView and events are forwarded. The
 * mUserLoad flag tells the first show after a load apart from later shows of the rotating banner.
 */
package com.we.sdk.mediation.banner;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.we.sdk.core.api.listener.AdError;
import com.we.sdk.core.api.model.BannerAdSize;
import com.we.sdk.core.api.model.ILineItem;
import com.we.sdk.core.api.utils.ScreenUtil;
import com.we.sdk.core.custom.CustomBanner;
import com.we.sdk.mediation.helper.ToutiaoHelper;

public class ToutiaoBanner extends CustomBanner {

    /**
     * Stays null until the first successful load, so getAdView returns null before then.
     */
    private View mBannerView;

    private TTAdNative mTTAdNative;
    private AdSlot mAdSlot;
    /**
     * Set by loadAd and cleared by the first onAdShow, so that show doesn't report a second load.
     */
    private boolean mUserLoad;

    private TTAdNative.BannerAdListener mAdListener;

    public ToutiaoBanner(Context context, ILineItem lineItem) {
        super(context, lineItem);
        ToutiaoHelper.init(context, lineItem.getServerExtras());

        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        // The accepted image size is fixed here from the line item's banner size, in pixels
        // converted from dp, and is reused by every load.
        mAdSlot = new AdSlot.Builder()
                .setCodeId(ToutiaoHelper.getCodeId(lineItem.getServerExtras()))
                .setSupportDeepLink(true)
                .setImageAcceptedSize(getWidth(context, lineItem.getBannerAdSize()), getHeight(context, lineItem.getBannerAdSize()))
                .build();

        mAdListener = new TTAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                getAdListener().onAdFailedToLoad(ToutiaoHelper.getAdError(code, message));
            }

            @Override
            public void onBannerAdLoad(final TTBannerAd ttBannerAd) {
                final View banner = ttBannerAd.getBannerView();
                // A loaded ad without a view is reported as an internal error, and any earlier
                // mBannerView is kept.
                if (banner == null) {
                    getAdListener().onAdFailedToLoad(AdError.INTERNAL_ERROR());
                } else {
                    mBannerView = banner;

                    //设置轮播的时间间隔
                    ttBannerAd.setSlideIntervalTime(30 * 1000);

                    //设置广告互动监听回调
                    ttBannerAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            getAdListener().onAdClicked();
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                            // Trace: loadAd sets the flag, onBannerAdLoad reports loaded, and the
                            // first show clears the flag and reports shown only. Each later show,
                            // such as the next slide, reports loaded and then shown.
                            if (mUserLoad) {
                                mUserLoad = false;
                            } else {
                                getAdListener().onAdLoaded();
                            }
                            getAdListener().onAdShown();
                        }
                    });

                    // Reported last, after the view is stored and the listener attached, so
                    // getAdView is ready when the host reacts.
                    getAdListener().onAdLoaded();
                }
            }
        };
    }

    /**
     * Dp widths per size; 320x50 and any unlisted size use 320 dp.
     */
    private int getWidth(Context context, BannerAdSize bannerAdSize) {
        switch (bannerAdSize) {
            case BANNER_468_60:
                return ScreenUtil.dip2px(context, 468);
            case BANNER_300_250:
                return ScreenUtil.dip2px(context, 300);
            case BANNER_728_90:
                return ScreenUtil.dip2px(context, 728);
            case BANNER_320_100:
                return ScreenUtil.dip2px(context, 320);
            case BANNER_320_50:
            default:
                return ScreenUtil.dip2px(context, 320);
        }
    }

    /**
     * Dp heights matching getWidth; 320x50 and any unlisted size use 50 dp.
     */
    private int getHeight(Context context, BannerAdSize bannerAdSize) {
        switch (bannerAdSize) {
            case BANNER_468_60:
                return ScreenUtil.dip2px(context, 60);
            case BANNER_300_250:
                return ScreenUtil.dip2px(context, 250);
            case BANNER_728_90:
                return ScreenUtil.dip2px(context, 90);
            case BANNER_320_100:
                return ScreenUtil.dip2px(context, 100);
            case BANNER_320_50:
            default:
                return ScreenUtil.dip2px(context, 50);
        }
    }

    @Override
    protected void loadAd() {
        mUserLoad = true;
        // The same AdSlot and listener are reused on each call, so a reload replaces mBannerView
        // only when a new view arrives.
        mTTAdNative.loadBannerAd(mAdSlot, mAdListener);
    }

    @Override
    public View getAdView() {
        return mBannerView;
    }

    @Override
    protected void destroy() {

    }
}
