/*
 * Sets or clears the launcher icon badge number through ShortcutBadger; a count of zero or below
 * removes the badge instead of showing it.
 */
package com.caldazo.officecommon.iconBadges;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class IconBadger {

    private final Context context;

    public IconBadger(Context context){
        this.context = context;
    }

    public void setCount(int count){
        if(count <= 0){
            this.remove();
        }
        else {
            ShortcutBadger.applyCount(this.context, count);
        }
    }

    public void remove(){
        ShortcutBadger.removeCount(this.context);
    }
}
