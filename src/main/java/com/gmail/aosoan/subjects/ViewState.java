/*
 * Holds a thread's scroll position, starred flag and hidden flag along with a snapshot of each.
 * saveSnapshot records the current values and isChanged reports whether any of them differ, which
 * ThreadRecord folds into its own change check. Both constructors snapshot right away, so a new
 * instance starts unchanged.
 */
package com.gmail.aosoan.subjects;

/*
  スレッドの表示状態と、保存時点の値を保持する。
*/
public class ViewState{
  /**
   * The saved fields change only in saveSnapshot and are used only by isChanged.
   */
  private int position;
  private boolean savedStarred;
  private boolean starred;
  private int savedPosition;
  private boolean savedHidden;
  private boolean hidden;
  // Constructor.

  public ViewState(){
    this( 0, false, false );
  }
  
  public void saveSnapshot(){
    this.savedPosition = this.position;
    this.savedStarred = this.starred;
    this.savedHidden = this.hidden;
  }

  public ViewState( int position, boolean starred, boolean hidden ){
    this.position = position;
    this.starred = starred;
    this.hidden = hidden;
    // Snapshotting here means isChanged is false until a setter or copyFrom changes a value.
    saveSnapshot();
  }

  // Getters.

  public int getPosition(){
    return this.position;
  }

  public boolean isStarred(){
    return this.starred;
  }

  public boolean isHidden(){
    return this.hidden;
  }

  // 現在の状態がスナップショットと一致しないか。
  public boolean isChanged(){
    // For example, moving the position from 0 to 15 makes this true until the next saveSnapshot.
    return this.position != this.savedPosition ||
      this.starred != this.savedStarred ||
      this.hidden != this.savedHidden;
  }

  /**
   * Copies only the current values, not the other instance's snapshot, so afterwards isChanged
   * compares the copied values with this instance's own snapshot.
   */
  void copyFrom( ViewState viewState ){
    setPosition( viewState.getPosition() );
    setStarred( viewState.isStarred() );
    setHidden( viewState.isHidden() );
  }

  // Setters.

  void setStarred( boolean starred ){
    this.starred = starred;
  }

  void setHidden( boolean hidden ){
    this.hidden = hidden;
  }

  void setPosition( int position ){
    this.position = position;
  }

}
