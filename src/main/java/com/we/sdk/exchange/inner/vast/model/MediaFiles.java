/*
 * Chooses which media file of a parsed list best fits the device screen, and remembers the choice.
 * getBestMediaFile measures the screen in dp, scores each file with calculateFitness (lower is
 * better) and keeps the lowest; if no file has positive dimensions, it falls back to the first
 * entry.
 */
package com.we.sdk.exchange.inner.vast.model;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

public class MediaFiles {

    /**
     * Shape mismatch is weighted 70 against 30 for size, so a unit of log aspect error costs more
     * than a unit of log area error.
     */
    private final double ASPECT_RATIO_WEIGHT = 70.0D;

    private final double AREA_WEIGHT = 30.0D;

    @SerializedName("MediaFile")
    private List<MediaFile> MediaFile;

    /**
     * Cached result: once set, each later call returns it without rescanning, even with another
     * context or after setMediaFile.
     */
    private MediaFile mBestMediaFile;

    private int mScreenAreaDp;

    private double mScreenAspectRatio;

    public List<MediaFile> getMediaFile() {
        return MediaFile;
    }

    public void setMediaFile(List<MediaFile> mediaFile) {
        MediaFile = mediaFile;
    }

    /**
     * Synchronized because the scan writes the cache and screen fields, and it also removes
     * entries with a null value from the list itself.
     */
    public synchronized MediaFile getBestMediaFile(Context context) {
        if (mBestMediaFile != null) {
            return mBestMediaFile;
        }

        if (MediaFile == null) {
            return null;
        }

        initializeScreenDimensions(context);

        double minFitness = Double.POSITIVE_INFINITY;

        Iterator<MediaFile> it = MediaFile.iterator();
        while (it.hasNext()) {
            MediaFile mediaFile = it.next();
            if (mediaFile.getValue() == null) {
                it.remove();
                continue;
            }

            Integer width = mediaFile.getWidth();
            Integer height = mediaFile.getHeight();

            if (width > 0 && height > 0) {
                double fitness = calculateFitness(width, height);

                if (fitness < minFitness) {
                    minFitness = fitness;
                    mBestMediaFile = mediaFile;
                }
            }
        }

        // No file had both dimensions above zero, so the first entry left after removal is used
        // without scoring.
        if (mBestMediaFile == null) {
            mBestMediaFile = MediaFile.get(0);
        }

        return mBestMediaFile;
    }

    private double calculateFitness(int width, int height) {
        // Example: a 1920x1080 px screen at density 3 gives ratio 1.778 and area 640*360 = 230400
        // dp, so a 1280x720 file scores 70*|ln 1| + 30*|ln 4| ≈ 41.6. The absolute log penalizes
        // double and half the size equally.
        double aspectRatioNorm = ((double) width / height) / mScreenAspectRatio;
        double areaDp = width * height;
        double areaNorm = areaDp / mScreenAreaDp;

        double aspectRatioPenaltyLog = Math.abs(Math.log(aspectRatioNorm));
        double areaPenaltyLog = Math.abs(Math.log(areaNorm));

        return ASPECT_RATIO_WEIGHT * aspectRatioPenaltyLog + AREA_WEIGHT * areaPenaltyLog;
    }

    /**
     * Edges are sorted so the ratio is at least 1 in either orientation, and a non-positive
     * density becomes 1 so the dp values stay finite.
     */
    private void initializeScreenDimensions(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0.0F) {
            density = 1.0F;
        }

        int longEdgePx = Math.max(width, height);
        int shortEdgePx = Math.min(width, height);

        mScreenAspectRatio = (double) longEdgePx / shortEdgePx;

        float longEdgeDp = longEdgePx / density;
        float shortEdgeDp = shortEdgePx / density;

        mScreenAreaDp = (int) (longEdgeDp * shortEdgeDp);
    }
}
