/*
 * Static table of eight avatar images, filled in this order when the class loads; a saved profile
 * index selects one, so valid indexes are 0 to 7.
 */
package com.lanmevia.shareit.bean;

import com.lanmevia.shareit.R;

import java.util.ArrayList;

public class AvatarList {
    public static ArrayList<Integer> avatarIds = new ArrayList<>();

    static {
        avatarIds.add(R.mipmap.img_head1);
        avatarIds.add(R.mipmap.img_head2);
        avatarIds.add(R.mipmap.img_head3);
        avatarIds.add(R.mipmap.img_head4);
        avatarIds.add(R.mipmap.img_head5);
        avatarIds.add(R.mipmap.img_head6);
        avatarIds.add(R.mipmap.img_head7);
        avatarIds.add(R.mipmap.img_head8);
    }
}
