/*
 * Fixed language-region tags, each constant carrying its lowercase hyphenated string in tag.
 */
package app.locale;

import org.jetbrains.annotations.NotNull;

public enum  LanguageTag {
    EN_US("en-us"),
    ZH_TW("zh-tw"),
    ;

    @NotNull
    public final String tag;

    LanguageTag(String tag){
        this.tag = tag;
    }

    @NotNull
    public final String getTag(){
        return tag;
    }
}
