/*
 * Row view for one favorites-tree node, showing an indented icon, an arrow marker and a label,
 * with fonts and colors taken from AppPrefs. After the layout is inflated, bindViews must run once
 * to look up the child views and style them. After that, bind can be called for each node the row
 * shows. The indent is a depth-based left padding on the icon.
 */
package com.gmail.aosoan.ciisaa.favorites;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.ViewIds;
import app.helpers.ThemeUtil;
import com.gmail.aosoan.colortheme.pref.AppPrefs;

/**
 * お気に入り画面アイテムリストの項目ビュー子クラス
 */
public class FavoritesRowView extends RelativeLayout {
    /**
     * Shared by all rows, with -1 meaning not yet computed. The first constructed row sets it to
     * 12dp rounded to pixels, and later rows reuse it.
     */
    private static int indentUnit = -1;

    ImageView icon;
    TextView arrowView;
    TextView label;

    public FavoritesRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (indentUnit < 0)
            indentUnit = ThemeUtil.dpToPixelsRounded(context, 12);
    }

    // ------------------------------------------------------------

    private void applyColors() {
        setBackgroundDrawable(AppPrefs.createDefaultDrawable());

        ColorStateList csl = AppPrefs.getColorListN();
        arrowView.setTextColor(csl);
        label.setTextColor(csl);
    }

    private void applyTypography() {
        Typeface tf = AppPrefs.getHeadingTypeface();
        float size = AppPrefs.getHeaderScale();

        arrowView.setTypeface(tf);
        arrowView.setTextSize(size);

        label.setTypeface(tf);
        label.setTextSize(size);
    }

    // ------------------------------------------------------------
    // 初期化

    // レイアウト展開後に子ビューの参照を取得する
    void bindViews() {
        // These lookups fill the fields that applyTypography, applyColors and bind all use, so
        // those calls fail if this method has not run first.
        icon = (ImageView) findViewById(ViewIds.rowIcon);
        arrowView = (TextView) findViewById(ViewIds.rowArrow);
        label = (TextView) findViewById(ViewIds.rowLabel);

        applyTypography();
        applyColors();
    }

    void bind(FavoriteNode node) {
        // A direct child of the root (depth 1) gets no padding, and each further level adds one
        // unit. For example, with a 24px unit a depth-3 node is padded by 48px.
        int padding_left = indentUnit * (node.getDepth() - 1);
        int icon_id = node.getIcon();
        icon.setPadding(padding_left,0, 0, 0);
        icon.setImageResource(icon_id);

        // The arrow shows only for a folder that is checked; subject and member rows always hide
        // it.
        int visibility = View.GONE;
        if (node.kind == FavoriteNode.KIND_FOLDER) {
            FolderNode fn = (FolderNode) node;
            if (fn.isChecked())
                visibility = View.VISIBLE;
        }
        arrowView.setVisibility(visibility);

        String text = node.toString();
        label.setText(text);
    }
}
