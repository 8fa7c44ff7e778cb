/*
 * Runs a posting request as a background job. createRequest wraps a PostRequest in a Job, Job2
 * asks createTask for a PostWorker, and the worker's execute sends the post through the site's
 * PostParser and stores the ParseResult back on the request. After a reply with status 0 or 1, the
 * request's ChangeTracker records the post time and, when stale, a fresh samba value read from the
 * board's top page. abort cancels the HTTP client and closes the setting fetcher.
 */
package com.gmail.aosoan.forum.post;

import com.gmail.aosoan.subjects.SettingFetcher;
import com.gmail.aosoan.util.AoLog;

import app.base.TempDirectory;
import app.galdenor.ChangeTracker;
import app.job.Job;
import app.job.Job2;
import app.job.Task;
import app.source.SiteRegistry;
import app.util.FileOps;

import http.CachingClient;

import java.io.IOException;
import java.net.URL;

public class PostLoader extends Job2
{
  public static Job createRequest(PostRequest request)
  {
    return new Job(request);
  }

  @Override
  protected Task createTask(Job request)
  {
    return new PostWorker(request);
  }

  private static class PostWorker extends Task
  {
    private final PostRequest request2;
    private final PostParser parser;
    private final CachingClient httpClient;
    private final SettingFetcher subjectFetcher;

    PostWorker(Job request)
    {
      super(request);
      // The PostRequest is the job's owner; its URL selects both the parser (by site) and the
      // setting fetcher.
      this.request2 = ((PostRequest)request.getOwner());

      URL url = this.request2.getUrl();
      this.parser = PostParser.parserFor(SiteRegistry.findByUrl(url));

      this.httpClient = new CachingClient();
      this.subjectFetcher = SettingFetcher.forUrl(url);
    }

    private String fetchBoardTopPage(URL boardUrl)
      throws InterruptedException
    {
      String path = TempDirectory.getTmpDir() +
        FileOps.tempFileName("boardTopPage");

      if (this.httpClient.fetch(boardUrl, path).getState() != 0) return null;
      return path;
    }

    /**
     * Returns the samba value, or -1 when the download fails, the site has no encoding name, or
     * reading throws; once downloaded, the temp file is deleted on every path through the finally
     * block.
     */
    private int fetchPostCount(URL url)
      throws InterruptedException
    {
      String file = fetchBoardTopPage(url);
      if (file == null) return -1;
      try
      {
        String encodingName = SiteRegistry.findByUrl(url).getEncodingName();
        if (encodingName == null) return -1;
        int sambaValue = -1;

        Samba24Reader reader = null;
        try {
          reader = new Samba24Reader(file, encodingName);
          sambaValue = reader.readSambaValue();

          // Thread.interrupted clears the flag while checking it, so the interruption is passed on
          // as an exception instead.
          if (Thread.interrupted()) throw new InterruptedException();
        }
        catch (IOException e)
        {
          AoLog.logError(e.toString());
        } finally {
          try {
            if (reader != null) reader.close();
          } catch (IOException e) {
            AoLog.logError(e.toString());
          }
        }

        int i = sambaValue;

        return i;
      } finally {
        FileOps.deleteFile(file);
      }
    }

    private void updateCache(long time)
      throws InterruptedException
    {
      // Example: with modified at t=0, a post at t=1,800,000 ms only sets the total, while a post
      // at t=3,700,000 ms also refetches the count and resets modified to the current time.
      ChangeTracker entry = this.request2.cacheInfo;
      if (entry == null) return;

      entry.setTotal(time);
      // The samba value is fetched again at most once an hour.
      if (time - entry.getModified() <= 3600000L) return;
      entry.setCount(fetchPostCount(this.request2.getUrl()));
      entry.setModified(System.currentTimeMillis());
    }

    @Override
    public void abort()
    {
      this.httpClient.cancel();
      if (this.subjectFetcher != null)
        this.subjectFetcher.close();
    }

    @Override
    public void execute()
      throws InterruptedException
    {
      URL url = this.request2.getUrl();

      if (this.subjectFetcher != null)
        this.subjectFetcher.fetchSetting(url);
      PostParser.ParseResult result;
      if (this.request2.list == null)
      {
        PostParser p = this.parser;
        String title = this.request2.getTitle();
        String threadKey = this.request2.getThreadKey();

        PostRequest r = this.request2;
        result =
          p.fetch(url, title, threadKey, r.name, r.mail, r.sure, r.options);
      }
      else
      {
        result =
          this.parser.fetchAndParse(url, this.request2.list, this.request2.options);
      }

      if (result != null)
      {
        int status = result.status;
        // Only statuses 0 and 1 touch the tracker; status 2 and a null result leave it unchanged.
        if ((status == 0) || (status == 1))
          updateCache(System.currentTimeMillis());
      }

      ((PostRequest)getRequest().getOwner()).setResult(result);
    }
  }

  /**
   * Supplies an empty onProgress so listeners need to implement only the other callbacks.
   */
  public static abstract class PostListenerAdapter implements Job2.JobListener
  {
    @Override
    public void onProgress(Job request)
    {
    }
  }
}
