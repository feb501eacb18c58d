package app.locale;

import l.b.a.d_2;

/**
 * Each constant holds a lowercase language-region tag, such as "zh-tw".
 */
public enum  LanguageTag {
    EN_US("en-us"),
    ZH_TW("zh-tw"),
    ;

    @d_2
    public final String tag;

    LanguageTag(String tag){
        this.tag = tag;
    }

    @d_2
    public final String getTag(){
        return tag;
    }
}
