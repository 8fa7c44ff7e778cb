/*
 * Holds one posting request and carries it to the PostLoader worker, which reads its
 * package-private fields and writes back the ParseResult. A request targets either a subject
 * (SubjectInfo) or a thread file (RemoteFile). It carries either form fields (name, mail, sure),
 * which parsePosts turns into the form, or a prebuilt list that is sent as is.
 */
package com.gmail.aosoan.forum.post;

import app.galdenor.ChangeTracker;
import app.http2.CookieManager;
import app.job.Job;

import com.gmail.aosoan.download.sure.RemoteFile;
import com.gmail.aosoan.subjects.SubjectInfo;

import java.net.URL;
import java.util.List;

public class PostRequest extends Job.JobOwner
{
  /**
   * 1 when name, mail and sure are set, 2 when list is set; the worker itself chooses its path by
   * whether list is null.
   */
  public final int kind;

  private final SubjectInfo subject;
  private final String title;
  final RemoteFile source;

  String name;
  String mail;
  String sure;
  List list;
  public CookieManager options;
  ChangeTracker cacheInfo;

  private PostParser.ParseResult result;

  public PostRequest(SubjectInfo subjectInfo, String title,
      String name, String mail, String sure,
      CookieManager options, ChangeTracker cacheInfo)
  {
    this.kind = 1;
    this.subject = subjectInfo;
    this.title = title;
    this.source = null;
    initNameFields(name, mail, sure, options, cacheInfo);
  }

  public PostRequest(SubjectInfo subjectInfo, List list,
      CookieManager options, ChangeTracker cacheInfo)
  {
    this.kind = 2;
    this.subject = subjectInfo;
    this.title = null;
    this.source = null;
    initListFields(list, options, cacheInfo);
  }

  public PostRequest(RemoteFile file,
      String name, String mail, String sure,
      CookieManager options, ChangeTracker cacheInfo)
  {
    this.kind = 1;
    this.subject = null;
    this.title = null;
    this.source = file;
    initNameFields(name, mail, sure, options, cacheInfo);
  }

  public PostRequest(RemoteFile file, List list,
      CookieManager options, ChangeTracker cacheInfo)
  {
    this.kind = 2;
    this.subject = null;
    this.title = null;
    this.source = file;
    initListFields(list, options, cacheInfo);
  }

  private void initNameFields(String name, String mail, String sure,
      CookieManager options, ChangeTracker cacheInfo)
  {
    this.name = name;
    this.mail = mail;
    this.sure = sure;
    this.options = options;
    this.cacheInfo = cacheInfo;
  }

  private void initListFields(List list,
      CookieManager options, ChangeTracker cacheInfo)
  {
    this.list = list;
    this.options = options;
    this.cacheInfo = cacheInfo;
  }

  URL getUrl()
  {
    // Each constructor sets exactly one of subject and source, so this line is reached only for
    // thread-file requests.
    if (this.subject != null) return this.subject.getUrl();

    return this.source.getUrl();
  }

  String getThreadKey()
  {
    // Requests built from a SubjectInfo have no thread key.
    if (this.source == null) return null;

    String str = this.source.fileName;
    // The thread key is the file name without its last extension, e.g. "123.dat" gives "123" and
    // "a.b.dat" gives "a.b"; a name without a dot is returned whole.
    int pos = str.lastIndexOf('.');
    if (pos < 0) return str;

    return str.substring(0, pos);
  }

  /**
   * Both accessors synchronize on this request, so a result stored by setResult on any thread is
   * visible to a later getResult.
   */
  synchronized PostParser.ParseResult getResult() { return this.result; }

  String getTitle() { return this.title; }

  synchronized void setResult(PostParser.ParseResult result)
  {
    this.result = result;
  }
}
