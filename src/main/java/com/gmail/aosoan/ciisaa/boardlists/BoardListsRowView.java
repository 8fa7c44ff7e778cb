/*
 * Row view for the board list tree. findViews looks up the icon and title and applies the theme's
 * font, size and colors. bind then shows a ListNode's board or subject, indenting the icon by the
 * node's depth and highlighting part of the title when a range is set. findViews has to run before
 * bind, because bind uses the views it looks up.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.DrawableIds;
import app.base.ViewIds;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.subjects.SubjectInfo;

import app.helpers.ThemeUtil;

/**
 * Row of the board list, indented by the depth of its {@link ListNode}.
 */
public class BoardListsRowView extends RelativeLayout {

    /**
     * Computed once, from the first row built, as 24dp rounded to pixels, and then shared by every
     * row.
     */
    private static int indentWidth = -1;

    TextView title;
    ImageView icon;

    public BoardListsRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (indentWidth < 0) {
            indentWidth = ThemeUtil.dpToPixelsRounded(context, 24);
        }
    }

    private void applyColors() {
        this.setBackgroundDrawable(AppPrefs.createDefaultDrawable());
        title.setTextColor(AppPrefs.getColorListN());
    }

    private void applyTextStyle() {
        title.setTypeface(AppPrefs.getBodyTypeface());
        title.setTextSize(AppPrefs.getLineHeightScale());
    }

    private void bindSubject(ListNode node, int indent) {
        SubjectInfo subject = (SubjectInfo) node.getValue();
        icon.setPadding(indent, 0, 0, 0);
        icon.setImageResource(DrawableIds.subjectIcon);
        setTitleText(node, subject.getName());
    }

    private void bindBoard(ListNode node, int indent) {
        BoardList2 board = (BoardList2)node.getValue();
        icon.setPadding(indent, 0, 0, 0);
        // Only board nodes have a checked icon; ListNode.setChecked ignores all other types.
        int drawableId = node.isChecked() ? DrawableIds.boardIconChecked : DrawableIds.boardIcon;
        icon.setImageResource(drawableId);
        setTitleText(node, board.getName());
    }

    private void setTitleText(ListNode node, String text) {
        // The default range of -1 to -1 fails this test, so a title with no selection is set as
        // plain text.
        if (node.selectionStart < node.selectionEnd) {
            title.setText(text, TextView.BufferType.SPANNABLE);
            Spannable setText = (Spannable)title.getText();
            BackgroundColorSpan span = new BackgroundColorSpan(AppPrefs.getAccentColor());
            setText.setSpan(span, node.selectionStart, node.selectionEnd, 0);
        } else {
            title.setText(text);
        }
    }

    void findViews() {
        icon = (ImageView) findViewById(ViewIds.rowIcon);
        title = (TextView) findViewById(ViewIds.rowTitle);
        applyTextStyle();
        applyColors();
    }

    void bind(ListNode node) {
        // Example: a node with two ancestors on a screen where indentWidth is 48 px gets 96 px of
        // left padding.
        int indent = node.depth() * indentWidth;

        // Types other than 1 and 2 leave the row showing whatever it was last bound to.
        switch (node.type) {
        case 1:
            bindBoard(node, indent);
            break;

        case 2:
            bindSubject(node, indent);
            break;
        }
    }
}
