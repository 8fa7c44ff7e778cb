/*
 * Tree leaf wrapping a ThreadItem, with an icon picked from its flag bits and the item's display
 * name as its label.
 */
package com.gmail.aosoan.ciisaa.favorites;

import com.gmail.aosoan.download.sure.ThreadItem;

import app.base.DrawableIds;

/**
 * お気に入りコンテンツ項目ノード
 */
public class MemberNode extends FavoriteNode {
    public final ThreadItem member;

    public MemberNode(ThreadItem member) {
        super(KIND_MEMBER);
        this.member = member;
    }

    @Override
    int getIcon() {
        int icon_id = DrawableIds.memberIcon;

        int flags = member.getFlags();
        // Bits are tested in order 0x10, then 8, then 0x20, so the first set bit wins. For
        // example, flags 0x18 give the movie icon.
        if ((flags & 0x10) != 0)
            icon_id = DrawableIds.movieMemberIcon;
        else if ((flags & 8) != 0)
            icon_id = DrawableIds.staticMemberIcon;
        else if ((flags & 0x20) != 0)
            icon_id = DrawableIds.videoMemberIcon;

        return icon_id;
    }

    @Override
    public String toString() {
        return member.getDisplayName();
    }
}
