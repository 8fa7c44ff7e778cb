/*
 * Detects when a board of site id 1 has moved, by requesting its path on the 5ch.net host and
 * reading a 301 or 302 Location header. resolve accepts a redirect only to a .5ch.net host and
 * compares it with the original after mapping .2ch.net to .5ch.net. It returns null when nothing
 * moved, and for .2ch.net originals it maps the result back to .2ch.net. Every network, status or
 * parse failure yields null rather than an exception, except interruption.
 */
package com.gmail.aosoan.subjects;

import app.base.TempDirectory;
import app.http2.BaseHttpClient;
import net.UrlUtils;
import app.source.BoardSite;
import app.source.SiteRegistry;
import app.util.DefaultChecks;
import app.util.FileOps;
import com.gmail.aosoan.util.AoLog;
import http.CachingClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 2chサーバのリダイレクトを調べ、URLを解決する。
 */
public abstract class UrlResolver {
  /**
   * 板URLのリダイレクト先を調べる。
   * 元のURLが .2ch.net の場合は、結果も .2ch.net のホストで返す。
   *
   * @return 新しいURL。リダイレクトがない、または元と同じならnull。
   */
  public static URL resolve( URL url ) throws InterruptedException {
    // Null here covers non-matching URLs, network or status failures and unusable Location headers
    // alike.
    URL redirectUrl = probeRedirect( url );

    if( redirectUrl == null )
      return null;

    // 以下は5chドメインの場合だけ。
    String host = redirectUrl.getHost();
    // Redirects to any host outside .5ch.net are not reported.
    if( host.endsWith( ".5ch.net" ) == false )
      return null;

    boolean modified2ch;

    String prevHost = url.getHost();

    // 元のホストが2chの場合：比較のため.5ch.net化する。
    if( prevHost.endsWith( ".2ch.net" ) ){
      String newHost = prevHost.replace( ".2ch.net", ".5ch.net" );
      try{
        url = new URL( url.getProtocol(), newHost, url.getFile() );
      }catch( MalformedURLException e ){
        AoLog.d( e.toString() );
        return null;
      }
      modified2ch = true;
    }else{
      modified2ch = false;
    }

    // リダイレクト先が元と同じなら何もしない。
    if( UrlUtils.isSameUrl( url, redirectUrl ) )
      return null;

    if( !modified2ch )
      return redirectUrl;


    // 元が2chなら .2ch.net に戻す。
    String newHost = host.replace( ".5ch.net", ".2ch.net" );
    try{
      // The rebuilt URL keeps the redirect's scheme, path and query with the host changed back to
      // .2ch.net.
      return new URL( redirectUrl.getProtocol(), 
          newHost, redirectUrl.getFile() );
    }catch( MalformedURLException e ){
      AoLog.d( e.toString() );
      return null;
    }
  }

  /**
   * 5ch.netドメインへリダイレクトがかかる場合
   * リダイレクト先の板のURLを取得する。
   * @param url 調べるURL。
   * @return リダイレクト先URL。
   */
  private static URL probeRedirect( URL url ) throws InterruptedException {

    if( url == null )
      return null;

    // Only URLs of the site with id 1 are probed; others return null without any request.
    BoardSite site = SiteRegistry.findById( 1 );

    if( site.matchesUrl( url ) == false )
      return null;

    URL redirectUrl;

    try{
      // The probe keeps the board's path and query but always asks the bare 5ch.net host.
      redirectUrl = new URL( url.getProtocol(), "5ch.net", url.getFile() );
    }catch( MalformedURLException e ){
      AoLog.d( e.toString() );
      return null;
    }

    // A fresh client is used per probe, with caching off so the response is read directly.
    CachingClient client = new CachingClient();
    // キャッシュ保存はしない。
    client.setCacheEnabled( false );
    String cachePath = TempDirectory.getTmpDir() +
      FileOps.uniqueName( "board_latest_url" );

    BaseHttpClient.HttpResponse response;

    response = client.fetch( redirectUrl, cachePath );

    // The downloaded body is not needed, so the temp file is removed right away, before the status
    // is examined.
    FileOps.delete( cachePath );
    int code = response.getStatusCode();

    // Only 301 and 302 are treated as a move; 200 or any other status means there is nothing to
    // resolve.
    switch( code ){
    case 301:
    case 302:
      break;
    default:
      return null;  // それ以外は扱わない。
    }

    String newUrl = response.getHeaders().get( "Location" );

    // An absent or empty Location header ends the probe with null.
    if( DefaultChecks.isEmpty( newUrl ) )
      return null;

    try {
      redirectUrl = new URL( newUrl );
    } catch ( MalformedURLException e ) {
      AoLog.d( e.toString() );
      return null;
    }

    // A redirect that leaves the site is rejected the same way as no redirect at all.
    if( site.matchesUrl( redirectUrl ) == false )
      return null;
    
    // 末尾に "/" を補う。
    if( !newUrl.endsWith( "/" ) ){
      try{
        redirectUrl = new URL( newUrl + "/" );
      }catch( MalformedURLException e ){
        AoLog.d( e.toString() );
        return null;
      }
    }

    return redirectUrl;
  }
}
