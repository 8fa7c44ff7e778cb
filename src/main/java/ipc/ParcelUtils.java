/*
 * Read and write helpers for binder call arguments. A Parcelable that may be null travels behind
 * an int flag, 0 for absent and 1 for present, so writeParcelable and readParcelable must be used
 * as a pair.
 */
package ipc;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 代理类与存根类共用的参数读写方法。
 */
public final class ParcelUtils {
	private ParcelUtils() {
	}

	/**
	 * 读取可能为空的Parcelable，前置一个int标记是否存在。
	 */
	public static Parcelable readParcelable(Parcel data, Parcelable.Creator creator) {
		return data.readInt() == 0 ? null : (Parcelable) creator.createFromParcel(data);
	}

	/**
	 * 检查参数已读完。
	 */
	public static void finishReading(Parcel data) {
		int remaining = data.dataAvail();
		// Any bytes left after the reads mean the two sides disagree on the argument layout.
		if (remaining > 0) {
			throw new BadParcelableException("Parcel data not fully consumed, unread size: " + remaining);
		}
	}

	public static void writeParcelable(Parcel data, Parcelable value) {
		if (value == null) {
			data.writeInt(0);
		} else {
			data.writeInt(1);
			value.writeToParcel(data, 0);
		}
	}

	public static void writeStrongInterface(Parcel data, IInterface value) {
		data.writeStrongBinder(value == null ? null : value.asBinder());
	}
}
