/*
 * Moves threads to new URLs across every stored list that refers to them. applyUpdates loads the
 * board profiles, the download items and the board lists of site id 1. For each pair it matches
 * entries by the subject's cached path or board path. Flags record which stores actually changed,
 * and each changed store is saved once after the loop. updateUrl and updateUrlIn wrap a single
 * pair into that batch.
 */
package com.gmail.aosoan.subjects;

import app.cache.DataCache;
import app.source.BoardSite;
import app.source.SiteRegistry;
import com.gmail.aosoan.ciisaa.boardlists.BoardList;
import com.gmail.aosoan.ciisaa.boardlists.BoardList2;
import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.download.sure.ThreadItem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SubjectInfo のURL変更を、関連する一覧へまとめて反映する。
 */
public abstract class SubjectUrls {

  /**
   * Scans every subject of every board list and points entries whose board path equals path at
   * url. It returns true only if at least one entry had a different URL string, so repeating the
   * same call reports no change.
   */
  private static boolean replaceUrl( BoardList lists, BoardSite site,
                                     String path, URL url ){
    String urlString = url.toString();
    boolean updated = false;

    for( int i = 0, end = lists.size(); i < end; ++i ){

      BoardList2 boardList = (BoardList2)lists.get( i );
      SubjectInfo subjectInfo;

      for( int j = 0, subjectCount = boardList.size(); j < subjectCount; ++j ){
        subjectInfo = boardList.getSubject( j );
        // Entries are matched by board path, so every entry on the same board as the moved subject
        // gets the new URL.
        String listPath = site.getBoardPath( subjectInfo.getUrl() );
        if( path.equals( listPath ) ){
          if( !subjectInfo.getUrlString().equals( urlString ) ){
            subjectInfo.setUrl( url );
            updated = true;
          }
        }
      }
    }

    return updated;
  }

  /**
   * スレッドURL変更時(SubjectInfo側)のバッチ処理。
   * 板一覧も更新する。
   * @param info 処理対象のSubjectInfoインスタンス。
   * @param url 新しいURL。
   */
  public static void updateUrl( SubjectInfo info, URL url )
      throws IOException {
    updateUrlIn( info, url, true );
  }

  /**
   * スレッドURL変更時（SubjectInfo側）のバッチ処理。
   * @param info 処理対象のSubjectInfoインスタンス。
   * @param url 新しいURL。
   * @param updateBoardList 板一覧も更新するかどうか。
   */
  public static void updateUrlIn( SubjectInfo info, URL url,
      boolean updateBoardList ) throws IOException {
    // A one-element batch still goes through applyUpdates, so single updates save files exactly as
    // batches do.
    List subjects = new ArrayList();
    subjects.add( new SubjectUrlPair( info, url ) );
    applyUpdates( subjects, updateBoardList );
  }

  /**
   * 複数のスレッドURLを一括更新する。
   * 全スレッドの処理が完了してからファイル保存を一度だけ実行する。
   * @param list {@link SubjectUrlPair}のリスト。
   * @param updateBoardList 板一覧も更新するかどうか。
   */
  public static void applyUpdates(
      List list, boolean updateBoardList ) throws IOException {

    SubjectList favorites = DataCache.getBoardProfilesData();
    List items = DataCache.getSureProfiles().getItems();

    // Only the site with id 1 is considered, both for board paths and for the board lists that get
    // rewritten.
    BoardSite site = SiteRegistry.findById( 1 );
    DataCache cache = DataCache.getCacheForSite( site );
    BoardList boardLists = cache.getBoardLists();

    boolean sureChanged = false;
    boolean favoritesChanged = false;
    boolean boardListChanged = false;

    for( Iterator iter = list.iterator(); iter.hasNext(); ){

      SubjectUrlPair pair = (SubjectUrlPair)iter.next();
      URL url = pair.url;

      // The cached path is computed from the subject's current URL, before anything is changed,
      // and is the key shared by profiles and download items.
      String path = pair.subject.resolveCachedPath();

      // Only one profile entry per path is updated, the one returned by findByName.
      SubjectInfo subjectInfo = favorites.findByName( path );
      if( subjectInfo != null ){
        subjectInfo.setUrl( url );
        favoritesChanged = true;
      }

      // Every download item whose folder equals the path is updated, so duplicates all move.
      for( Iterator iter2 = items.iterator(); iter2.hasNext(); ){
        RemoteFile threadItem = (ThreadItem)iter2.next();
        if( threadItem.getFolder().equals( path ) ){
          threadItem.setUrl( url );
          sureChanged = true;
        }
      }

      if( updateBoardList ){
        // A null board path means the URL is not recognised as a board of this site, and the board
        // lists are then left alone.
        String boardPath = site.getBoardPath( pair.subject.getUrl() );

        if( boardPath != null ){
          // 板一覧の板URLも更新する。
          if( replaceUrl( boardLists, site, boardPath, url ) )
            boardListChanged = true;
        }
      }
    }

    // 変更があったものだけ保存する。
    if( favoritesChanged )
      DataCache.saveBoardProfiles();

    // Saving happens only after every pair is processed, so a batch of any size writes each store
    // at most once.
    if( sureChanged )
      DataCache.saveSureProfiles();

    // The favourites index is rebuilt from profiles and download items, so it is refreshed
    // whenever either of those changed.
    if( favoritesChanged || sureChanged ){
      DataCache.getFavorites().rebuild();
      DataCache.saveFavorites();
    }

    // The lists are marked modified before flushing so the cache writes them out.
    if( boardListChanged ){
      boardLists.markModified();
      cache.flushBoardLists();
    }
  }

}
