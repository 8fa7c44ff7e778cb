/*
 * Pairs a subject with the URL it should move to, as input to the batch URL update.
 */
package com.gmail.aosoan.subjects;

import java.net.URL;

/**
 * SubjectInfoと新しいURLの組み合わせを保持する2タプル。
 * {@link SubjectUrls#applyUpdates}のバッチ処理時に
 * URL一括入替に使用する。
 */
public class SubjectUrlPair {
  /** 対象のSubjectInfo。 */
  public final SubjectInfo subject;
  
  /** 新しいURL。 */
  public final URL url;
  
  public SubjectUrlPair( SubjectInfo subject, URL url ){
    this.subject = subject;
    this.url = url;
  }
}
