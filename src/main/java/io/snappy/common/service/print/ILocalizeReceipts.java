/*
 * Base class for language-specific lineup receipt layouts; createLocalizeReceipts picks the
 * subclass and stores the language and paper size on it.
 */
package io.snappy.common.service.print;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import io.snappy.common.model.Store;

public abstract class  ILocalizeReceipts {

    protected String mLanguageCode;
    protected StarIoExt.CharacterCode mCharacterCode;

    private int mLanguage;
    int mPaperSize;


    /**
     * Language 0 gives EnglishReceiptsImpl; every other value, such as 1 or -1, falls through to
     * SimplifiedChineseReceiptsImpl.
     */
    public static ILocalizeReceipts createLocalizeReceipts(int language, int paperSize) {
        ILocalizeReceipts r;
        switch (language) {
            case 0:
                r = new EnglishReceiptsImpl();
                break;
            default:
                r = new SimplifiedChineseReceiptsImpl();
                break;
        }

        r.setLanguage(language);
        r.setPaperSize(paperSize);
        return r;
    }

    public int getLanguage() {
        return mLanguage;
    }

    public void setLanguage(int language) {
        mLanguage = language;
    }


    public void setPaperSize(int paperSize) {
        mPaperSize = paperSize;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }


    /**
     * Subclasses append the whole ticket to the builder; the paper size arrives as an argument
     * rather than from mPaperSize.
     */
    public abstract void appendLineupData(ICommandBuilder commandBuilder, Store store, String lineupCode, int guests, int paperSize) ;

}
