package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL接口存根类的基类。<br>
 * 系统事务号先交给父类处理，用户事务号检查接口描述后交给子类处理。
 */
public abstract class InterfaceStub extends Binder implements IInterface {
	protected InterfaceStub(String descriptor) {
		// Lets queryLocalInterface return this object for callers in the same process.
		this.attachInterface(this, descriptor);
	}//-------------------------------------------------------------

	@Override
	public final IBinder asBinder() {
		return this;
	} // end of asBinder() ---------------------------------------

	/**
	 * 事务处理
	 *
	 * @param code 事务号
	 * @param data 参数
	 * @param reply 返回值
	 * @param flags 类型
	 * @return 是否处理
	 */
	protected abstract boolean dispatchTransaction(int code, Parcel data,
			Parcel reply, int flags);
	//-------------------------------------------------------------

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) throws RemoteException {
		// 区分用户和系统事务号。
		if (code > IBinder.LAST_CALL_TRANSACTION) {
			// 系统事务，先交给父类处理。
			if (super.onTransact(code, data, reply, flags)) {
				// A system code that the parent handles stops here; an unhandled one falls through
				// to the subclass.
				return true;
			}
		} else {
			// User codes need the caller's interface token to match, or enforceInterface throws.
			data.enforceInterface(getInterfaceDescriptor());
		}

		// 最后直接当作用户事务处理。
		return dispatchTransaction(code, data, reply, flags);
	} // end of onTransact() -------------------------------------
} // end of InterfaceStub class ------------------------------------
