/*
 * Submits a post form to a board and classifies the reply. parserFor picks a subclass by the
 * site's id, returning null for ids other than 1 to 4. fetch builds the form with parsePosts and
 * hands it to fetchAndParse, which sends it through one shared HttpClient and turns the response
 * into a ParseResult. Subclasses supply the board URL, encoding and form, and may override the
 * hooks for retry, blocked and special-header replies. Status 0 means posted, 1 failed, and 2 a
 * reply recognized as retry or blocked, carrying extracted names.
 */
package com.gmail.aosoan.forum.post;

import app.base.ResourceIds;
import app.galdenor.EucJpPost;
import app.galdenor.LegacyGaldeNor;
import app.galdenor.Windows31JPost;
import app.http.ParameterList;
import app.http2.BaseHttpClient;
import app.http2.CookieManager;
import app.resources.ContextStrings;
import app.source.BoardSite;
import app.util.HtmlEntities;
import app.util.TitleExtractor;
import app.util.DefaultChecks;

import http.HttpClient;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class PostParser
{
  protected final HttpClient session = new HttpClient();

  static PostParser parserFor(BoardSite site)
  {
    int typeId = site.id;
    PostParser parser;
    switch (typeId)
    {
    case 1:
      parser = new GaldeNorRequest();
      break;
    case 2:
      parser = new LegacyGaldeNor();
      break;
    case 3:
      parser = new EucJpPost();
      break;
    case 4:
      parser = new Windows31JPost();
      break;
    default:
      parser = null;
    }

    return parser;
  }

  protected abstract ArrayList parsePosts(URL url, String title, String threadKey, String name, String mail, String body);

  protected abstract String getBoardUrl(URL url);

  protected abstract String getEncoding();

  private String getDateHeader(HttpClient.ClientResponse response)
  {
    return response.getHeaders().get("Date");
  }

  /**
   * Success means either of two resource strings appears in the title text produced by decodeBody.
   */
  protected boolean isSuccessBody(String body)
  {
    if (body.contains(ContextStrings.getString(ResourceIds.successMarker))) return true;

    return body.contains(ContextStrings.getString(ResourceIds.successMarkerAlt));
  }

  protected boolean isRetryBody(String body)
  {
    return false;
  }

  protected boolean isBlockedBody(String body)
  {
    return false;
  }

  protected void onRawResponse(HttpClient.ClientResponse response) {
  }

  protected ParseResult handleSpecialResponse(BaseHttpClient.HttpResponse.ResponseHeaders headers)
  {
    return null;
  }

  protected ArrayList extractNames(List list, char[] text)
  {
    return null;
  }

  /**
   * Strips comments from the buffer and returns the extracted page title text; fetchAndParse
   * treats null here as a page with no usable title.
   */
  private String decodeBody(char[] text)
  {
    HtmlEntities.stripComments(text, text.length);

    return TitleExtractor.extractTitle(text, 0, text.length).text;
  }

  public ParseResult fetch(URL url, String title, String threadKey, String name, String mail, String body, CookieManager options)
    throws InterruptedException
  {
    ArrayList list = parsePosts(url, title, threadKey, name, mail, body);

    return fetchAndParse(url, list, options);
  }

  public ParseResult fetchAndParse(URL url, List list, CookieManager options)
    throws InterruptedException
  {
    String boardUrl = getBoardUrl(url);
    String encoding = getEncoding();

    ParameterList params = new ParameterList();

    addHeaders(url, list, params);

    HttpClient.ClientResponse response = this.session.buildRequest(boardUrl, params, options, list, encoding);

    // A non-zero state is reported as a failed request before any status code or body is read.
    if (response.getState() != 0) {
      return new ParseResult(1, ContextStrings.getString(ResourceIds.requestFailedMessage));
    }
    String body = response.getBody();
    int statusCode = response.getStatusCode();
    // 302 counts as a normal reply, so a redirect after posting still reaches the body checks.
    // Other codes fail: 408 with a timeout message, otherwise with the body if it has text, else
    // with the client's error message.
    if ((statusCode != 200) && (statusCode != 302))
    {
      if (statusCode == 408) {
        return new ParseResult(1, ContextStrings.getString(ResourceIds.requestTimeoutMessage));
      }
      if (!DefaultChecks.isBlank(body))
      {
        return new ParseResult(1, boardUrl, body);
      }
      return new ParseResult(1, response.getErrorMessage());
    }

    // A subclass can settle the outcome from the headers alone; null continues with the body.
    ParseResult result = handleSpecialResponse(response.getHeaders());
    if (result != null) return result;

    if (body != null) {
      // The buffer is normalized in place and then handed to extractNames.
      char[] chunks = body.toCharArray();
      String decodedBody = decodeBody(chunks);

      // When a title was found, only the success and retry checks run; the blocked check on the
      // raw body runs only when no title came out.
      if (decodedBody != null) {
        if (isSuccessBody(decodedBody))
        {
          String date = getDateHeader(response);

          return new ParseResult(0, boardUrl, body, date);
        }if (isRetryBody(decodedBody))
        {
          onRawResponse(response);
          result = new ParseResult(2, boardUrl, body);
          result.posts = extractNames(list, chunks);

          return result;
        }
      } else {
        if (isBlockedBody(body))
        {
          onRawResponse(response);
          result = new ParseResult(2, boardUrl, body);
          result.posts = extractNames(list, chunks);

          return result;
        }

      }

      // A reply that matched no check is a failure that keeps the URL and body.
      return new ParseResult(1, boardUrl, body);
    }

    return new ParseResult(1, response.getErrorMessage());
  }

  protected void addHeaders(URL url, List list, ParameterList hRequest)
  {
    hRequest.set("Referer", url.toString());
  }

  public static class ParseResult
  {
    public final int status;
    public final String reason;
    public final String url;
    public final String body;
    public final String date;
    public ArrayList posts;
    private boolean checked;

    /**
     * This two-string form stores a reason with no URL or body, while the three- and four-argument
     * forms store URL and body with no reason.
     */
    ParseResult(int status, String reason)
    {
      this(status, reason, null, null, null);
    }

    ParseResult(int status, String url, String body)
    {
      this(status, url, body, null);
    }

    ParseResult(int status, String url, String body, String date)
    {
      this(status, null, url, body, date);
    }

    private ParseResult(int status, String reason, String url, String body, String date)
    {
      this.status = status;
      this.reason = reason;
      this.url = url;
      this.body = body;
      this.date = date;
      this.checked = false;
    }

    boolean isChecked()
    {
      return this.checked;
    }
  }
}
