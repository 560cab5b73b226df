/*
 * Holds two resource ids for one image entry, fixed at construction and read through
 * package-private getters.
 */
package io.snappy.common.activity.setting;

/**
 * A POJO for image value.
 *
 */
class ImgInfo {
    ImgInfo(int imgResourceID, int resourceID) {
        mImgResourceID = imgResourceID;
        mResourceID = resourceID;
    }

    private int mImgResourceID;
    private int mResourceID;

    int getImgResourceID() {
        return mImgResourceID;
    }

    int getResourceID() {
        return mResourceID;
    }
}
