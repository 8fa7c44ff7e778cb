/*
 * Downloads a board's settings file and stores it in the per-board cache, at most once per hour
 * per board. forUrl picks the subclass from the board's site id. fetchSetting reads the stored
 * properties, skips the download when the last check is under an hour old, and fetches into a
 * uniquely named temp file. It then hands that file to the cache together with the refreshed
 * lastChecked time. settingUrl is the overridable step that decides where the file is requested
 * from.
 */
package com.gmail.aosoan.subjects;

import app.cache.DataCache;
import app.http2.BaseHttpClient;
import prefs.PrefsStore;
import app.source.BoardSite;
import app.source.SiteRegistry;
import app.util.FileOps;
import com.gmail.aosoan.util.AoLog;
import http.CachingClient;

import java.io.IOException;
import java.net.URL;

/**
 * URLに対応するSETTING.TXTを読み込み、キャッシュする。
 */
public class SettingFetcher {
  
  /**
   * Shared by every fetch on this instance; close cancels whatever request it is running.
   */
  protected final CachingClient client;

  /**
   * コンストラクタ。
   */
  SettingFetcher()
  {
    this.client = new CachingClient();
  }

  /**
   * URLに対応するfetcherを作る
   */
  public static SettingFetcher forUrl( URL url )
  {
    // Site ids 1 and 4 use the plain SETTING.TXT address, id 3 uses the API endpoint subclass, and
    // any other id yields null, so callers must check the result.
    BoardSite site = SiteRegistry.findByUrl( url );

    switch( site.id )
    {
    case 1: return new SettingFetcher();
    case 3: return new ApiSettingFetcher();
    case 4: return new SettingFetcher();
    }

    return null;
  }

  /**
   * 通信を取り消す。
   */
  public void close()
  {
    client.cancel();
  }

  /**
   * URLに対応するSETTING.TXTをfetch ( したときだけcache ) する。
   * 前回の確認から一時間以内なら何もしない。
   * @param url 板URL。
   */
  public void fetchSetting( URL url ) throws InterruptedException {

    DataCache cache = DataCache.getCacheForUrl( url );

    PrefsStore props = cache.readSettingProps( url );
    // A missing key reads as 0, so a board that was never checked always passes the one-hour test
    // below.
    long lastChecked = props.getLong( "lastChecked", 0L );

    // 3600000 ms is one hour; for example, a check 59 minutes ago returns here without any network
    // access.
    if( System.currentTimeMillis() - lastChecked < 3600000L ){
      return;
    }

    String settingUrl = settingUrl( url );
    // A unique temp name keeps concurrent fetches for different boards from writing to the same
    // file.
    String cachePath = DataCache.getTempDir() + FileOps.uniqueName( "SETTING" );

    BaseHttpClient.HttpResponse response;

    // The stored properties go along with the request; on the not-modified path below they are
    // saved again with only lastChecked changed.
    response = client.fetchCached( settingUrl, cachePath, props );

    // A nonzero state ends the fetch, and only a 304 status among these counts as a successful
    // check that restarts the one-hour wait.
    if( response.getState() != 0 ){
      if( response.getStatusCode() == 304 /* SC_NOT_MODIFIED */ ){
        props.setLong( "lastChecked",
          System.currentTimeMillis() );

        try {
          cache.saveSettingProps( url, props );
        } catch( IOException e )
        {
          AoLog.d( e.toString() );
        }
      }

      return;
    }

    // A download the cache does not accept is discarded without updating lastChecked, so the next
    // call tries again.
    if( !cache.isReady( cachePath ) ){
      FileOps.delete( cachePath );
      return;
    }

    // 中断された場合は読み込んだファイルを消す。
    if( Thread.interrupted() ){
      // The temp file is removed before rethrowing so an interrupted fetch leaves nothing behind.
      FileOps.delete( cachePath );
      throw new InterruptedException();
    }

    try{

      // lastChecked is written into the same properties that are saved with the file, so the
      // timestamp and the content are stored together.
      props.setLong( "lastChecked",
          System.currentTimeMillis() );
  
      cache.saveSettingUrl( url, cachePath, props );

    }catch( IOException e ){
      AoLog.d( e.toString() );
      // If saving fails, the temp file is dropped and lastChecked is not persisted, so the next
      // call fetches again.
      FileOps.delete( cachePath );
    }
  }

  /**
   * @param url 板URL。
   * @return 指定されたHTTP GETで取得すべき設定ファイルのURLを返す。
   */
  protected String settingUrl( URL url )
  {
    return url.toString() + "SETTING.TXT";
  }
}
