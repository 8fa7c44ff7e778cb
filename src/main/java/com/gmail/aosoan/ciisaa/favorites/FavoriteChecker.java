/*
 * Checks a thread list against a set of saved thread entries. checkFavorites refreshes the list
 * through the fetcher, parses the cached list text, matches each entry to a listed thread by
 * timestamp and rewrites the entry's flag bits in place; entries carrying bit 8 are returned in
 * the result. cancel only forwards to the same fetcher.
 */
package com.gmail.aosoan.ciisaa.favorites;

import com.gmail.aosoan.download.sure.ThreadItem;
import com.gmail.aosoan.subjects.Subject;
import com.gmail.aosoan.subjects.SubjectFetcher;
import com.gmail.aosoan.subjects.SubjectInfo;
import com.gmail.aosoan.subjects.SubjectSortedList;

import app.base.ResourceIds;
import app.cache.DataCache;
import app.cache.ParseResult;
import app.resources.ContextStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FavoriteChecker {
	private final SubjectInfo item;
	private final List entries;
	private final SubjectFetcher loader;

	FavoriteChecker (SubjectInfo item, List entries) {
		this.item = item;
		this.entries = entries;
		this.loader = SubjectFetcher.create(item);
	}
	void cancel () {
		loader.cancel();
	}
	CheckResult checkFavorites () throws InterruptedException {
		// subject取得
		SubjectFetcher.FetchResult result = loader.fetch();
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		CheckResult ret = new CheckResult();
		// 失敗扱いで開始
		ret.state = 1;
		ret.setUrl(result.getUrl());
		ret.errorMessage = result.message;
		// Status 1 returns at once with state 1; status 0 marks the result finished; any other
		// status goes on without marking it.
		switch (result.status) {
		case 1 :
			return ret;
		case 0 :
			ret.finished = true;
			break;
		}

		// スレッド一覧取得
		DataCache cache = DataCache.getCacheForSubject(item);
		ParseResult pres = cache.readSubjectText(item);
		// A missing result or a nonzero parse state replaces the fetch message with one naming the
		// item and its URL, and the result keeps state 1.
		if (pres == null || (pres.state != 0)) {
			// エラーメッセージを作成
			StringBuilder buf = new StringBuilder();
			buf.append(ContextStrings.getString(ResourceIds.subjectReadError));
			buf.append('\n').append(ContextStrings.getString(ResourceIds.subjectNameLabel));
			buf.append(item.getName());
			buf.append('\n').append(ContextStrings.getString(ResourceIds.subjectUrlLabel));
			buf.append(item.getUrlString());
			buf.append('\n').append(ContextStrings.getString(ResourceIds.subjectReadErrorFooter));

			ret.errorMessage = buf.toString();
			return ret;
		}
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		SubjectSortedList subjectList = pres.subjects;
		if (subjectList != null) {
			// スレPicker登録済みかつレス数更新チェック
			List tmp = entries;
			for (Iterator it = tmp.iterator(); it.hasNext();) {
				ThreadItem pitem = (ThreadItem)it.next();
				int status = pitem.getFlags();
				// Bit 0x10 is cleared here and set again only when the timestamp isn't listed; the
				// finally block writes the flags back on every path, including both continue
				// statements.
				status &= ~ 0x10;
				try {
					int index = subjectList.indexOfTime(pitem.timestamp);
					if (index < 0) {
						// ログ落ちしている？
						status |= 0x10;
						ret.matchCount++;
						continue;
					}
					Subject subj = (Subject)subjectList.get(index);

					// Bit 8 is not cleared here, so an entry keeps it from an earlier check until
					// the thread view shows the thread.
					if (subj.getRating() <= pitem.getLastResNo()) continue;
					status |= 8;
					ret.matchCount++;
				}
				finally {
					pitem.setFlags(status);
				}
			}
		}

		// matchCount counts unlisted and newly marked entries alike, but items holds only bit-8
		// entries, and this pass also runs when the parsed list is null.
		List newItems = new ArrayList();
		List tmp = entries;
		for (Iterator it = tmp.iterator(); it.hasNext();) {
			ThreadItem item = (ThreadItem)it.next();
			if ((item.getFlags() & 8) != 0) {
				newItems.add(item);
			}
		}
		ret.items = newItems;

		ret.state = 0;
		return ret;
	}
	static class CheckResult {
		private URL url;

		public int state = 0;
		public String errorMessage;
		public boolean finished;
		public int matchCount;
		public List items;

		public URL getUrl () {
			return url;
		}
		public boolean hasUrl () {
			return (url != null);
		}
		public void setUrl (URL url) {
			this.url = url;
		}
	}
}
