/*
 * Looks up a thread item by path and returns its last response number. Absent paths count as zero.
 */
package com.gmail.aosoan.subjects;

import com.gmail.aosoan.download.sure.ThreadItem;

import java.util.HashMap;

/*
  文字列キーから ThreadItem を引き、その件数を返すマップ。
*/
class PostCountMap extends HashMap {
  /**
   * For example, a path with no entry returns 0, while an entry whose last response number is 250
   * returns 250.
   */
  int getCount( String threadPath ){
    ThreadItem item = (ThreadItem)get( threadPath );
    return ( item != null ) ? item.getLastResNo() : 0;
  }
}
