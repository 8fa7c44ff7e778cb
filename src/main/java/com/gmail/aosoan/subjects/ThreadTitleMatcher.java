/*
 * Scores how closely another thread title matches a given one, from 0 to 100. The constructor
 * compiles the given title once into a loose regular expression: surrounding bracket tags are
 * removed, runs of whitespace become optional spaces, and digit runs match any number. Circled
 * numbers match any circled number, and text inside the brackets matches anything. matchScore
 * strips the target the same way, returns 100 for a full match, and otherwise derives a ratio from
 * the position the failed match returns.
 */
package com.gmail.aosoan.subjects;

import app.util.SearchEngine;
import app.util.TextUtil;
import com.gmail.aosoan.util.AoLog;
import regex.Regex;
import regex.RegexException;

/**
 * スレッドタイトル文字列どうしの一致度を求める。
 */
class ThreadTitleMatcher {

  /**
   * Null when the title is empty or its pattern failed to compile, and matchScore then always
   * returns 0.
   */
  private Regex pattern;
  /**
   * Length of the stripped title before escaping, used as the denominator in matchScore; 0
   * disables that ratio.
   */
  private int patternLength;

  /**
   * Reused on every call; matchScore resets its fields each time.
   */
  private final Regex.Subject matcherState;

  /**
   * コンストラクタ。
   * @param title 一致確認を行うタイトル文字列。
   */
  ThreadTitleMatcher( String title ) {
    compilePattern( title );

    this.matcherState = new Regex.Subject();
  }

  // 丸数字かどうか。
  private static boolean isCircledDigit( int ch ) {
    // The three ranges are the Unicode circled numbers 1 to 20, 21 to 35 and 36 to 50.
    return ( '\u2460' <= ch && ch <= '\u2473' ) ||
      ( '\u3251' <= ch && ch <= '\u325F' ) ||
      ( '\u32b1' <= ch && ch <= '\u32bf' );
  }

  /*
    先頭の【】で囲まれた部分と、末尾の【】で囲まれた部分を取り除く。
  */
  private String stripBrackets( String title ) {
    // Returns the input unchanged if removing a tag would leave nothing, so a nonempty title never
    // becomes empty.
    int length = title.length();

    if( length == 0 )
      return title;

    // For example, 【速報】ニュース【画像】 loses its leading tag here, leaving ニュース【画像】.
    if( title.charAt( 0 ) == '\u3010' ){
      int pos = title.indexOf( '\u3011', 1 );

      // If there is no closing bracket, length still equals the original title's length, which
      // stays consistent because title is not replaced.
      if( pos > 0 ){
        String rest = title.substring( pos + 1 ).trim();

        length = rest.length();

        if( length == 0 )
          return title;

        title = rest;
      }
    }

    if( title.charAt( length - 1 ) == '\u3011' ){
      int pos = title.lastIndexOf( '\u3010' );

      // The trailing tag is removed only if it does not start at index 0; continuing the example
      // above, ニュース【画像】 becomes ニュース.
      if( pos > 0 ){
        String rest = title.substring( 0, pos ).trim();

        if( rest.length() != 0 )
          title = rest;
      }
    }

    return title;
  }

