/*
 * Button with a dropdown background that can show an icon before its label. setIcon loads the
 * drawable, and setTextWithIcon renders it through an HTML img tag whose image getter returns that
 * icon for any src. Call setIcon first, because it does not refresh text that is already set.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.base.DrawableIds;

/**
 * (v) 下に向かう矢印マークをつけたボタン。マーク部を含む文字列表示だとゆがんでしまうので、文字列表示とマークをそれぞれ部品としてセットするようにする。
 */
public class SmallDropdownButton extends AppCompatButton {
    private Drawable icon;
    public SmallDropdownButton(Context con, AttributeSet as){
        super(con,as);
        setBackgroundResource(DrawableIds.dropdownBackground);
    }
    public void setIcon(int id){
        if( id<=0 ){
            icon=null;
        }else{
            Resources res=getContext().getResources();
            icon=res.getDrawable(id);
            int h=icon.getIntrinsicWidth();
            int v=icon.getIntrinsicHeight();
            // Bounds come from the intrinsic size because the image span draws within them;
            // without bounds the icon would have zero size.
            icon.setBounds(0,0,h,v);
        }
    }
    public void setTextWithIcon(String raw_text){
        if( icon==null || (raw_text==null || raw_text.length()==0) ){
            setText(raw_text);
        }else{
            // raw_text is parsed as HTML too, so markup characters in it are interpreted rather
            // than shown.
            setText(Html.fromHtml("<img src=\"\">"+raw_text,imageGetter,null));
        }
    }
    private final Html.ImageGetter imageGetter=new Html.ImageGetter(){
        @Override public Drawable getDrawable(String s){
            return icon;
        }
    };
}
