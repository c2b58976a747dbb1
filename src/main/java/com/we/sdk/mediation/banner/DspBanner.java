/*
 * Adapts the exchange's own banner ad to the mediation CustomBanner contract. The constructor
 * initializes DspHelper, sizes the banner from the line item, sets its eCPM as the bid floor, and
 * relays each exchange callback to the mediation listener, with errors converted by DspHelper.
 * After that, loadAd sends the request, getAdView hands out the banner itself, and destroy
 * releases it.
 */
package com.we.sdk.mediation.banner;

import android.content.Context;
import android.view.View;

import com.we.sdk.core.api.model.BannerAdSize;
import com.we.sdk.core.api.model.ILineItem;
import com.we.sdk.core.custom.CustomBanner;
import com.we.sdk.exchange.AdSize;
import com.we.sdk.exchange.ExchangeAdError;
import com.we.sdk.exchange.ExchangeAdListener;
import com.we.sdk.exchange.ExchangeBannerAd;
import com.we.sdk.mediation.helper.DspHelper;

public class DspBanner extends CustomBanner {

    private ExchangeBannerAd mBannerAd;

    public DspBanner(Context context, ILineItem lineItem) {
        super(context, lineItem);

        DspHelper.init(context);

        mBannerAd = new ExchangeBannerAd(context);
        mBannerAd.setAdSize(getAdSize(lineItem.getBannerAdSize()));
        // The line item's eCPM becomes the minimum bid the exchange request will accept.
        mBannerAd.setBidFloor(lineItem.getEcpm());
        mBannerAd.setListener(new ExchangeAdListener() {
            @Override
            public void onAdLoaded() {
                getAdListener().onAdLoaded();
            }

            @Override
            public void onAdShown() {
                getAdListener().onAdShown();
            }

            @Override
            public void onAdClicked() {
                getAdListener().onAdClicked();
            }

            @Override
            public void onAdClosed() {
                getAdListener().onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(ExchangeAdError error) {
                getAdListener().onAdFailedToLoad(DspHelper.getAdError(error));
            }
        });
    }

    /**
     * Only two sizes are mapped. Every other size, including 728x90 and 468x60, which
     * ToutiaoBanner accepts, is requested as 320x50.
     */
    private AdSize getAdSize(BannerAdSize bannerAdSize) {
        switch (bannerAdSize) {
            case BANNER_300_250:
                return AdSize.Banner_300_250;
            case BANNER_320_50:
                return AdSize.Banner_320_50;
            default:
                return AdSize.Banner_320_50;
        }
    }

    @Override
    protected void loadAd() {
        mBannerAd.request();
    }

    @Override
    public View getAdView() {
        // ExchangeBannerAd is itself a View, so the same object is returned before and after
        // loading.
        return mBannerAd;
    }

    @Override
    protected void destroy() {
        mBannerAd.destroy();
    }
}