  /**
   * タイトルから照合用の正規表現を作る。
   * 空白、数字、丸数字、【】の中身はゆるく一致させる。
   */
  private void compilePattern( String title ) {
    char ch1;
    int ch2;

    // The state is reset first so that an empty title leaves pattern null and patternLength 0.
    pattern = null;
    patternLength = 0;

    if( title.length() == 0 )
      return;

    title = stripBrackets( title );
    // The length is measured before escaping, so escape characters do not make the pattern look
    // longer.
    patternLength = title.length();

    // 正規表現の構文に利用する文字列はエスケープする。
    title = Regex.escape( title );

    char[] chars = title.toCharArray();

    int i = 0, end = chars.length;

    StringBuilder buf = new StringBuilder();
    // 直前に " *" を追加したかどうか。
    boolean consumedSpace = false;

    // Indexing at 0 is safe because a nonempty title stays nonempty after stripping.
    ch1 = chars [ 0 ];

    // The first pass joins tokens with " *". For example, abc 12 becomes abc *\d+ and part2x
    // becomes part *\d+ *x.
    scan:
    for( ;; ) {
      // consumedSpace keeps several separators from stacking, so a run of spaces yields a single "
      // *".
      if( SearchEngine.isSpace( ch1 ) ) { // 空白の連続は " *" にする。
        if( consumedSpace == false ) {
          buf.append( " *" );
          consumedSpace = true;
        }

        do {
          if( ++i >= end )
            break scan;

          ch1 = chars [ i ];
        } while( SearchEngine.isSpace( ch1 ) );

        continue;
      }

      // An optional space is inserted before a number unless one was just added or nothing has
      // been written yet.
      if( SearchEngine.isDigit( ch1 ) ) {
        // 数字の並びは任意の数字列に一致させる。
        if( consumedSpace == false && buf.length() != 0 )
          buf.append( " *" );

        buf.append( "\\d+" );

        do {
          if( ++i >= end )
            break scan;

          ch1 = chars [ i ];
        } while( SearchEngine.isDigit( ch1 ) );

        // When a non-space follows the number, the optional space is added here and the loop
        // continues with that character, skipping the reset below.
        if( SearchEngine.isSpace( ch1 ) == false ) {
          buf.append( " *" );
          consumedSpace = true;
          continue;
        }
      } else if( isCircledDigit( ch1 ) == false ) {
        int scanPos;

        // エスケープされた部分はまとめて写す。
        if( ch1 == '\\' && ( scanPos = Regex.scan( chars, i, end ) ) >= 0 ) {
          // An escape sequence recognised by Regex.scan is copied whole, so it is never split or
          // treated as a space or digit.
          buf.append( chars, i, scanPos - i );

          if( scanPos >= end )
            break;

          ch1 = chars [ scanPos ];
          i = scanPos;
        } else {
          buf.append( (char)ch1 );

          if( ++i >= end )
            break;

          ch1 = chars [ i ];
        }
      } else {
        // Circled numbers are spaced like digit runs, and the class below accepts any circled
        // number.
        if( consumedSpace == false && buf.length() != 0 )
          buf.append( " *" );

        buf.append( '[' ).append( "\\u2460-\\u2473" );
        buf.append( "\\u3251-\\u325f" );
        buf.append( "\\u32b1-\\u32bf" ).append( ']' );

        if( ++i >= end )
          break;

        ch1 = chars [ i ];

        if( SearchEngine.isSpace( ch1 ) == false ) {
          buf.append( " *" );
          consumedSpace = true;
          continue;
        }
      }

      // Reached after an ordinary character, or after a number or circled digit followed by a
      // space, so the next space emits " *" again.
      consumedSpace = false;
    }

    title = buf.toString();
    chars = title.toCharArray();
    end = chars.length;

    buf.setLength( 0 );

    // 【】の中身は任意の文字列に一致させる。
    for( i = 0, ch1 = chars [ 0 ], ch2 = '\0'; ; ) {
      // The second pass works on the generated pattern; ch2 holds the index of the closing
      // bracket.
      if( ch1 == '\u3010' ) {
        ch2 = TextUtil.indexOfChar( chars, i + 1, end, '\u3011' );
        // A bracket without a closing partner copies the rest of the pattern unchanged.
        if( ch2 < 0 ) {
          buf.append( chars, i, end - i );
          break;
        }

        // Everything between the brackets, including any " *" or "\d+" produced for it, is
        // replaced by ".*".
        buf.append( '\u3010' ).append( ".*" ).append( '\u3011' );
        i = ch2 + 1;

        if( i < end ) {
          ch1 = chars [ i ];
          continue;
        }

        break;
      }

      buf.append( (char)ch1 );

      if( ++i < end ) {
        ch1 = chars [ i ];
        continue;
      }

      break;
    }

    title = buf.toString();

    try {
      this.pattern = Regex.compile( title, 3 );
    } catch ( RegexException rex ) {
      AoLog.d( rex.toString() );
      // On a compile error pattern stays null, so matchScore returns 0 for every target.
      patternLength = 0;
    }
  }

  /**
   * 一致度。完全に一致すれば100、部分一致ならその長さの割合から求める。
   * 割合が40%未満なら0。
   * @return 一致度。
   */
  int matchScore( String target ) {
    if( target != null && pattern != null ) {
      // The target is stripped the same way as the pattern's title, so tags on either side do not
      // affect the score.
      target = stripBrackets( target );

      char [] chars = target.toCharArray();
      int end = chars.length;
      int pos;

      matcherState.chars = chars;
      matcherState.offset = 0;
      matcherState.end = end;
      matcherState.position = end;

      // The search over the whole target is tried first, and any hit counts as a full match.
      if( pattern.lookupAll( matcherState ) != null )
        return 100;

      pos = pattern.match( chars, 0, end );

      if( pos >= 0 )
        return 100;

      // A negative result is decoded as -pos-1, so for example -7 gives 6.
      pos = -pos - 1;

      if( patternLength > 0 ) {
        // Worked example: with patternLength 10 and pos 6, the ratio 0.6 gives a score of 60,
        // while 0.3 falls through.
        float ratio = pos / (float)patternLength;

        if( ratio >= 0.4F )
          return (int)( ratio * 100.0F );
      }

      // The fallback measures against the target's length: pos 3 with a target of length 5 gives
      // 0.6, which scores 60, and anything below 0.4 scores 0.
      if( end > 0 ) {
        float ratio = pos / (float)end;

        if( ratio >= 0.4F )
          return (int)( ratio * 100.0F );
      }
    }

    return 0;
  }
}
