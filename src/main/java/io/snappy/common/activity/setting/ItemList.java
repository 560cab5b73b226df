/*
 * Describes one row of the settings list: a layout resource id, optional lists of text, switch,
 * image, button and nested list entries, and flags for clickability, selection and a port type
 * string. The constructors fix the layout, text list, flags and port type. Switch, image and
 * nested lists are attached later through setters, and any list not supplied stays null, so
 * readers must check for null. After construction only the selection flag and the set-later lists
 * change.
 */
package io.snappy.common.activity.setting;

import java.util.List;

/**
 * A POJO for list item of setting activity.
 *
 */
public class ItemList {
    private final int mLayoutResourceID;
    private final List<TextInfo> mTextList;
    private List<SwitchInfo> mSwitchList;
    private List<ImgInfo> mImgList;
    private List<ButtonInfo> mButtonList;
    private List<SettingListInfo> mListList;
    private final int mBackGroundColor;
    private final boolean mIsCustomBackGroundColor;
    private final boolean mIsClickable;
    private boolean mIsSelected;

    private String portType;


    /**
     * The item always starts unselected, and the isSelected argument sets the clickable flag
     * instead. The button and nested lists stay null here.
     */
    public ItemList(int layoutResourceID, List<TextInfo> textInfoList, boolean isSelected,String type){
        mIsSelected = false;

        mLayoutResourceID = layoutResourceID;
        mTextList = textInfoList;
        mSwitchList = null;
        mImgList = null;
        mBackGroundColor = 0;
        mIsCustomBackGroundColor = false;
        mIsClickable = isSelected;
        this.portType = type;
    }

    /**
     * The item is always clickable, and the isClickable argument becomes the initial selection
     * state.
     */
    ItemList(int layoutResourceID, List<TextInfo> textInfoList, List<ImgInfo>imgInfoList,
             List<ButtonInfo>buttonInfoList, boolean isClickable,String type){
        mLayoutResourceID = layoutResourceID;
        mTextList = textInfoList;
        mSwitchList = null;
        mImgList = imgInfoList;
        mButtonList = buttonInfoList;
        mBackGroundColor = 0;
        mIsCustomBackGroundColor = false;
        mIsClickable = true;
        mIsSelected = isClickable;
        this.portType = type;
    }

    public void setSwitchList(List<SwitchInfo> mSwitchList) {
        this.mSwitchList = mSwitchList;
    }

    int getLayoutResourceID() {
        return mLayoutResourceID;
    }

    List<TextInfo> getTextList() {
        return mTextList;
    }

    List<SwitchInfo> getSwitchList() {
        return mSwitchList;
    }

    List<ImgInfo> getImgList(){return mImgList;}

    List<ButtonInfo> getButtonList(){return mButtonList;}

    List<SettingListInfo> getListList() {
        return mListList;
    }

    void setImgList(List<ImgInfo> imgList){this.mImgList=imgList;}

    /**
     * Both constructors set 0 and false and the fields are final, so no instance ever reports a
     * custom background colour.
     */
    int getBackGroundColor() {
        return mBackGroundColor;
    }

    boolean isCustomBackGroundColor() {
        return mIsCustomBackGroundColor;
    }

    boolean isClickable() {
        return mIsClickable;
    }

    boolean isSelected(){return mIsSelected;}

    void setSelected(boolean isSelected){this.mIsSelected=isSelected;}

    public void setListList(List<SettingListInfo> listInfoList){this.mListList=listInfoList;}

    String getPortType() {
        return portType;
    }
}
