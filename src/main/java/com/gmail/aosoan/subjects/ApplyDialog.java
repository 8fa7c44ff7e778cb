/*
 * Shows a confirm dialog with a positive button, a negative button and one check box, and reports
 * the choice through ApplyCallback. Pressing the positive button reports reupdate as true.
 * Pressing the negative button or cancelling the dialog reports reupdate as false. Every report
 * also carries the check box state as removeFile and echoes the request code given to the
 * constructor. Button and cancel listeners are wired in onCreate, which is also where the check
 * box is looked up, so the dialog must be created before any report can happen.
 */
package com.gmail.aosoan.subjects;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.dialog.BaseDialog;

/**
 * チェックボックス付きの確認ダイアログ。
 * 結果をコールバックで通知する。
 */
class ApplyDialog extends BaseDialog {

  /**
   * Receives the outcome; requestCode lets one receiver tell several dialogs apart.
   */
  interface ApplyCallback {
    void onApply( int requestCode, boolean reupdate, boolean removeFile );
  }
  
  private final ApplyCallback callback;
  /**
   * Cancelling the dialog is reported the same way as the negative button.
   */
  private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel( DialogInterface dialog ){
      ApplyDialog.onNegativeClicked( ApplyDialog.this );
    }
  };

  /**
   * Assigned only in onCreate; both report paths read it, so it is null until the dialog has been
   * created.
   */
  private CheckBox checkBox;

  /**
   * One listener serves both buttons and dispatches on the view id; clicks from other views are
   * ignored.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick( View view ){
      int id = view.getId();

      if( id == ViewIds.positiveButton ){
        onPositiveClicked( ApplyDialog.this );
      }else if( id == ViewIds.negativeButton ){
        onNegativeClicked( ApplyDialog.this );
      }
    }
  };

  /**
   * コンストラクタ。
   * @param context コンテキスト。
   * @param requestCode 要素のリクエストコード。
   * @param callback 結果の通知先。
   */
  ApplyDialog( Context context, int requestCode,
               ApplyCallback callback ) {
    super( context, requestCode );

    this.callback = callback;
  }
  
  private static void onNegativeClicked( ApplyDialog dialog ){
    dialog.applyWithoutReset();
  }
  
  private static void onPositiveClicked( ApplyDialog dialog ){
    dialog.applyWithReset();
  }
  
  /**
   * 否定側の結果とチェックボックスの状態を通知する。
   */
  private void applyWithoutReset() {
    // reupdate is false here, while removeFile still carries the current check box state.
    this.callback.onApply( requestCode, false, this.checkBox.isChecked() );
  }

  
  /**
   * 肯定側の結果とチェックボックスの状態を通知する。
   */
  private void applyWithReset(){
    this.callback.onApply( requestCode, true, this.checkBox.isChecked() );
  }
  
  @Override
  protected int getLayoutResId() {
    return AnimIds.dialogLayout;
  }

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    setOnCancelListener( this.cancelListener );
    setTitle( ResourceIds.title );

    // The check box must be found before the button listeners can fire, since both report paths
    // read it.
    this.checkBox = (CheckBox)findViewById( ViewIds.checkBox );

    Button view;

    view = (Button)findViewById( ViewIds.positiveButton );
    view.setOnClickListener( this.clickListener );

    view = (Button)findViewById( ViewIds.negativeButton );
    view.setOnClickListener( this.clickListener );
  }

}
