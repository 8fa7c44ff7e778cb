/*
 * ArrayList of SureItem posts that also carries a name, searched by post number (resNo). The
 * lookups insertionPoint, indexOfNumber and ceilingIndex treat the items as sorted by ascending
 * resNo. They use number - 1 as a first guess at the index, which hits directly when numbers run
 * from 1 without gaps, and then scan backwards or forwards from there. findInRange and
 * findByNumbers build new lists on top of indexOfNumber, while copyFrom and clone copy the items
 * and the name together.
 */
package com.gmail.aosoan.download.sure;

import java.util.ArrayList;

/**
 * 複数のレスデータを保持するクラスです。
 */
@SuppressWarnings("serial")
public class ResList
extends ArrayList<SureItem> {
    private String name = "";

    /**
     * 保持するすべてのレスデータを更新します。
     */
    void refreshItems() {
      for (int i = size() - 1; i >= 0; --i) {
        SureItem item = this.get(i);
        item.clearCaches();
      }
    }

    /**
     * インスタンスを作成します。
     */
    public ResList() {
    }

    @Override
    public ResList clone() {
        // The copy is a new list holding the same SureItem objects, not copies of them.
        ResList copy = new ResList();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * 指定したレスリストの内容をこのレスリストにコピーします。
     * @param source コピー対象のレスリストです。
     */
    void copyFrom(ResList source) {
        // Clearing first makes this a replacement rather than an append; a null source leaves an
        // empty list with an empty name.
        this.clear();
        this.name = "";
        if (source != null) {
            this.addAll(source);
            this.name = source.name;
        }
    }

    /**
     * すべてのレス番号を順に取得します。
     * @return レス番号の配列です。
     */
    int[] getResNos() {
        int size = this.size();
        int[] numbers = new int[size];
        for (int i = 0; i < size; ++i) {
            numbers[i] = this.get(i).resNo;
        }
        return numbers;
    }

    /**
     * 指定したレス番号の挿入箇所を取得します。
     * @param number レス番号です。
     * @return 指定したレス番号の挿入箇所です。
     */
    int insertionPoint(int number) {
        // number must be at least 1, because index number - 1 is read directly whenever it lies
        // inside the list.
        int oldSize = size();
        // A guess past the end means the list is short or has gaps, so the scan starts at the last
        // item. Example: resNos 1, 2, 5, 6 with number 9 stop at 6 and return 4, and an empty list
        // returns 0.
        if (number - 1 >= oldSize) {
            int start;
            for (start = oldSize - 1; start >= 0; --start) {
                SureItem data = get(start);
                if (data.resNo == number) {
                    return start;
                }
                if (data.resNo < number) {
                    // A number above every item returns size.
                    return start + 1;
                }
            }
            return start + 1;
        } else {
            SureItem data = get(number - 1);
            if (data.resNo == number) {
                return number - 1;
            } else if (data.resNo > number) {
                int start;
                for (start = number - 1 - 1; start >= 0; --start) {
                    SureItem prevData = get(start);
                    if (prevData.resNo == number) {
                        return start;
                    }
                    if (prevData.resNo < number) {
                        return start + 1;
                    }
                }
                return start + 1;
            } else {
                for (int i = number; i < oldSize; ++i) {
                    SureItem nextData = get(i);
                    if (nextData.resNo >= number) {
                        return i;
                    }
                }
                // When no later item is big enough, the end of the list is returned.
                return oldSize;
            }
        }
    }

    /**
     * 指定したレス番号のインデックスを取得します。
     * @param number レス番号です。
     * @return 指定したレス番号のインデックスです。
     */
    public int indexOfNumber(int number) {
        int oldSize = size();
        // Same search as insertionPoint, but an absent number gives -1, and each scan stops as
        // soon as it passes where the number would be. Example: resNos 1, 2, 5, 6 with number 5
        // guess index 4, which is past the end, scan back past 6, and find 5 at index 2.
        if (number - 1 >= oldSize) {
            for (int start = oldSize - 1; start >= 0; --start) {
                SureItem data = get(start);
                if (data.resNo == number) {
                    return start;
                }
                if (data.resNo < number) {
                    break;
                }
            }
            return -1;
        } else {
            SureItem data = get(number - 1);
            if (data.resNo == number) {
                return number - 1;
            } else if (data.resNo > number) {
                for (int i = number - 1 - 1; i >= 0; --i) {
                    SureItem nextData = get(i);
                    if (nextData.resNo == number) {
                        return i;
                    }
                    if (nextData.resNo < number) {
                        return -1;
                    }
                }
                return -1;
            } else {
                for (int i = number; i < oldSize; ++i) {
                    SureItem nextData = get(i);
                    if (nextData.resNo == number) {
                        return i;
                    }
                    if (nextData.resNo > number) {
                        break;
                    }
                }
                return -1;
            }
        }
    }

    /**
     * 指定したレス番号の切り上げインデックスを取得します。
     * @param number レス番号です。
     * @return 指定したレス番号の切り上げインデックスです。
     */
    public int ceilingIndex(int number) {
        int oldSize = size();
        if (number - 1 >= oldSize) {
            int start = oldSize - 1;
            while (start >= 0) {
                SureItem data = get(start);
                if (data.resNo == number) {
                    return start;
                }
                if (data.resNo < number) {
                    // If the last item is already below number, nothing is at or above it, so -1
                    // is returned; otherwise the item just after start is the first one above
                    // number.
                    return (start == oldSize - 1) ? -1 : start + 1;
                }
                --start;
            }
            return -1;
        } else {
            SureItem data = get(number - 1);
            if (data.resNo == number) {
                return number - 1;
            } else if (data.resNo > number) {
                for (int i = number - 1 - 1; i >= 0; --i) {
                    SureItem prevData = get(i);
                    if (prevData.resNo == number) {
                        return i;
                    }
                    if (prevData.resNo < number) {
                        return i + 1;
                    }
                }
                // Every earlier item is larger than number, so the first item is the ceiling.
                return 0;
            } else {
                for (int i = number; i < oldSize; ++i) {
                    SureItem nextData = get(i);
                    if (nextData.resNo >= number) {
                        return i;
                    }
                }
                return -1;
            }
        }
    }

    /**
     * 名前を取得します。
     * @return 名前です。
     */
    public String getName() {
        return this.name;
    }

    /**
     * レス範囲内のレスを取得します。
     * @param begin レス範囲の開始です。
     * @param end レス範囲の終了です。
     * @return レス範囲内のレスです。
     */
    ResList findInRange(int begin, int end) {
        ResList found = new ResList();
        int size = this.size();
        if (size == 0) {
            return found;
        }

        // Reversed bounds are swapped, then clamped to the first and last resNo so the loop only
        // visits numbers the list can hold. Example: resNos 3, 4, 8 with begin 10 and end 1 become
        // 3..8 and return the items 3, 4 and 8 in that order.
        if (begin > end) {
            int temp = end;
            end = begin;
            begin = temp;
        }

        int firstResNumber = get(0).resNo;
        int endNumber = get(size - 1).resNo;
        if (begin < firstResNumber) {
            begin = firstResNumber;
        }
        if (end > endNumber) {
            end = endNumber;
        }
        for (int i = begin; i <= end; ++i) {
            int index = indexOfNumber(i);
            if (index >= 0) {
                found.add(get(index));
            }
        }

        return found;
    }

    /**
     * 指定したレス番号のレスを取得します。
     * @param numbers レス番号の配列です。
     * @return 指定したレス番号のレスです。
     */
    ResList findByNumbers(int[] numbers) {
        ResList found = new ResList();
        int length = numbers.length;
        if (length == 0) {
            return found;
        }

        // Results follow the order of numbers; absent numbers are skipped, and a repeated number
        // adds its item again.
        for (int i = 0; i < length; ++i) {
            int index = indexOfNumber(numbers[i]);
            if (index >= 0) {
                found.add(get(index));
            }
        }

        return found;
    }

    /**
     * 状態が 0 でないレスを削除します。
     */
    void removeDeleted() {
        // Walking from the end keeps the indexes of unvisited items valid as items are removed.
        for (int i = this.size() - 1; i >= 0; --i) {
            SureItem data = this.get(i);
            if (data.status != 0) {
                this.remove(i);
            }
        }
    }

    /**
     * 名前を設定します。
     * @param name 名前です。
     */
    public void setName(String name) {
        this.name = name;
    }
}
