/*
 * ArrayAdapter that shows each SureItem as a ResView row. The constructor stores the display
 * settings and creates one ImagePool, one ClickableLinkMovement and one LinkMovement that every
 * row shares. getView sets a row up with these objects and with the listener fields only when it
 * inflates a new row. A recycled row keeps its setup and is just refreshed and bound to the item
 * at its position. Subclasses supply styleView, which is applied to each new row's header, body
 * and thumbnail grid.
 */
package com.gmail.aosoan.download.sure;

import com.gmail.aosoan.ciisaa.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;

import link.LinkMovement;

/**
 * レスのリストを表示する基本的な {@link ArrayAdapter} の実装です。
 */
abstract class ResListAdapter
    extends ArrayAdapter<SureItem>
{
    /**
     * ResView の初期化に渡す表示設定です。
     */
    protected final DisplayOptions displayOptions;

    /**
     * ResView の初期化に渡すマップです。
     */
    protected final HashMap resMap;

    /**
     * サムネイル画像のプールです。
     */
    protected final ImagePool thumbnailPool;

    /**
     * レイアウトを取得する
     * {@link android.view.LayoutInflater}です。
     */
    protected final LayoutInflater inflater;

    /**
     * ResView の初期化に渡すリストです。
     */
    protected final RecentList textFormatter;

    /**
     * ヘッダのタッチを処理するオブジェクトです。
     */
    protected final ClickableLinkMovement linkMovement;

    /**
     * 本文のタッチを処理するオブジェクトです。
     */
    protected final LinkMovement bodyMovement;

    /**
     * ResView の初期化に渡すフラグです。
     */
    protected final boolean showBody;

    /**
     * ResView の初期化に渡すフラグです。
     */
    protected final boolean showThumbnail;

    /**
     * The three listener fields are read only when getView creates a row, so a listener set
     * afterwards reaches new rows but not rows that already exist.
     */
    protected ResView.BodyClickListener bodyClickListener;

    protected ResView.HeaderClickListener headerClickListener;

    protected ThumbnailGridView.ThumbnailClickListener thumbnailClickListener;

    /**
     * 指定されたパラメータで作成します。
     * @param context 作成を行うコンテキストです。
     * @param data データのリストです。
     * @param resMap ResView に渡すマップです。
     * @param displayOptions ResView に渡す表示設定です。
     * @param textFormatter ResView に渡すリストです。
     * @param showBody ResView に渡すフラグです。
     * @param showThumbnail ResView に渡すフラグです。
     */
    ResListAdapter(
        Context context,
        ResList data,
        HashMap resMap,
        DisplayOptions displayOptions,
        RecentList textFormatter,
        boolean showBody,
        boolean showThumbnail) {
      // Resource id 0 is passed because getView inflates its own layout instead of using
      // ArrayAdapter's.
      super(context, 0, data);
      this.resMap = resMap;
      this.displayOptions = displayOptions;
      this.textFormatter = textFormatter;
      this.showBody = showBody;
      this.showThumbnail = showThumbnail;
      this.inflater = (LayoutInflater)
          context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.thumbnailPool = new ImagePool(context);
      this.linkMovement = new ClickableLinkMovement();
      this.bodyMovement = new LinkMovement();
    }

    /**
     * サブクラスによるビューの修飾を行わせるメソッドです。
     * @param view 修飾するビューです。
     */
    protected abstract void styleView(View view);

    /**
     * 本文のクリックを取得するリスナーをセットします。
     * @param listener リスナーです。
     */
    void setBodyClickListener(
        ResView.BodyClickListener listener) {
      this.bodyClickListener = listener;
    }

    /**
     * 本文のタッチを処理するリスナーをセットします。
     * @param listener リスナーです。
     */
    void setBodyMovementListener(
        LinkMovement.LinkClickListener listener) {
      // The listener goes on the shared LinkMovement, so it applies at once to every row, existing
      // or new; setLinkClickListener below works the same way.
      this.bodyMovement.setLinkClickListener(listener);
    }

    /**
     * ヘッダのクリックを取得するリスナーをセットします。
     * @param listener リスナーです。
     */
    void setHeaderClickListener(
        ResView.HeaderClickListener listener) {
      this.headerClickListener = listener;
    }

    /**
     * リンクのクリックを取得するリスナーをセットします。
     * @param listener リスナーです。
     */
    void setLinkClickListener(
        ClickableLinkMovement.OnLinkClickListener listener) {
      this.linkMovement.setClickListener(listener);
    }

    /**
     * サムネイルのクリックを取得するリスナーをセットします。
     * @param listener リスナーです。
     */
    void setThumbnailClickListener(
        ThumbnailGridView.ThumbnailClickListener listener) {
      this.thumbnailClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ResView view;
      // A recycled row is cast to ResView and keeps the movement methods, listeners and styling it
      // was given when it was created.
      if (convertView != null) {
        view = (ResView) convertView;
        view.refreshIfChanged();
      } else {
        // Inflated with attachToRoot false because the list attaches the returned view itself.
        view = (ResView) this.inflater.inflate(R.layout.oneentry, parent, false);
        view.initViews(
            parent,
            this.resMap,
            this.displayOptions,
            this.textFormatter,
            this.showBody,
            this.showThumbnail);
        view.setHeaderTextMovementMethod(this.linkMovement);
        view.setOnHeaderClickListener(this.headerClickListener);
        this.styleView(view.headerView);
        view.setBodyLinkMovementMethod(this.bodyMovement);
        view.setOnBodyClickListener(this.bodyClickListener);
        this.styleView(view.bodyView);
        // Every row's thumbnail grid draws from the same ImagePool created in the constructor.
        view.thumbnailGrid.setThumbnailImageViewPool(this.thumbnailPool);
        view.thumbnailGrid.setThumbnailClickListener(
            this.thumbnailClickListener);
        this.styleView(view.thumbnailGrid);
      }
      // Binding runs on every call, for new and recycled rows alike.
      view.bind(this.getItem(position));
      return view;
    }
}
