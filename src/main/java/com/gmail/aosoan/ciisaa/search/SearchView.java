/*
 * A search bar that reads a query from a combo box, checks it against the current options and
 * hands the actual search to a SearchActionListener. init must be called before anything else,
 * because it finds the child views and stores the activity, model, session key and dialog id. The
 * search buttons are enabled only while the query is non-empty. search validates regex queries,
 * updates the history list and then notifies the listener. The options dialog is an
 * activity-managed dialog, so the host must route its dialog creation to createDialog and its
 * context-menu calls to onCreateContextMenu and onMenuItem. The session is saved through
 * SearchStorage on hide and after options are confirmed.
 */
package com.gmail.aosoan.ciisaa.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.aosoan.ciisaa.ui.widget.ComboBox;

import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ViewIds;

import regex.Regex;
import regex.RegexException;

import search.SearchOptions;
import search.SearchState;
import search.SearchStorage;

import java.util.ArrayList;

public class SearchView extends LinearLayout {
	/**
	 * onSearch receives true from the forward button and false from the plain search button, which
	 * is also what the Enter key triggers.
	 */
	public interface SearchActionListener {
		public void onSearch(boolean forward);
		public void onClose();
	}

	
	// ロジックモデルのオブジェクト。
	private SearchState searchModel;
	
	// 親となるActivity。
	private Activity activity;
	
	// 検索オプションダイアログのID。
	private int dialogId;
	
	// SearchStorageに登録するsearchKey。
	private String searchKey;
	
