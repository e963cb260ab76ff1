package com.midarel.bp.Permission;

/**
 * One permission card: string ids of its title, text and terms text, and the image drawable id.
 */
public class CardItem {

    private final int mTitleResource;
    private final int mTextResource;
    private final int mImageResource;
    private final int mTermsTextResource;

    public CardItem(int title, int text, int image, int termsText) {
        mTitleResource = title;
        mTextResource = text;
        mImageResource = image;
        mTermsTextResource = termsText;
    }

    public int getTitle() {
        return mTitleResource;
    }

    public int getText() {
        return mTextResource;
    }

    public int getImage() {
        return mImageResource;
    }

    public int getTermsText() {
        return mTermsTextResource;
    }
}
