/*
 * Turns a board URL into the settings address for boards handled by the API-style endpoint,
 * keeping the board's host and path.
 */
package com.gmail.aosoan.subjects;

import java.net.URL;

class ApiSettingFetcher extends SettingFetcher
{
  /**
   * @param url 板URL。
   * @return 指定されたHTTP GETで取得すべき設定ファイルのURLを返す。
   */
  @Override
  protected String settingUrl( URL url )
  {
    return "http://" + url.getHost()
      + "/bbs/api/setting.cgi" + url.getPath();
  }
}