	// 検索操作の通知先。
	private SearchActionListener actionListener;
	
	
	// 子部品
	private ComboBox queryBox;
	private Button forwardButton;
	private Button searchButton;
	
	
	// クエリ文字列入力が変更されるたびに呼び出されるメソッド。
	private final TextWatcher textWatcher = new TextWatcher() {
		// Every edit re-runs updateButtons, so the buttons track whether the box is empty.
		public void afterTextChanged(Editable s) {
			updateButtons();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	};

	
	// クエリ文字列編集中のEnterキー入力を受け取るリスナー。
	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Enterキーを受け取る。
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// Returning true consumes the search action while the button is disabled, so Enter
				// on an empty query does nothing. Otherwise the click is simulated and false lets
				// normal editor handling continue.
				if (!searchButton.isEnabled()) return true;
				searchButton.performClick();
			}
			return false;
		}
	};

	
	private final OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == ViewIds.searchForwardButton) {
				// 検索(順方向)。
				search(true);
			} else if (id == ViewIds.searchButton) {
				// 検索(逆方向)。
				search(false);
			} else if (id == ViewIds.searchOptionsButton) {
				// 検索オプションダイアログを表示。
				showOptionsDialog();
			}
		}
	};

	
	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	// この検索バーを非表示にしてリスナーに通知する。
	private void hideSearch() {
		// The current query is recorded and the session saved before hiding, even if no search was
		// run.
		saveQuery(true);
		setVisibility(GONE);
		if (actionListener != null) actionListener.onClose();
	}
	
	
	// 検索ボタンが押された場合の処理。
	private void search(boolean forward) {
		// 検索文字列
		String pattern = queryBox.getEditText().getText().toString();
		
		// Only regex queries can fail validation. On failure the toast shows the reason and
		// nothing else happens: no history change and no listener call.
		String errorMessage = validateQuery(pattern, searchModel.getOptions());
		if (errorMessage != null) {
			// バリデーションエラーは常に表示する。
			Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		// 連続して同じ文字列が入力された場合、重複が無いように履歴に登録する。
		String latestPattern = searchModel.getLatestPattern();
		// latestPattern is read before this call, so the comparison uses the value from before
		// this search. For example, searching "abc" twice in a row refreshes the history list only
		// the first time.
		searchModel.removePattern(pattern);
		if (latestPattern == null || !latestPattern.equals(pattern)) {
			refreshHistory();
		}
		
		// リスナーに委譲する。
		if (actionListener != null) actionListener.onSearch(forward);
	}
	
	
	// 検索オプションダイアログの表示。
	private void showOptionsDialog() {
		// The id must pass the check in createDialog, which accepts only an id equal to dialogId.
		activity.showDialog(dialogId + 0);
	}

	
	// クエリ文字列の入力状態に応じて検索ボタンの状態を変更する。
	private void updateButtons() {
		// Any non-empty text, even spaces only, enables both buttons.
		boolean enabled = queryBox.getEditText().getText().length() != 0;
		forwardButton.setEnabled(enabled);
		searchButton.setEnabled(enabled);
	}
	
	
	// クエリの履歴を更新する。
	private void refreshHistory() {
		ArrayList<String> history = searchModel.getHistory().getItems();
		queryBox.setItemList(history);
	}
	
	
	// 正規表現が有効な場合はクエリ文字列が有効なものか検証する。
	private String validateQuery(String str, SearchOptions searchOptions) {
		// Non-regex queries are accepted as they are, and null means "no error".
		if (!searchOptions.isRegex()) return null;
		
		String errmsg = null;
		// 1: 大文字小文字を区別しない、2: 全角半角を区別しない
		int flags = 0
				| (searchOptions.isCaseSensitive() ? 0 : 1)
				| (searchOptions.isWidthSensitive() ? 0 : 2)
				;
		// The flags combine bit 1 for case-insensitive and bit 2 for width-insensitive. With case
		// sensitivity off and width sensitivity on, flags is 1; with both off, it is 3.
		try {
			// 正規表現が無効な記述ならば例外を発生する。
			Regex.validate(str, flags, true);
		} catch (RegexException ex) {
			// エラーメッセージを保持する。
			errmsg = activity.getString(ResourceIds.regexError) + "\n" + ex.getMessage();
		}
		// Returns null when valid, or the localized error text plus the exception message on a
		// second line.
		return errmsg;
	}
	

	
	// 呼び出し元と結合する。
	// dialogIdには毎画面で異なる値を指定すること。
	public void init(Activity activity, SearchState searchModel, String searchKey, int dialogId, boolean smallButton) {
		this.activity = activity;
		this.searchModel = searchModel;
		this.searchKey = searchKey;
		this.dialogId = dialogId;
		
		// 直前に検索した文字列をデフォルトとする。
		this.queryBox = (ComboBox)this.findViewById(ViewIds.searchQueryBox);
		// When there is no earlier pattern the box starts empty, so updateButtons will disable the
		// search buttons.
		String pattern = searchModel.getLatestPattern();
		if (pattern == null) pattern = "";
		this.queryBox.getEditText().setText(pattern);
		
		// テキスト入力が変化する状態を監視する。
		queryBox.getEditText().addTextChangedListener(textWatcher);
		
		// Setting the search IME action makes the keyboard's Enter key report IME_ACTION_SEARCH to
		// editorActionListener.
		queryBox.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		queryBox.getEditText().setOnEditorActionListener(editorActionListener);
		
		
		// コンテキストメニューを登録する。
		activity.registerForContextMenu(queryBox.getDropButton());
		
		
		// 検索ボタン
		this.forwardButton = (Button)this.findViewById(ViewIds.searchForwardButton);
		// In small-button mode the forward button is hidden and gets no listener. Only
		// searchButton remains, which searches with forward=false, and it gets the short label.
		if (smallButton) this.forwardButton.setVisibility(View.GONE);
		else this.forwardButton.setOnClickListener(clickListener);
		
		this.searchButton = (Button)this.findViewById(ViewIds.searchButton);
		if (smallButton) this.searchButton.setText(ResourceIds.searchShort);
		this.searchButton.setOnClickListener(clickListener);

		
		// オプションボタン
		Button optionsButton = (Button)this.findViewById(ViewIds.searchOptionsButton);
		optionsButton.setOnClickListener(clickListener);
	}
	
	
	// ドロップダウンメニューの選択。
	public boolean onMenuItem(MenuItem item) {
		int itemId = item.getItemId();
		// Returns true only for the clear-history item, so the host can pass other items on.
		if (itemId == ViewIds.clearHistoryItem) {
			// 履歴を消去する。
			searchModel.clearHistory();
			refreshHistory();
		} else {
			// 処理しなかった。
			return false;
		}
		return true;
	}
	
	
	// コンテキストメニューの作成。
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The history menu is inflated only for the drop button, the view registered for context
		// menus in init.
		if (queryBox.getDropButton() == v) {
			// ドロップボタンの場合
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(LayoutIds.searchHistoryMenu, menu);
		}
	}
	

	// 各種ダイアログを作成する。
	public Dialog createDialog(int id) {
		// Any other id returns null, letting the host fall back to its own dialogs.
		if (id - dialogId == 0) {
			return new SearchOptionsDialog(activity, id, searchModel, new SearchOptionsDialog.DismissListener() {
				@Override
				public void onDismiss(int requestCode, boolean canceled) {
					// Removing the managed dialog makes the next showDialog build a new one, whose
					// onCreate reads the then-current options.
					activity.removeDialog(requestCode);
					// The session is saved only when OK was pressed, since a cancel leaves the
					// options unchanged.
					if (!canceled) {
						// キャンセルされずにOKで閉じられた場合。
						// 検索オプションに変更があるので保存する。
						SearchStorage.saveSession(searchKey, searchModel);
					}
				}
			});
		}
		return null;
	}


	// 何らかの理由でこのviewが閉じられた場合。
	public void dismiss() {
		// 検索バーを非表示にする。
		hideSearch();
	}
	
	
	// 文字列検索する前にクエリ文字列を保存する。
	public void saveQuery(boolean saveLatest) {
		// With saveLatest false only the session is saved; with true, a non-empty query is passed
		// to the model first, and an empty one is skipped.
		if (saveLatest) {
			String query = queryBox.getEditText().getText().toString();
			if (query.length() > 0) {
				// 検索の実行に関わらず、過去の履歴に追加しておく。
				searchModel.removePattern(query);
			}
		}
		// Runs in both cases, so the session is saved whether or not the query was recorded.
		SearchStorage.saveSession(searchKey, searchModel);
	}
	
	
	// この検索バーを表示してEditTextにフォーカスをセットする。
	public void show() {
		// History and button state are refreshed before showing, so the list and the enabled state
		// match the model and the current text.
		refreshHistory();
		updateButtons();
		setVisibility(View.VISIBLE);

		// フォーカスをセットする。
		final EditText editText = queryBox.getEditText();
		// 入力カーソル位置を末尾に移す。
		int end = editText.getText().length();
		// Putting both selection ends at the length puts the cursor after the last character, with
		// no text selected.
		editText.setSelection(end, end);
		editText.requestFocus();
	}
	
	

	// 検索操作のリスナーを設定する。
	public void setActionListener(SearchActionListener listener) {
		actionListener = listener;
	}

}
