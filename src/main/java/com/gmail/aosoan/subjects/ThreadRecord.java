/*
 * Extends a subject with per-thread state such as position, rank, timestamps, posts and view
 * state. snapshot records the persisted fields and hasChanged compares against them, so callers
 * save when hasChanged is true and then call snapshot again. The saved copy covers the URL, title,
 * index, timestamps, rank, options and the view state's own snapshot. Scroll, board, posts and own
 * posts are not part of it. setIndex and setTitle notify the single listener when their value
 * actually changes.
 */
package com.gmail.aosoan.subjects;

import app.galdenor.OwnPost;
import app.json.JsonObject;
import net.UrlUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/*
  スレッドの状態を保持するクラス。
  スナップショットとの比較で変更の有無を判定できる。
*/
public class ThreadRecord extends SubjectInfo {
  /**
   * The saved fields hold the values at the last snapshot and are compared only in hasChanged.
   */
  private URL savedUrl;
  private String savedTitle;
  private int savedIndex;
  private long savedLastUpdated;
  private long savedLastViewed;
  private int savedRank;
  private int savedOptions;
  private int index;
  private JsonObject board;
  private int scrollX;
  private int scrollY;
  private int rank;
  private long lastViewed;
  private long lastUpdated;
  private List posts;
  private int options;
  private List ownPosts;
  /**
   * Fixed for the record's lifetime; snapshot and hasChanged delegate to its own snapshot.
   */
  private final ViewState viewState;
  /**
   * Filled by addListener; change notifications below go only to the single listener field.
   */
  private List listeners;
  private Listener listener;
  
  // スレッドの内容変化を通知するためのインターフェース。
  interface Listener {
    // スレッドの情報が変化した際に呼び出される。
    void onChanged( ThreadRecord thread );
  }

  /**
   * A record built from a plain subject starts at index 0 with zero timestamps, rank 0 and a fresh
   * view state.
   */
  public ThreadRecord( SubjectInfo subject ){
    this( subject.getUrl(), subject.getName(), 0, 0, 0, new ViewState(), 0 );
  }

  public ThreadRecord( URL url, String title, int index, long lastUpdated,
                       long lastViewed, ViewState viewState, int rank ){
    super( url, title );
    this.index = index;
    this.lastUpdated = lastUpdated;
    this.lastViewed = lastViewed;
    this.viewState = viewState;
    this.rank = rank;

    // Taking a snapshot here makes a new record report hasChanged as false until something is
    // modified.
    snapshot();
  }

  public void setIndex( int index ){
    // Returning early on an equal value avoids a notification when nothing changed.
    if( index == this.index )
      return;
    this.index = index;
    if( this.listener != null )
      this.listener.onChanged( this );
  }

  void setScroll( int x, int y ){
    this.scrollX = x;
    this.scrollY = y;
  }

  /**
   * The list is created on first use, so getListeners returns null until a listener is added.
   */
  void addListener( Listener listener ){
    if( this.listeners == null )
      this.listeners = new ArrayList();
    this.listeners.add( listener );
  }

  public void snapshot(){
    this.savedUrl = this.url;
    this.savedTitle = this.name;
    this.savedIndex = this.index;
    this.savedLastUpdated = this.lastUpdated;
    this.savedLastViewed = this.lastViewed;
    // The view state snapshots its own fields at the same moment, keeping both comparisons in
    // step.
    this.viewState.saveSnapshot();
    this.savedRank = this.rank;
    this.savedOptions = this.options;
  }

  public int getRank() {
    return this.rank;
  }

  public JsonObject getBoard(){
    return this.board;
  }

  public int getOptions(){
    return this.options;
  }

  public void setOptions( int options ){
    this.options = options;
  }

  /**
   * Null until the first addOwnPost, since the list is created lazily.
   */
  public List getOwnPosts(){
    return this.ownPosts;
  }

  public void addOwnPost( OwnPost post ){
    if( this.ownPosts == null )
      this.ownPosts = new ArrayList();
    this.ownPosts.add( post );
  }

  public long getLastUpdated(){
    return this.lastUpdated;
  }

  public List getPosts(){
    return this.posts;
  }

  List getListeners(){
    return this.listeners;
  }

  public long getLastViewed(){
    return this.lastViewed;
  }
  public ViewState getViewState(){
    return this.viewState;
  }

  public int getIndex(){
    return this.index;
  }

  int getScrollX(){
    return this.scrollX;
  }

  int getScrollY(){
    return this.scrollY;
  }

  /**
   * The URLs are compared with UrlUtils rather than equals; for example, changing only the rank
   * from 2 to 3 makes this return true.
   */
  public boolean hasChanged(){
    return UrlUtils.isSameUrl( this.url, this.savedUrl ) == false ||
      this.name.equals( this.savedTitle ) == false ||
      this.index != this.savedIndex ||
      this.lastUpdated != this.savedLastUpdated ||
      this.lastViewed != this.savedLastViewed ||
      this.viewState.isChanged() ||
      this.rank != this.savedRank ||
      this.options != this.savedOptions;
  }

  public void setRank( int rank ){
    this.rank = rank;
  }

  @Override
  public String toString(){
    return getName();
  }

  public void setBoard( JsonObject board ){
    this.board = board;
  }

  void setLastUpdated( long lastUpdated ){
    this.lastUpdated = lastUpdated;
  }

  public synchronized void setTitle( String title ){

    // An equal title returns without notifying; this method is synchronized, while the other
    // setters are not.
    if( this.name.equals( title ) )
      return;

    this.name = title;
    if( this.listener != null )
      this.listener.onChanged( this );
  }

  void setListener( Listener listener ){
    this.listener = listener;
  }

  public void setPosts( List posts ){
    // Null clears the posts; otherwise the elements are copied into a list owned by this record,
    // so later changes to the caller's list do not show here.
    if( posts == null ){
      this.posts = null;
      return;
    }

    // An existing list is reused and cleared rather than replaced, so references obtained earlier
    // from getPosts see the new contents.
    if( this.posts == null ){
      this.posts = new ArrayList();
    }else{
      this.posts.clear();
    }

    this.posts.addAll( posts );
  }

  void setLastViewed( long lastViewed ){
    this.lastViewed = lastViewed;
  }

}
